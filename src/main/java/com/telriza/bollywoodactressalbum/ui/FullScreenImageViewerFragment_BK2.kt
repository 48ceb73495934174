/*
 * Shows one gallery picture full screen in a zoomable Fresco view: a low-resolution request is
 * shown while a request at a remembered quality ("VHQ" by default) loads. onTouch lets the user
 * drag the unzoomed image vertically while a mask fades, then either snaps it back or calls close,
 * which slides it off screen and removes the fragment. A popup menu opens the download link in a
 * browser, saves the file through DownloadManager after a storage permission check, or opens a
 * quality dialog that reloads the image. Create it through createInstance, because onCreate reads
 * the "item" and "album" arguments and sets window, mySharedPreferences and defaultObject, which
 * later methods use.
 */
package com.telriza.bollywoodactressalbum.ui

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.animation.Animator
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.Fragment
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.res.Resources
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.v13.app.FragmentCompat
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.Toast

import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.telriza.bollywoodactressalbum.R
import com.telriza.bollywoodactressalbum.models.GalleryList
import com.telriza.bollywoodactressalbum.network.CreateService
import com.telriza.bollywoodactressalbum.network.DefaultObject
import com.telriza.bollywoodactressalbum.network.ServiceGenerator
import com.telriza.bollywoodactressalbum.tools.MySharedPreferences
import com.telriza.bollywoodactressalbum.zoomable.AnimatedZoomableController
import com.telriza.bollywoodactressalbum.zoomable.ZoomableController
import com.telriza.bollywoodactressalbum.zoomable.ZoomableDraweeView
import com.dorvero.android.ads.api.VmaxAdView

import rx.Observer
import rx.Subscription

import java.io.File

/**
 * Implements View.OnTouchListener so that the fragment itself receives the touch events of the
 * zoomable image.
 */
class FullScreenImageViewerFragment_BK2 : Fragment(), View.OnTouchListener {

    internal var image: ZoomableDraweeView? = null
    internal var defaultListener: Listener?=null
    /**
     * Thumbnail URI (the image address plus "&t=n"), used as the low-resolution request by both
     * loadImage(quality) and reloadImage.
     */
    internal var lowResUri: Uri? = null
    /**
     * Last full-quality URI requested; onDestroyView evicts it from Fresco's memory cache.
     */
    internal var selectUri: Uri? = null
    /**
     * Set while the nav menu fade-out runs and cleared when it ends, so repeated ACTION_MOVE
     * events do not start another fade.
     */
    internal var isAnimating: Boolean = false
    /**
     * Full display height in pixels, used as the denominator when a drag offset is turned into a
     * percentage.
     */
    internal var screenHeight: Int = 0
    /**
     * Its scaleFactor is checked on ACTION_MOVE, so the swipe-to-close drag happens only when the
     * image is not zoomed in.
     */
    internal var zoomableController: ZoomableController? = AnimatedZoomableController.newInstance()
    internal lateinit var window: Window
    /**
     * View y at ACTION_DOWN; a different y during ACTION_MOVE means the view has started moving.
     */
    internal var oldY: Float = 0.toFloat()
    /**
     * Offset between the view's y and the finger's raw y at ACTION_DOWN, so the view follows the
     * finger without jumping to it.
     */
    internal var dY: Float = 0.toFloat()
    internal var startMillis: Long = 0
    internal var newMillis: Long = 0
    internal lateinit var zoom: Animation
    internal var nav_menus: RelativeLayout? = null
    internal var mask: RelativeLayout? = null
    internal var dot_menu: View? = null
    private var adView: VmaxAdView? = null
    internal var createService = ServiceGenerator.getClient().create(CreateService::class.java)
    private var subscription: Subscription? = null
    internal var picture: GalleryList? = null
    private var album: GalleryList? = null
    internal var imageUrl: String? = null
    /**
     * Both the download title and the file name under the album folder; set from the menu before
     * downloadThroughManager runs.
     */
    internal var saveFileName: String? = null
    /**
     * Built once in onCreateView and reused each time the change-quality item is chosen.
     */
    internal var chooserDialog: AlertDialog? = null
    internal lateinit var mySharedPreferences: MySharedPreferences
    /**
     * Reference that close removes in its transaction; onDestroyView sets it to null.
     */
    internal var thisFragment: Fragment?=null
    internal lateinit var defaultObject: DefaultObject
    private var launch_count_key: String? = null
    private var rated_key: String? = null

