/*
 * Binds GalleryList items to RecyclerView cards. Items of type "ad" show the cached native ad, and
 * all others show a name, info and image card. getItemViewType maps "ad" to view type 1,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills the holder of that
 * type. Ads come from the NativeAds instance for the activity, and images load through Fresco. The
 * section, read when each card holder is built, decides whether the holder looks up the image and
 * info views. A click on a card passes the item at its adapter position to the click listener, if
 * one is set.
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
import com.telriza.bollywoodactressalbum.models.PageTab;
import com.telriza.bollywoodactressalbum.tools.NativeAds;
import com.dorvero.android.ads.api.VmaxAdView;

import java.util.ArrayList;

public final class MainFavoritesFragmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Stored as passed, so changes made by the caller show up on the next bind or count.
     */
    private final ArrayList<GalleryList> itemList;
    /**
     * Read only in the MyViewHolder constructor to choose which views a card looks up.
     */
    private final PageTab section;
    private MainFavoritesFragmentAdapter.OnItemClickListener onItemClickListener;
    private final Activity activity;
    private final NativeAds nativeAds;

    /**
     * Moves the one cached ad view into this holder. The holder is emptied first, then the ad's
     * current parent is cleared, because a view can have only one parent and addView would throw
     * otherwise. If no ad is cached, the holder stays empty.
     */
    private void populateAd(MainFavoritesFragmentAdapter.AdViewHolder viewHolder) {
        VmaxAdView adView = this.nativeAds.getCachedAd();
        viewHolder.getLayout().removeAllViews();
        ViewParent parent = adView != null ? adView.getParent() : null;
        if (parent != null) {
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
     * viewType 1 comes from getItemViewType for "ad" items; any other value gets a favorite card.
     */
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(this.activity);
        RecyclerView.ViewHolder holder;
        View view;
        switch(viewType) {
        case 1:
            view = inflater.inflate(R.layout.native_ads_layout, parent, false);
            holder = new MainFavoritesFragmentAdapter.AdViewHolder(view);
            break;
        default:
            view = inflater.inflate(R.layout.main_favorite_item_card, parent, false);
            holder = new MainFavoritesFragmentAdapter.MyViewHolder(view);
        }

        return holder;
    }

    // Builds a Fresco request for the image and reuses the view's current controller
    private final void showImage(String url, SimpleDraweeView image) {
        try {
            // The parameter is joined with "&", so url is expected to carry a query string
            // already.
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url + "&t=p")).build();
            // Passing the view's current controller lets Fresco reuse it when a recycled card is
            // bound again.
            DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest).setOldController(image != null ? image.getController() : null).build();
            if(image != null) {
                image.setController(controller);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GalleryList item = itemList.get(position);
        String layoutType = item.getType();
        // "ad".hashCode() is 97*31 + 100 = 3107. The equals check rules out other strings with the
        // same hash, and those fall through to the card branch.
        switch (layoutType.hashCode()) {
            case 3107:
                if (layoutType.equals("ad")) {
                    this.populateAd((MainFavoritesFragmentAdapter.AdViewHolder)holder);
                    break;
                }
            default:
                // This cast holds only while getItemViewType sends non-"ad" items to MyViewHolder.
                MainFavoritesFragmentAdapter.MyViewHolder holder1 = (MainFavoritesFragmentAdapter.MyViewHolder)holder;

                TextView name = holder1.getName();
                if (name != null) {
                    name.setText(item.getName());
                }

                // info is null for "A-Z List" cards, because their holder never looks it up.
                TextView info = holder1.getInfo();
                if (info != null) {
                    info.setText(item.getInfo());
                }

                // For "A-Z List" cards the image view is null; showImage builds the request but
                // sets no controller.
                showImage(item.getImage(), holder1.getImage());
        }

    }

    /**
     * Returns 1 only for an exact "ad" and 0 otherwise. This must agree with onBindViewHolder so
     * the holder casts there succeed.
     */
    public int getItemViewType(int i) {
        String layoutType = this.itemList.get(i).getType();
        boolean isAd = false;
        switch (layoutType.hashCode()) {
            case 3107:
                if (layoutType.equals("ad")) {
                    isAd = true;
                }
                break;
            default:
                isAd = false;
        }

        return isAd ? 1 : 0;
    }

    public final void setOnItemClickListener(MainFavoritesFragmentAdapter.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public int getItemCount() {
        return this.itemList.size();
    }

    public MainFavoritesFragmentAdapter(Activity activity, ArrayList<GalleryList> itemList, PageTab section) {
        super();
        this.activity = activity;
        this.itemList = itemList;
        this.section = section;
        // The ad source is fetched once per adapter, for this activity.
        this.nativeAds = NativeAds.Companion.getInstance(this.activity);
    }

    public interface OnItemClickListener {
        void onItemClick(GalleryList item);
    }

    /**
     * Wraps the native ad layout's container frame, which populateAd fills.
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

    private final class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView name;
        private SimpleDraweeView image;
        private TextView info;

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

        public final TextView getInfo() {
            return this.info;
        }

        public final void setInfo(TextView info) {
            this.info = info;
        }

        /**
         * Looks the item up when the click happens. Any exception is swallowed, so the click does
         * nothing, for example when the position is NO_POSITION (-1) and get throws.
         */
        public void onClick(View view) {
            if (MainFavoritesFragmentAdapter.this.onItemClickListener != null) {
                try {
                    MainFavoritesFragmentAdapter.OnItemClickListener itemClickListener = MainFavoritesFragmentAdapter.this.onItemClickListener;
                    if (itemClickListener != null) {
                        GalleryList item = MainFavoritesFragmentAdapter.this.itemList.get(this.getAdapterPosition());
                        itemClickListener.onItemClick(item);
                    }
                } catch (Exception ignored) { }
            }
        }

        /**
         * The name view and the click handler are always set up. For the "A-Z List" section the
         * constructor returns before image and info are looked up, so they stay null and bind code
         * must check them.
         */
        public MyViewHolder(View itemView) {
            super(itemView);
            this.name = (TextView)itemView.findViewById(R.id.name);
            itemView.setOnClickListener(this);
            String sectionName = MainFavoritesFragmentAdapter.this.section.getName();
            if(sectionName != null) {
                switch(sectionName) {
                case "A-Z List":
                    // The A-Z list card only shows the name
                    return;
                default:
                    break;
                }
            }
            this.image = (SimpleDraweeView)itemView.findViewById(R.id.image);
            this.info = (TextView)itemView.findViewById(R.id.info);
        }
    }
}
