/*
 * Shows search results as cards in a RecyclerView, with ad slots between them. addItems appends
 * results to the shared list and inserts an item of type "2" before every sixth result of each
 * batch as an ad placeholder. getItemViewType maps those placeholders to view type 1,
 * onCreateViewHolder builds an ad holder or a result holder, and onBindViewHolder fills it with
 * the cached native ad or the result's name and square image. A click on a result passes the item
 * at the holder's adapter position to the Listener.
 */
package com.telriza.bollywoodactressalbum.adapter.main;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.telriza.bollywoodactressalbum.R;
import com.telriza.bollywoodactressalbum.models.GalleryList;
import com.telriza.bollywoodactressalbum.tools.NativeAds;
import com.telriza.bollywoodactressalbum.ui.ImageLoadProgressBar;
import com.dorvero.android.ads.api.VmaxAdView;

import java.util.ArrayList;
import java.util.List;

public final class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final NativeAds nativeAds;
    private final Activity context;
    private final Listener listener;
    /**
     * Package-visible and stored as passed; addItems appends to this same list that the caller
     * holds.
     */
    final ArrayList<GalleryList> galleryList;

    // Appends the items, inserting an ad placeholder before every sixth one
    public void addItems(List<GalleryList> list) {
        // Counts results within this call only, so ad spacing restarts with each batch. With 13
        // results, placeholders go before results 6 and 12, giving 15 entries: results 0–5, ad,
        // 6–11, ad, 12.
        int position = 0;
        // An empty batch leaves the list alone and sends no change notice.
        if(!list.isEmpty()) {
            for (GalleryList item : list) {
                if ((position % 6) == 0 && position > 0) {
                    GalleryList adgalleryList = new GalleryList();
                    adgalleryList.setType("2");
                    this.galleryList.add(adgalleryList);
                }
                this.galleryList.add(item);
                position++;
            }

            // Rebinds the whole list, because placeholders are mixed in among the new items.
            this.notifyDataSetChanged();
        }

    }

    public int getItemCount() {
        return this.galleryList.size();
    }

    /**
     * "2".hashCode() is 50, the char code of '2'. Case 50 has no break and falls into default,
     * which returns 1 only when equals confirmed "2".
     */
    public int getItemViewType(int position) {
        String layoutType = this.galleryList.get(position).getType();
        boolean isAd = false;
        switch(layoutType.hashCode()) {
        case 50:
            if(layoutType.equals("2")) {
                isAd = true;
            }
        default:
            return isAd?1:0;
        }
    }

    /**
     * Binds either the cached ad or a result card; the branch taken must match the view type
     * chosen for this position.
     */
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        GalleryList item = this.galleryList.get(position);
        String layoutType = item.getType();
        switch(layoutType.hashCode()) {
        // As in getItemViewType, a string that is not "2" but hashes to 50 falls through to the
        // card branch.
        case 50:
            if(layoutType.equals("2")) {
                this.populateAd((SearchAdapter.AdViewHolder)viewHolder);
                break;
            }
        default:
            // This cast holds only while getItemViewType gives 0 for every non-"2" item.
            SearchAdapter.MyViewHolder holder = (SearchAdapter.MyViewHolder)viewHolder;
            holder.getName().setText(item.getName());
            SimpleDraweeView imageView = holder.getImage();
            // A ratio of 1.0 makes each result image square.
            float aspectRatio = 1.0F;
            imageView.setAspectRatio(aspectRatio);

            // Any exception while loading clears the card's image; an OutOfMemoryError is dropped
            // silently, and the card keeps its previous image.
            try {
                String image = item.getImage();
                // A missing image URL goes to the catch below instead of being appended as
                // "null".
                if (image == null) {
                    throw new NullPointerException();
                }
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(image + "&t=p")).build();
                // The progress drawable is set before the controller, so it shows while the new
                // image loads.
                holder.getImage().getHierarchy().setProgressBarImage(new ImageLoadProgressBar());
                // Reusing the old controller lets Fresco recycle it when a card is bound again.
                DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setOldController(holder.getImage().getController()).build();
                holder.getImage().setController(controller);
            } catch (Exception e) {
                holder.getImage().setController(null);
            } catch (OutOfMemoryError e) {
            }
        }
    }

    public SearchAdapter(Activity context, ArrayList<GalleryList> galleryList, Listener listener) {
        super();
        this.context = context;
        this.galleryList = galleryList;
        this.listener = listener;
        // The ad source is fetched once per adapter, for this activity.
        this.nativeAds = NativeAds.Companion.getInstance(this.context);
    }

    /**
     * Moves the single cached ad view into this holder. The holder and the ad's old parent are
     * both emptied, because a view can sit in only one parent. Nothing is added when no ad is
     * cached.
     */
    private final void populateAd(SearchAdapter.AdViewHolder viewHolder) {
        VmaxAdView adView = this.nativeAds.getCachedAd();
        viewHolder.getLayout().removeAllViews();
        ViewParent parent = adView != null ? adView.getParent() : null;
        if(parent != null) {
            ((ViewGroup)parent).removeAllViews();
        }

        if(adView != null) {
            adView.setGravity(Gravity.CENTER);
        }

        if(adView != null) {
            viewHolder.getLayout().addView(adView);
        }

    }

    /**
     * viewType 1, given to "2" placeholders, gets the ad layout; every other type gets a result
     * card.
     */
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        RecyclerView.ViewHolder holder;
        View view;
        switch(viewType) {
        case 1:
            view = inflater.inflate(R.layout.native_ads_layout, parent, false);
            holder = new SearchAdapter.AdViewHolder(view);
            break;
        default:
            view = inflater.inflate(R.layout.main_item_card, parent, false);
            holder = new SearchAdapter.MyViewHolder(view);
        }

        return holder;
    }

    public final Listener getListener() {
        return this.listener;
    }

    public interface Listener {
        void onItemClick(GalleryList item);
    }

    /**
     * Holds the frame in the native ad layout that populateAd fills.
     */
    private final class AdViewHolder extends RecyclerView.ViewHolder {
        private FrameLayout layout;

        public final FrameLayout getLayout() {
            return this.layout;
        }

        public final void setLayout(FrameLayout layout) {
            this.layout = layout;
        }

        public AdViewHolder(View itemView) {
            super(itemView);
            this.layout = (FrameLayout)itemView.findViewById(R.id.nativeAdLayout);
        }
    }

    public final class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private SimpleDraweeView image;

        public final TextView getName() {
            return this.name;
        }

        public final void setName(TextView name) {
            this.name = name;
        }

        public final SimpleDraweeView getImage() {
            return this.image;
        }

        public final void setImage(SimpleDraweeView image) {
            this.image = image;
        }

        /**
         * The click handler looks up the item when the click happens. Any exception is swallowed,
         * such as a NO_POSITION index or a null listener, so the click does nothing.
         */
        public MyViewHolder(View itemView) {
            super(itemView);
            this.name = (TextView)itemView.findViewById(R.id.name);
            this.image = (SimpleDraweeView)itemView.findViewById(R.id.image);
            itemView.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    try {
                        SearchAdapter.this.getListener().onItemClick(SearchAdapter.this.galleryList.get(SearchAdapter.MyViewHolder.this.getAdapterPosition()));
                    } catch (Exception ignored) {
                    }

                }
            });
        }
    }
}