    /**
     * Sends the given action for this fragment's defaultObject, stamped with the stored sign-in
     * email, and does nothing when no email is stored. It changes the shared defaultObject before
     * the request, runs the call on the io scheduler and delivers the callbacks on the main
     * thread.
     */
    fun sync(action: String) {
        val userMail = mySharedPreferences.getString("signin_email")
        if (userMail != null) {
            defaultObject.action = action
            defaultObject.email= userMail
            createService.saveFavorite(defaultObject)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(object : Observer<Any> {
                        override fun onCompleted() {
                        }

                        override fun onError(e: Throwable) {
                            val error = "" + e.localizedMessage
                        }

                        override fun onNext(o: Any) {
                            val ss = ""+o
                        }
                    })

        }
    }

    /**
     * The casts throw when "item" or "album" is missing from the arguments, so this must run on an
     * instance built by createInstance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launch_count_key = getString(R.string.launch_count)
        rated_key = getString(R.string.rated)
        defaultObject = DefaultObject(activity)
        thisFragment = this
        screenHeight = getScreenHeight()
        mySharedPreferences = MySharedPreferences.getInstance(activity)
        picture = arguments.getSerializable("item") as GalleryList
        album = arguments.getSerializable("album") as GalleryList
        window = activity.window
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The quality dialog is built before the menu can be opened, so the change-quality item
        // always finds chooserDialog set.
        val view = inflater.inflate(R.layout.fullscreen_image_viewer, container, false)

        initImageQualityDialog()

        // Pictures whose type is "2" make the loading overlay visible; any other type, or a null
        // picture, leaves the layout's default.
        when (picture?.type) {
            "2" -> {
                view.findViewById<RelativeLayout>(R.id.loading).visibility = View.VISIBLE
            }
        }

        nav_menus = view.findViewById<RelativeLayout>(R.id.nav_menus)
        mask = view.findViewById<RelativeLayout>(R.id.mask)

        zoom = AnimationUtils.loadAnimation(activity, R.anim.zoom)

        image = view.findViewById<ZoomableDraweeView>(R.id.image)

        // The shared controller is attached before the touch listener, so onTouch reads the same
        // scaleFactor that the view uses.
        image?.zoomableController = zoomableController

        image?.setOnTouchListener(this)

        dot_menu = view.findViewById<View>(R.id.dot_menu)

        dot_menu?.setOnClickListener { v -> showPopupMenu(v) }

        loadImage()

        // FIT_CENTER shows the whole picture inside the view, and the progress bar drawable
        // appears while the request loads.
        val hierarchy = GenericDraweeHierarchyBuilder(resources)
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .setProgressBarImage(com.facebook.drawee.drawable.ProgressBarDrawable())
                .build()

        image?.setHierarchy(hierarchy)

        return view
    }

    /**
     * Picks the quality saved by onImageQualitySelected and treats a null or empty value as unset,
     * falling back to "VHQ". It must run before reloadImage, because it is the only method that
     * sets lowResUri.
     */
    fun loadImage() {

        val previousQuality = mySharedPreferences.getString("gallery_quality")

        // The query parameter is appended with "&", so the image address is expected to contain a
        // query already. The !! throws when picture or its image is null.
        lowResUri = Uri.parse("${picture?.image!!}&t=n")

        when {
            previousQuality != null && previousQuality.isNotEmpty() ->
                loadImage(previousQuality)
            else -> loadImage("VHQ")
        }

    }

