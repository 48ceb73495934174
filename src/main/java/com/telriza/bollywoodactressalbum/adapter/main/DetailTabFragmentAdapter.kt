/*
 * Shows a list of GalleryList entries as one of four row kinds, chosen from each entry's type
 * string: a loading row, a native ad slot, a titled list card, or a picture card with favorite,
 * share and download buttons. getItemViewType turns the type string into a view-type constant,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder checks the same string
 * again to fill the row. Thumbnails load through Fresco. One shared flipping animator spins the
 * favorite icon. Clicks are passed to the listener given to setOnItemClickListener and are dropped
 * while none is set.
 */
package com.telriza.bollywoodactressalbum.adapter.main

import android.animation.AnimatorInflater
import android.animation.ObjectAnimator
import android.app.Activity
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.telriza.bollywoodactressalbum.R
import com.telriza.bollywoodactressalbum.models.GalleryList
import com.telriza.bollywoodactressalbum.tools.NativeAds
import com.telriza.bollywoodactressalbum.ui.ImageLoadProgressBar
import com.telriza.bollywoodactressalbum.ui.MainActivity

class DetailTabFragmentAdapter(internal var activity: Activity, private val itemList: List<GalleryList>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * One animator serves every row, and each bind with animation set retargets it, so at most one
     * favorite icon spins at a time.
     */
    var flipping = AnimatorInflater.loadAnimator(activity,R.animator.flipping) as ObjectAnimator
    /**
     * Its cachedAd is read again on every ad bind, not stored here.
     */
    val nativeAds = (NativeAds.Companion).getInstance(activity)
    var preview_quality = (MainActivity.Companion).preview_quality
    private var onItemClickListener: OnItemClickListener? = null

    /**
     * Each turn lasts 1000 ms and repeats with no end, and the linear interpolator keeps the speed
     * even across repeats.
     */
    init {
        flipping.setDuration(1000)
        flipping.setRepeatCount(ObjectAnimator.INFINITE)
        flipping.setInterpolator(LinearInterpolator())

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        val inflater = LayoutInflater.from(activity)
        // viewType comes from getItemViewType; TYPE_ITEM has no branch of its own, so "list" rows
        // fall to else and get the plain card layout.
        when (viewType) {
            TYPE_LOADER -> {
                val view = inflater.inflate(R.layout.loadmore_loader,
                        parent, false)
                viewHolder = LoaderViewHolder(view)
            }
            TYPE_ITEMPIC -> {
                val view = inflater.inflate(R.layout.detail_photos_pics_item_card,
                        parent, false)
                viewHolder = MyPicsViewHolder(view)
            }
            TYPE_AD -> {
                val view = inflater.inflate(R.layout.native_ads_layout,
                        parent, false)
                viewHolder = AdViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.detail_photos_item_card, parent, false)
                viewHolder = MyViewHolder(view)
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val list = this.itemList[position]
        // These strings match getItemViewType, so each cast below gets the holder type that
        // onCreateViewHolder built; "2" loader rows have nothing to bind.
        when(list.type) {
            "2" -> {
            }
            "ad" -> populateAd(holder as AdViewHolder)
            "list" -> bindItem(list,holder)
            else -> bindPicture(list,holder)
        }
    }

    private fun populateAd(holder: AdViewHolder) {

        // When cachedAd is null, the slot is left empty because its old children are still
        // cleared.
        val adView = nativeAds.cachedAd
        holder.layout.removeAllViews()
        // Detach the cached ad from any previous container before reusing it
        val adParent: ViewParent? = adView?.parent
        // A view can have only one parent, and addView throws IllegalStateException if the ad
        // still sits in another row's frame.
        if (adParent != null) (adParent as ViewGroup).removeAllViews()

        adView?.gravity = Gravity.CENTER
        if (adView != null) holder.layout.addView(adView)

    }

    private fun bindItem(list: GalleryList, holder: RecyclerView.ViewHolder) {

        val holder1 = holder as MyViewHolder
        // aspect must be non-null; the !! throws outside the try below, so a null aspect stops the
        // bind.
        holder1.image.aspectRatio = list.aspect!!
        if(list.type == "list") {
            holder1.name.visibility = View.VISIBLE
            holder1.name.text = list.title
        }
        // The URL gets "&t=p" appended, so a source ending in "?id=5" is requested as "?id=5&t=p".
        // Passing the old controller lets a recycled view reuse it. Both catches, including
        // OutOfMemoryError, only log, so a failed load leaves the image blank instead of crashing
        // the list.
        try {
            var request_thumb = ImageRequestBuilder.newBuilderWithSource(
                    Uri.parse("${list.image}&t=p"))
                    .build()
            holder1.image.hierarchy.setProgressBarImage(ImageLoadProgressBar())
            var controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request_thumb)
                    .setOldController(holder1.image.controller)
                    .build()
            holder1.image.setController(controller)
        } catch (e: Exception) {
            e.printStackTrace()
        }catch (e: OutOfMemoryError){
            e.printStackTrace()
        }

    }


    private fun bindPicture(list: GalleryList, holder: RecyclerView.ViewHolder) {

        val holder1 = holder as MyPicsViewHolder
        // The selected state follows the model, so a recycled view never keeps the previous row's
        // favorite look.
        holder1.favorite.isSelected = list.favorite
        if(list.animation){
            flipping.setTarget(holder1.favorite)
            flipping.start()
        }
        else if(flipping.isRunning && flipping.target == holder1.favorite) flipping.end()
        try {
            var request_thumb = ImageRequestBuilder.newBuilderWithSource(
                    Uri.parse("${list.image!!}&t=p"))
                    .build()
            holder1.image.hierarchy.setProgressBarImage(ImageLoadProgressBar())
            var controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request_thumb)
                    .setOldController(holder1.image.controller)
                    .build()
            holder1.image.setController(controller)
        } catch (e: Exception) {
            e.printStackTrace()
        }catch (e: OutOfMemoryError){
            e.printStackTrace()
        }

    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    override fun getItemViewType(position: Int): Int {
        // Any type other than the three listed strings, including null, is shown as a picture
        // card.
        return when (itemList[position].type) {
            "ad" -> TYPE_AD
            "2" -> TYPE_LOADER
            "list" -> TYPE_ITEM
            else -> TYPE_ITEMPIC
        }
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    private inner class AdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var layout: FrameLayout = itemView.findViewById(R.id.nativeAdLayout)
    }

    /**
     * Each callback gets the tapped entry and its adapter position at click time.
     */
    interface OnItemClickListener {
        fun onItemClick(item: GalleryList, position: Int)
        fun onFavorite(item: GalleryList, position: Int)
        fun onShare(item: GalleryList, position: Int)
        fun onDownload(item: GalleryList, position: Int)
    }

    internal inner class LoaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * A tap on a row that is being removed can report adapterPosition as -1, so the indexing
     * throws, and the empty catch drops that click. The same catch covers a missing listener.
     */
    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var image: SimpleDraweeView = itemView.findViewById(R.id.image)
        var name: TextView = itemView.findViewById(R.id.name)

        init {
            itemView.setOnClickListener {
                try {
                onItemClickListener!!.onItemClick(itemList[adapterPosition], adapterPosition)
                } catch (e: Exception){}
            }

        }
    }

    /**
     * Each button sends its own callback, and a tap elsewhere on the card sends onItemClick. Stale
     * positions and a missing listener are handled as in MyViewHolder.
     */
    inner class MyPicsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var image: SimpleDraweeView = itemView.findViewById(R.id.image)
        var favorite: ImageView = itemView.findViewById(R.id.favorite)
        var share: ImageView = itemView.findViewById(R.id.share)
        var download: ImageView = itemView.findViewById(R.id.download)

        init {
            favorite.setOnClickListener{
                try {
                    onItemClickListener?.onFavorite(itemList[adapterPosition],adapterPosition)
                } catch (e: Exception) {}
            }
            share.setOnClickListener{
                try {
                    onItemClickListener?.onShare(itemList[adapterPosition],adapterPosition)
                } catch (e: Exception) {}
            }
            download.setOnClickListener{
                try {
                    onItemClickListener?.onDownload(itemList[adapterPosition],adapterPosition)
                } catch (e: Exception) {}
            }
            itemView.setOnClickListener {
                try {
                    onItemClickListener?.onItemClick(itemList[adapterPosition], adapterPosition)
                } catch (e: Exception){}

            }
        }
    }

    /**
     * These values only need to differ from each other, since RecyclerView uses them just to match
     * views to holders.
     */
    companion object {
        private const val TYPE_ITEM = 1
        private const val TYPE_LOADER = 2
        private const val TYPE_ITEMPIC = 3
        private const val TYPE_AD = 4
    }
}
