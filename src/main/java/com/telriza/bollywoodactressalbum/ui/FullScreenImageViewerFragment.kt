/*
 * Shows one gallery picture full screen in a zoomable Fresco drawee and reports plain taps to its
 * host. createInstance stores the picture and its album in the arguments and the listener in a
 * field, and onCreate reads both items back. onCreateView then attaches the zoom controller and
 * touch handler, starts the image request, and installs a fit-center hierarchy with a progress
 * bar. The requested quality is whatever FullscreenPager.QUALITY held when the fragment object was
 * constructed.
 */
package com.telriza.bollywoodactressalbum.ui

import android.annotation.SuppressLint
import android.app.Fragment
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.telriza.bollywoodactressalbum.R
import com.telriza.bollywoodactressalbum.models.GalleryList
import com.telriza.bollywoodactressalbum.tools.MySharedPreferences
import com.telriza.bollywoodactressalbum.zoomable.AnimatedZoomableController
import com.telriza.bollywoodactressalbum.zoomable.ZoomableController
import com.telriza.bollywoodactressalbum.zoomable.ZoomableDraweeView

class FullScreenImageViewerFragment : Fragment() {

    private var album: GalleryList? = null
    internal var picture: GalleryList? = null
    internal var image: ZoomableDraweeView? = null
    /**
     * Each fragment has its own controller, and its scaleFactor is what the touch handler checks
     * to decide whether the image is zoomed.
     */
    internal var zoomableController: ZoomableController? = AnimatedZoomableController.newInstance()
    internal lateinit var mySharedPreferences: MySharedPreferences
    internal var selectUri: Uri? = null
    internal var lowResUri: Uri? = null


    private var listener: Listener? = null
    /**
     * Read once at construction, so later changes to FullscreenPager.QUALITY do not affect this
     * fragment's request.
     */
    private val quality: String? = FullscreenPager.QUALITY


    interface Listener {
        fun onTouch()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both casts rely on the keys that createInstance puts in the bundle. A missing key gives
        // null, and the non-null cast then throws.
        picture = arguments.getSerializable("item") as GalleryList
        album = arguments.getSerializable("album") as GalleryList
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        var rootView = inflater.inflate(R.layout.fullscreen_image_viewer2, container, false)

        image = rootView.findViewById(R.id.image) as ZoomableDraweeView?

        image?.setZoomableController(zoomableController)

        // Returning false passes each event on to the view's own handling, so pinch and pan keep
        // working. After the user zooms back to exactly scale 1, taps are reported again.
        image?.setOnTouchListener { view, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_UP -> {
                    // only report taps while the image is not zoomed
                    if (zoomableController?.scaleFactor == 1f) {
                        listener?.onTouch()
                    }
                }
            }
            false
        }
        loadImage()

        val hierarchy = GenericDraweeHierarchyBuilder(resources)
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .setProgressBarImage(ImageLoadProgressBar())
                .build()

        image?.setHierarchy(hierarchy)

        return rootView
    }


    private fun loadImage() {

        if (quality != null) {
            loadImage(quality)
        } else {
            // When the shared quality is null, the request falls back to "VHQ".
            loadImage("VHQ")
        }
    }


    private fun loadImage(quality: String) {
        // The quality is appended as a type query parameter to the picture's image string; for
        // example, quality "VHQ" adds "&type=VHQ".
        selectUri = Uri.parse(picture?.image + "&type=" + quality)

        try {

            val imageRequest = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(selectUri).build()
            val controller = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest)
                    .build()
            image?.setController(controller)

        } catch (oe: OutOfMemoryError) {
            oe.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    private fun setListener(listener: Listener) {
        this.listener = listener
    }

    companion object {

        fun createInstance(item: GalleryList, album: GalleryList, listener: Listener): FullScreenImageViewerFragment {
            val fragment = FullScreenImageViewerFragment()
            // The listener is not put in the arguments bundle. A fragment the system recreates
            // from saved state therefore has no listener, and its taps go unreported.
            fragment.setListener(listener)
            val args = Bundle()
            args.putSerializable("item", item)
            args.putSerializable("album", album)
            fragment.arguments = args
            return fragment
        }

        internal var rated = false
        internal var launch_count: Int = 0
    }


}