    /**
     * Appends the quality as a type parameter, so "HQ" gives the image address plus "&type=HQ".
     * The Fresco controller shows lowResUri first and then replaces it with the full request.
     */
    fun loadImage(quality: String) {

        selectUri = Uri.parse("${picture?.image}&type=$quality")

        try {

            val request = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(selectUri)
                    .setPostprocessor(object : com.facebook.imagepipeline.request.BasePostprocessor() {
                        override fun process(bitmap: Bitmap?) {
                            super.process(bitmap)
                        }
                    }).build()

            val controller = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                    .setLowResImageRequest(com.facebook.imagepipeline.request.ImageRequest.fromUri(lowResUri))
                    .setImageRequest(request)
                    .build()

            image?.controller = controller

        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Builds the same request pair as loadImage(quality) and reuses the lowResUri that loadImage()
     * set earlier.
     */
    fun reloadImage(quality: String) {
        try {
            selectUri = Uri.parse("${picture?.image}&type=$quality")

            val request = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(selectUri)
                    .setPostprocessor(object : com.facebook.imagepipeline.request.BasePostprocessor() {
                        override fun process(bitmap: Bitmap?) {
                            super.process(bitmap)
                        }
                    }).build()

            val controller = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                    .setLowResImageRequest(com.facebook.imagepipeline.request.ImageRequest.fromUri(lowResUri))
                    .setImageRequest(request)
                    .build()

            image?.controller = controller
        } catch (e: Exception) {
            e.printStackTrace()
        } catch(memoryError : OutOfMemoryError){
            memoryError.printStackTrace()
        }
    }

    /**
     * The choice is saved before the empty check, so the next loadImage() starts at this quality;
     * only a non-empty value reloads the current image.
     */
    fun onImageQualitySelected(quality: String?) {
        mySharedPreferences.add("gallery_quality", quality, "string")
        if (quality != null && quality.isNotEmpty()) {
            reloadImage(quality)
        }
    }

    fun initImageQualityDialog() {
        val qualities = arrayOf<CharSequence>("VHQ", "HQ", "LQ")
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Choose Default Image Quality")
        // The dialog cannot be cancelled, so it closes only when the user picks one of the three
        // qualities.
        builder.setCancelable(false)
        builder.setItems(qualities, DialogInterface.OnClickListener { dialogInterface, i ->
            onImageQualitySelected(qualities[i].toString())
        })

        chooserDialog = builder.create()
    }

    private fun showPopupMenu(view: View) {
        val popup = PopupMenu(activity, view)
        val inflater = popup.menuInflater
        inflater.inflate(R.menu.fullscreen_gallery_sub_menu, popup.menu)
        popup.setOnMenuItemClickListener(MyMenuItemClickListener())
        popup.show()
    }

    private inner class MyMenuItemClickListener : PopupMenu.OnMenuItemClickListener {

        /**
         * Returns true for the save and change-quality items. The browser item falls through to
         * return false, as does any unknown id.
         */
        override fun onMenuItemClick(menuItem: MenuItem): Boolean {

            when (menuItem.itemId) {

                R.id.save_picture_browser -> {
                    try {
                        // The "&t=d&i=b" suffix is added to the picture address and the result is
                        // handed to whichever app handles ACTION_VIEW; a failure shows a toast if
                        // the activity is still attached.
                        imageUrl = "${picture?.image!!}&t=d&i=b"

                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(imageUrl));
                        startActivity(i)

                    } catch (e: Exception) {
                        if(activity != null )
                            Toast.makeText(activity, "Unable To Start Browser", Toast.LENGTH_SHORT).show()
                        e.printStackTrace()
                    }
                }

                R.id.save_picture -> {
                    // A picture titled "Sunset" with pid 12 gives "Sunset 12.jpg". Kotlin
                    // templates print a null value as "null".
                    saveFileName = "${picture?.title} ${picture?.pid}.jpg"
                    imageUrl = "${picture?.image!!}&t=d"

                    //If running on Android 6 or higher, get permissions before downloading
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        downloadThroughManager()
                    } else {
                        // When permission is missing, the request is issued with code 1 and the
                        // download resumes in onRequestPermissionsResult.
                        if (isStoragePermissionGranted(1)) {
                            downloadThroughManager()
                        }
                    }

                    return true
                }

                R.id.chnage_quality -> {

                    // Showing the dialog only when it is not visible avoids stacking a second show
                    // call on the same dialog.
                    if (chooserDialog != null && !chooserDialog!!.isShowing) {
                        chooserDialog!!.show()
                    }

                    return true
                }
            }
            return false
        }
    }

