/*
 * Shows a list of gallery items in a RecyclerView, where each item's type string selects one of
 * three row kinds: a load-more spinner, a native ad, or a regular entry. The adapter reads the
 * list at bind time, so the caller's list is the shared state. When the section is named "A-Z
 * List", regular rows use a text-only list layout. Otherwise they use a card with a name and an
 * image loaded through Fresco. Ad rows all show the single ad view that NativeAds has cached. Taps
 * on a regular row's name or image go to the registered OnItemClickListener.
 */
package com.telriza.bollywoodactressalbum.adapter.main;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.telriza.bollywoodactressalbum.R;
import com.telriza.bollywoodactressalbum.models.GalleryList;
import com.telriza.bollywoodactressalbum.models.PageTab;
import com.telriza.bollywoodactressalbum.tools.NativeAds;
import com.telriza.bollywoodactressalbum.ui.ImageLoadProgressBar;
import com.telriza.bollywoodactressalbum.ui.MainActivity;
import com.dorvero.android.ads.api.VmaxAdView;

import java.util.ArrayList;

public final class TabFragmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Stays null until setOnItemClickListener is called, and every click handler skips its
     * callback while it is null.
     */
    OnItemClickListener onItemClickListener;
    /**
     * Keeps the caller's list reference without copying it, so positions index straight into it
     * and a change to it is only seen after the usual RecyclerView notify calls.
     */
    final ArrayList<GalleryList> itemList;
    private final Activity activity;
    /**
     * Only the section's name is used, and only to tell "A-Z List" from every other section.
     */
    private final PageTab section;
    /**
     * Fetched once, in the constructor, from the NativeAds instance for this activity.
     */
    private final NativeAds nativeAds;
    private final Uri loaderUri;
    /**
     * Starts as MainActivity's preview quality at construction time and is changed only by the two
     * setters below.
     */
    private String preview_quality;

    public TabFragmentAdapter(
            Activity activity,
            ArrayList<GalleryList> itemList,
            PageTab section) {
        this.activity = activity;
        this.itemList = itemList;
        this.section = section;
        this.nativeAds = NativeAds.Companion.getInstance(this.activity);
        this.preview_quality = MainActivity.Companion.getPreview_quality();
        this.loaderUri = Uri.parse("http://assets.example/Eclipse.gif");
    }

    public final NativeAds getNativeAds() {
        return this.nativeAds;
    }

    public final String getPreview_quality() {
        return this.preview_quality;
    }

    public final void setPreview_quality(String preview_quality) {
        this.preview_quality = preview_quality;
    }


    /**
     * Writes the same field as setPreview_quality.
     */
    public final void setQuality(String quality) {
        this.preview_quality = quality;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(this.activity);
        String section = this.section.getName();
        // A null section name falls through to the card layouts below.
        if (section != null) {
            switch (section) {
                case "A-Z List":
                    switch (viewType) {
                        case 2: {
                            View view = inflater.inflate(R.layout.loadmore_loader, parent, false);
                            Intrinsics.checkExpressionValueIsNotNull(view, "inflater.inflate(R.layou…re_loader, parent, false)");
                            return new TabFragmentAdapter.LoaderViewHolder(view);
                        }
                        case 3: {
                            View view = inflater.inflate(R.layout.native_ads_layout, parent, false);
                            Intrinsics.checkExpressionValueIsNotNull(view, "inflater.inflate(R.layou…ds_layout, parent, false)");
                            return new TabFragmentAdapter.AdViewHolder(view);
                        }
                        default: {
                            View view = inflater.inflate(R.layout.main_fragment_page_list_view_item, parent, false);
                            Intrinsics.checkExpressionValueIsNotNull(view, "inflater.inflate(R.layou…view_item, parent, false)");
                            return new TabFragmentAdapter.MyViewHolder(view);
                        }
                    }
            }
        }
        switch (viewType) {
            case 2: {
                View view = inflater.inflate(R.layout.loadmore_loader, parent, false);
                Intrinsics.checkExpressionValueIsNotNull(view, "inflater.inflate(R.layou…re_loader, parent, false)");
                holder = new TabFragmentAdapter.LoaderViewHolder(view);
                break;
            }
            case 3: {
                View view = inflater.inflate(R.layout.native_ads_layout, parent, false);
                Intrinsics.checkExpressionValueIsNotNull(view, "inflater.inflate(R.layou…ds_layout, parent, false)");
                holder = new TabFragmentAdapter.AdViewHolder(view);
                break;
            }
            default: {
                View view = inflater.inflate(R.layout.main_item_card, parent, false);
                Intrinsics.checkExpressionValueIsNotNull(view, "inflater.inflate(R.layou…item_card, parent, false)");
                holder = new TabFragmentAdapter.MyViewHolder(view);
                break;
            }
        }
        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        GalleryList item = itemList.get(position);

        String section = this.section.getName();
        if (section != null) {
            switch (section) {
                case "A-Z List":
                    switch (item.getType()) {

                        // Loader rows have nothing to bind.
                        case "2":
                            return;
                        case "3":
                            this.populateAd((TabFragmentAdapter.AdViewHolder) holder);
                            return;
                        default:

                            // "A-Z List" holders never look up an image view, so only the name is
                            // set here.
                            TextView name = ((MyViewHolder) holder).getName();
                            if (name != null)
                                name.setText(item.getName());
                            return;
                    }

            }
        }
        switch (item.getType()) {
            case "2":
                return;
            case "3":
                this.populateAd((AdViewHolder) holder);
                return;
        }
        MyViewHolder h = ((MyViewHolder) holder);
        TextView name = h.getName();
        if (name != null)
            name.setText(item.getName());
        SimpleDraweeView image = h.getImage();
        if (image != null) {
            // Card rows need a non-null aspect ratio; a null one makes the Intrinsics call throw.
            Float aspect = item.getAspect();
            if (aspect == null) {
                Intrinsics.throwNpe();
            }
            image.setAspectRatio(aspect);
        }
        // A null image URL, or a card layout without the image view, also throws, so card items
        // need both.
        String imageUrl = item.getImage();
        if (imageUrl == null) {
            Intrinsics.throwNpe();
        }
        SimpleDraweeView image1 = h.getImage();
        if (image1 == null) {
            Intrinsics.throwNpe();
        }
        this.showImage(imageUrl, image1);


    }

    // The cached ad view is shared, so it is detached from any previous parent before being added here.
    private final void populateAd(AdViewHolder holder) {

        VmaxAdView cachedAd = this.nativeAds.getCachedAd();
        holder.getLayout().removeAllViews();

        ViewParent parent = cachedAd != null ? cachedAd.getParent() : null;
        if (parent != null) {
            ((ViewGroup) parent).removeAllViews();
        }
        if (cachedAd != null) {
            holder.getLayout().addView(cachedAd);
        }
    }




    /**
     * The suffix "&t=p" is appended to url as is, with no check for an existing query. A URL
     * ending "?id=7" is requested as "?id=7&t=p".
     */
    private final void showImage(String url, SimpleDraweeView view) {

        try {
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url + "&t=p")).build();
            view.getHierarchy().setProgressBarImage(new ImageLoadProgressBar());

            // Passing the view's current controller lets Fresco reuse it when a recycled view is
            // rebound.
            DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setOldController(view.getController()).build();
            if (controller == null) {
                Intrinsics.throwNpe();
            }

            view.setController(controller);


        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError outOfMemoryError) {
            outOfMemoryError.printStackTrace();
        }
    }

    /**
     * The click handlers read the field at click time, so a listener set after holders exist still
     * receives clicks.
     */
    public final void setOnItemClickListener(TabFragmentAdapter.OnItemClickListener onItemClickListener) {

        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        return this.itemList.size();
    }

    // Type "2" is the load-more loader, "3" a native ad, anything else a regular item.
    @Override
    public int getItemViewType(int position) {
        GalleryList item = this.itemList.get(position);
        switch (item.getType()) {
            case "2":
                return 2;
            case "3":
                return 3;
            default:

                return 0;
        }
    }

    /**
     * In the shown code, taps on both the name and the image are reported through onName.
     */
    public interface OnItemClickListener {
        void onName(GalleryList item);

        void onTitle(GalleryList item);
    }

    /**
     * Holds the load-more spinner layout, which is never bound.
     */
    private final class LoaderViewHolder extends RecyclerView.ViewHolder {


        public LoaderViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkParameterIsNotNull(itemView, "itemView");
        }
    }

    /**
     * The layout field is the nativeAdLayout FrameLayout that populateAd fills with the cached ad.
     */
    private final class AdViewHolder extends RecyclerView.ViewHolder {
        private FrameLayout layout;

        public AdViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkParameterIsNotNull(itemView, "itemView");
            this.layout = (FrameLayout) itemView.findViewById(R.id.nativeAdLayout);
        }

        public final FrameLayout getLayout() {
            return this.layout;
        }

        public final void setLayout(FrameLayout layout) {
            this.layout = layout;
        }
    }

    final class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private SimpleDraweeView image;


        /**
         * In "A-Z List" only the name is looked up and wired, then the constructor returns early,
         * so image stays null. In other sections both name and image are found and both report
         * onName.
         */
        public MyViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkParameterIsNotNull(itemView, "itemView");
            this.name = (TextView) itemView.findViewById(R.id.name);
            String section = TabFragmentAdapter.this.section.getName();
            if (section != null) {
                switch (section) {
                    case "A-Z List":
                        TextView name = this.name;
                        if (name != null)

                            name.setOnClickListener(new View.OnClickListener() {
                                public final void onClick(View it) {
                                    try {
                                        OnItemClickListener listener = TabFragmentAdapter.this.onItemClickListener;
                                        if (listener != null) {
                                            // getAdapterPosition returns -1 (NO_POSITION) while a
                                            // holder is being removed. get(-1) then throws, and
                                            // the empty catch drops that click.
                                            GalleryList item = TabFragmentAdapter.this.itemList.get(MyViewHolder.this.getAdapterPosition());
                                            Intrinsics.checkExpressionValueIsNotNull(item, "itemList.get(adapterPosition)");
                                            listener.onName(item);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        return;
                }

            }
            this.name = (TextView) itemView.findViewById(R.id.name);
            this.image = (SimpleDraweeView) itemView.findViewById(R.id.image);
            TextView name = this.name;
            if (name != null)

                name.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View it) {
                        try {
                            OnItemClickListener listener = TabFragmentAdapter.this.onItemClickListener;
                            if (listener != null) {
                                GalleryList item = TabFragmentAdapter.this.itemList.get(MyViewHolder.this.getAdapterPosition());
                                Intrinsics.checkExpressionValueIsNotNull(item, "itemList.get(adapterPosition)");
                                listener.onName(item);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            SimpleDraweeView image = this.image;
            if (image != null)
                image.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View it) {
                        try {
                            OnItemClickListener listener = TabFragmentAdapter.this.onItemClickListener;
                            if (listener != null) {
                                GalleryList item = TabFragmentAdapter.this.itemList.get(MyViewHolder.this.getAdapterPosition());
                                Intrinsics.checkExpressionValueIsNotNull(item, "itemList.get(adapterPosition)");
                                listener.onName(item);
                            }
                        } catch (Exception e) {
                        }
                    }
                });

        }

        public final TextView getName() {
            return this.name;
        }

        public final void setName(TextView name) {
            this.name = name;
        }

        /**
         * Returns null for holders built in the "A-Z List" section.
         */
        public final SimpleDraweeView getImage() {
            return this.image;
        }

        public final void setImage(SimpleDraweeView image) {
            this.image = image;
        }

    }

}