    /**
     * Returns true only when the permission is already held or the device runs below Android M.
     * Otherwise it asks for the permission with callBackCode and returns false. If the permission
     * check itself throws, it returns false without asking.
     */
    fun isStoragePermissionGranted(callBackCode: Int): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (activity.checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED) {
                    return true
                }
            } catch (error: Exception) {
                return false
            }
            try {
                FragmentCompat.requestPermissions(this, arrayOf(WRITE_EXTERNAL_STORAGE), callBackCode)
            } catch (e: Exception) {
            }
            return false
        } else { //permission is automatically granted on sdk<23 upon installation
            return true
        }
    }

    /**
     * Only one permission is requested, so grantResults[0] is its result. Code 1 restarts the
     * download with the imageUrl and saveFileName that the menu stored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val ss = "" + requestCode

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty result means the request was cancelled
        if (grantResults.isNotEmpty() && grantResults[0] == PERMISSION_GRANTED) {
            when (requestCode) {

                1 -> downloadThroughManager()
            }
        }
    }

    /**
     * Creates the album folder under the external storage root and queues the download. The target
     * file is set only on Lollipop and above; on older versions DownloadManager picks the
     * location. Any failure is shown to the user as a toast with the exception's message.
     */
    fun downloadThroughManager() {
        try {
            val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            val SDCardRoot = Environment.getExternalStorageDirectory()

            val mediaStorageDir = File(SDCardRoot, "BollywoodActressAlbum")

            //create directory if it doesn't exist
            mediaStorageDir.mkdirs()

            val downloadUri = Uri.parse(imageUrl)

            val request = DownloadManager.Request(downloadUri)
            request.setTitle(saveFileName).setDescription(saveFileName)
                    .setVisibleInDownloadsUi(true)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                request.setDestinationUri(Uri.fromFile(File(mediaStorageDir, saveFileName)))
            }

            downloadManager.enqueue(request)

            Toast.makeText(activity, "Image downloading, check progress at notification.", Toast.LENGTH_SHORT).show()

        } catch (e: Exception) {
            Toast.makeText(activity, "Error: " + e.localizedMessage, Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Turns the status bar black while the viewer is shown; onDestroyView sets it back to
     * colorPrimaryDark.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(activity, R.color.black)
        }

        // Gives focus to the ad frame when the view is created.
        view.findViewById<FrameLayout>(R.id.adview).requestFocus()

        if(defaultListener != null) {
            // Lets the host know the view exists, using the listener stored by setListener.
            defaultListener!!.onViewCreated()
        }
    }

    /**
     * Only selectUri is evicted; the low-resolution thumbnail stays in Fresco's cache.
     */
    override fun onDestroyView() {
        if (selectUri != null) {
            com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().evictFromMemoryCache(selectUri)
        }
        if (subscription != null) {
            subscription!!.unsubscribe()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(activity, R.color.colorPrimaryDark)
        }
        thisFragment=null
        if(adView!=null) {
            adView!!.pauseInstreamAd()
        }
        super.onDestroyView()
    }

    /**
     * Always returns false, so ZoomableDraweeView still receives every event for pinch and pan.
     */
    override fun onTouch(caller: View, motionEvent: MotionEvent): Boolean {
        when (motionEvent.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dY = caller.y - motionEvent.rawY
                oldY = caller.y
                startMillis = System.currentTimeMillis()
            }
            MotionEvent.ACTION_UP -> {
                newMillis = System.currentTimeMillis()
                val elapsedMillis = newMillis - startMillis
                // Turns the drag offset into a percentage of screen height: with a height of 2000,
                // y = -700 gives -35, which closes the viewer.
                val startPercent = caller.y * 100 / screenHeight
                // A quick upward flick closes the viewer without reaching 30%. For example, -15%
                // after 150 ms fails both tests and closes. A slower drag, or any downward drag,
                // must pass ±30%, otherwise the image snaps back.
                if (elapsedMillis > 200 || startPercent >= -10) {
                    if (startPercent <= -30 || startPercent >= 30) {
                        close(caller)
                    } else {
                        // Snap back: the mask becomes opaque, the image returns to y 0, and the
                        // nav menus fade in after the 300 ms move has finished.
                        mask!!.animate().alpha(1f).setDuration(300).start()
                        caller.animate().y(0f).setDuration(300).start()
                        nav_menus!!.animate().alpha(1f).setDuration(100).setStartDelay(300).start()
                    }
                } else {
                    close(caller)
                }
            }

            MotionEvent.ACTION_MOVE -> {

                if (zoomableController != null && zoomableController!!.scaleFactor <= 1) {
                    if (oldY != caller.y && !isAnimating && nav_menus != null) {
                        // The nav menus fade out on the first movement of a drag; isAnimating
                        // prevents a second fade while one is running.
                        if (nav_menus!!.scaleY >= 1) {
                            isAnimating = true
                            nav_menus!!.animate().alpha(0f).setDuration(100).setListener(object : Animator.AnimatorListener {
                                override fun onAnimationStart(animator: Animator) {

                                }

                                override fun onAnimationEnd(animator: Animator) {
                                    isAnimating = false
                                }

                                override fun onAnimationCancel(animator: Animator) {

                                }

                                override fun onAnimationRepeat(animator: Animator) {

                                }
                            }).setStartDelay(0).start()
                        }
                    }
                    // Mask alpha falls by 0.005 for each percent of drag: y = 400 on a 2000 pixel
                    // screen is 20%, giving 0.9, and a full screen height gives 0.5.
                    val animH = 1 - ((Math.abs(caller.y * 100 / screenHeight) * 0.005))
                    mask!!.animate().alpha(animH.toFloat()).setDuration(0).start()
                    // Zero-duration animations move the view at once, following the raw finger
                    // position plus the offset taken at ACTION_DOWN.
                    caller.animate().y(motionEvent.rawY + dY).setDuration(0).start()
                }


            }
        }
        return false
    }

    /**
     * The sign of y picks the exit direction: y <= 0 slides the view up to -screenHeight, any
     * other value slides it down. Either way the mask fades to transparent over the same 300 ms.
     */
    fun close(caller: View) {
        val y = caller.y
        mask!!.animate().alpha(0f).setDuration(300).start()
        caller.animate().y((if (y <= 0) -screenHeight else screenHeight).toFloat()).setDuration(300).setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {

            }

            // After the slide, the fragment is removed, the activity's back stack is popped and
            // pending transactions run at once. The steps are skipped when no fragmentManager is
            // attached, and exceptions are logged.
            override fun onAnimationEnd(animator: Animator) {
                try {
                    if(fragmentManager != null) {
                        fragmentManager!!.beginTransaction()
                                .remove(thisFragment)
                                .commit()
                        activity.getFragmentManager().popBackStack()
                        fragmentManager!!.executePendingTransactions()
                    }
                }catch (exception :Exception){
                    exception.printStackTrace()
                }
            }

            override fun onAnimationCancel(animator: Animator) {

            }

            override fun onAnimationRepeat(animator: Animator) {

            }
        }).start()

    }

    fun setListener(listener: Listener?){
        defaultListener=listener
    }

    /**
     * onViewCreated is called from this fragment's onViewCreated once the layout exists.
     */
    interface Listener{
        fun onDownload()
        fun onViewCreated()
    }

    companion object{
        /**
         * The listener is set directly on the new instance, while only item and album go into the
         * arguments Bundle.
         */
        fun createInstance(item: GalleryList, album: GalleryList, listener: FullScreenImageViewerFragment_BK2.Listener?): FullScreenImageViewerFragment_BK2{
            val fullScreenImageViewerFragment = FullScreenImageViewerFragment_BK2()
            val args = Bundle()
            args.putSerializable("item", item)
            args.putSerializable("album", album)
            fullScreenImageViewerFragment.setListener(listener)
            fullScreenImageViewerFragment.arguments=args
            return fullScreenImageViewerFragment
        }

        fun getScreenHeight():Int{
            // Reads the system resources, so the value is the display height in pixels and not
            // tied to this activity's window.
            return Resources.getSystem().displayMetrics.heightPixels
        }

        internal var launch_count=0
        internal var rated=false
        internal var adExposureTime: Long = 0
    }
}
