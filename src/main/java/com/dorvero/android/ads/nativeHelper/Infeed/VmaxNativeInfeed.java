/*
 * Builds an on-screen view for one native ad and reports through a NativeViewListener whether the
 * view is ready. The constructor keeps the ad, its network name and the host view's context, and
 * setNativeAd does all the work. For app-install, content and express ads the ad renders itself
 * into a new RelativeLayout and success is reported a second later. Carousel ads always fail after
 * the same delay. Every other type inflates a layout, fills in title, description, rating and
 * call-to-action, and queues image downloads; the ImageLoader result then decides between success
 * and failure.
 */
package com.dorvero.android.ads.nativeHelper.Infeed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvero.android.ads.api.ImageLoader;
import com.dorvero.android.ads.api.NativeAd;
import com.dorvero.android.ads.api.NativeImageDownload;
import com.dorvero.android.ads.api.NativeImageDownloadListener;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.nativeads.NativeViewListener;
import com.dorvero.android.ads.util.Utility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/*
 * VmaxNativeInfeed class  is used to show sdk fill manager's native and inmobi carousel native ads
 * in a placeholder.(size dependent)
 *
 * */
public class VmaxNativeInfeed {

    /**
     * Set of pending image loads, created by queueImageDownload; if it is still null or empty
     * after the layout is filled, setNativeAd reports failure instead of starting the loader.
     */
    private HashSet<NativeImageDownload> imageDownloads;
    private ImageView iconImage;
    private Button ctaButton;
    private ImageView adChoiceImage;
    RelativeLayout adLayout;
    private RelativeLayout containerLayout;
    /**
     * The empty defaults are replaced by the ad's getters in the inflated-layout path before they
     * are shown.
     */
    private String adTitle="";
    private String ctaText="";
    private String adDescription="";
    /**
     * Left null when the ad has no rating, which makes setNativeAd hide the rating bar.
     */
    private String rating = null;
    private RatingBar ratingBar;
    VmaxAdView adView;
    Context context;
    /**
     * Separate from the local of the same name in setNativeAd; it holds the wrap-content params
     * used when the inflated container is added to adLayout.
     */
    private ViewGroup.LayoutParams layoutParams;
    /**
     * Reset at the start of each render; true means the banner image replaced the icon and text
     * row, so the banner becomes the clickable view instead of the CTA button.
     */
    private boolean isBannerUsed = false;
    ImageView bannerImage;
    LinearLayout elementContainer;
    TextView titleView;
    NativeViewListener listener;
    private String adNetwork;
    NativeAd nativeAd;

    /*
    * Vmax Infeed Native Ad creation
    *
    */

    public VmaxNativeInfeed(VmaxAdView adView, NativeAd _nativeAd) {
        // adView and _nativeAd are dereferenced here, so both must be non-null even though
        // setNativeAd later checks adView for null.
        nativeAd = _nativeAd;
        context = adView.getContext();
        adNetwork = _nativeAd.networkName;
        this.adView = adView;
    }

  /* Rendering the NFC Ads into custom Ui
     * Showing custom Nfc Ui into given Placeholder */

    public void setNativeAd() {
        try {
            ViewGroup.LayoutParams layoutParams;
            int vmaxAdViewWidth, vmaxAdViewHeight;

            // Only express ads use the host view's requested size; every other type gets a fixed
            // 320x80 dp box.
            if (nativeAd.getAdType() != null && nativeAd.getAdType().equals("EXPRESS_AD")) {
                // A width of 1 means full display width; the context is unwrapped from
                // MutableContextWrapper and cast to Activity, so a non-Activity base context
                // throws and is reported by the outermost catch.
                if (adView != null && adView.nativeAdWidth == 1) {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    Context contextTemp = context;
                    if (contextTemp instanceof MutableContextWrapper)
                        contextTemp = ((MutableContextWrapper) context).getBaseContext();
                    ((Activity) contextTemp).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    vmaxAdViewWidth = displayMetrics.widthPixels;
                } else {
                    // For example, nativeAdWidth 300 becomes convertDpToPixel(300); without adView
                    // the 320 here and the 80 below are used directly as pixel counts.
                    vmaxAdViewWidth = adView != null ? Utility.convertDpToPixel(adView.nativeAdWidth) : 320;
                }

                // A height of 2 means wrap the content rather than a dp value.
                if (adView != null && adView.nativeAdHeight == 2) {
                    vmaxAdViewHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    vmaxAdViewHeight = adView != null ? Utility.convertDpToPixel(adView.nativeAdHeight) : 80;
                }
                layoutParams = new ViewGroup.LayoutParams(vmaxAdViewWidth, vmaxAdViewHeight);
            } else {
                layoutParams = new ViewGroup.LayoutParams(Utility.convertDpToPixel(320), Utility.convertDpToPixel(80));
            }
            final RelativeLayout adlayout = new RelativeLayout(context);
            adlayout.setLayoutParams(layoutParams);

            try {
                String adType = null;
                // Cleared here so that a banner chosen during an earlier render on this instance
                // does not change which view becomes clickable.
                isBannerUsed = false;
                adLayout = adlayout;

                if (adLayout.getChildCount() > 0) {
                    adLayout.removeAllViews();
                }

                if (nativeAd != null && nativeAd.getAdType() != null) {
                    adType = nativeAd.getAdType();
                }


                // The ad draws itself into adLayout, which is passed in two argument positions;
                // success is reported after one second unless renderAd throws first.
                if (adType != null && (adType.equals("APP_INSTALL_AD") || adType.equals("CONTENT_AD"))) {
                    adLayout.setTag("Infeed");

                    nativeAd.renderAd(adView, adLayout, adLayout, null);


                    // new Handler() binds to the calling thread's Looper, so setNativeAd must run
                    // on a thread that has one; otherwise the constructor throws and the catch
                    // below reports failure.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (listener != null) {
                                    listener.onAttachSuccess(adLayout);
                                }
                            } catch (Exception e) {

                            }
                        }
                    }, 1000);

                } else if (adType != null && adType.equals("EXPRESS_AD")) { // Express Ads with unified callback
                    // With no adView, this branch renders nothing and the listener never hears
                    // back.
                    if (adView != null) {
                        adLayout.setTag("Express");
                        nativeAd.renderAd(adView, adLayout, null, null);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (listener != null) {
                                        listener.onAttachSuccess(adLayout);
                                    }
                                } catch (Exception e) {

                                }
                            }
                        }, 1000);
                    }

                } else if (adType != null && adType.equals("Inmobi Carousel")) { // Inmobi Carousel Ads with unified callback
                    // Carousel ads are never rendered here: after one second a render error is
                    // reported for adView and the listener gets onAttachFailed.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (nativeAd != null) {
                                    NativeAd.reportRenderError(adView);
                                }

                                if (listener != null) {
                                    listener.onAttachFailed("Cannot Render Inmobi carousel Ads in Vmax Infeed Container(320x80)");
                                }

                            } catch (Exception e) {

                            }
                        }
                    }, 1000);
                } else {

                    // Every other type gets the SDK's own layout built from the ad's fields.
                    this.layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    adTitle = nativeAd.getTitle();

                    ctaText = nativeAd.getCtaText();

                    if (nativeAd.getRating() != null) {
                        rating = nativeAd.getRating();
                    }
                    adDescription = nativeAd.getDescription();
                    // The layout and the view ids below are looked up by name at run time, so a
                    // missing resource leads to a failed inflate or a null view, and the resulting
                    // exception is reported by the catch at the end of this block.
                    RelativeLayout newsfeedNativeContainer = (RelativeLayout) inflater.inflate(context.getResources().getIdentifier("vmax_in_feed", "layout", context.getPackageName()), null, false);
                    try {
                        containerLayout = newsfeedNativeContainer;
                        TextView descView = (TextView) newsfeedNativeContainer.findViewById(context.getResources().getIdentifier("vmax_tv_desc", "id", context.getPackageName()));
                        titleView = (TextView) newsfeedNativeContainer.findViewById(context.getResources().getIdentifier("vmax_tv_title", "id", context.getPackageName()));
                        iconImage = (ImageView) newsfeedNativeContainer.findViewById(context.getResources().getIdentifier("vmax_iv_icon", "id", context.getPackageName()));
                        adChoiceImage = (ImageView) newsfeedNativeContainer.findViewById(context.getResources().getIdentifier("vmax_adchoice", "id", context.getPackageName()));
                        ratingBar = (RatingBar) newsfeedNativeContainer.findViewById(context.getResources().getIdentifier("vmax_rating_bar", "id", context.getPackageName()));
                        bannerImage = (ImageView) newsfeedNativeContainer.findViewById(context.getResources().getIdentifier("recoverBannerImage", "id", context.getPackageName()));
                        elementContainer = (LinearLayout) newsfeedNativeContainer.findViewById(context.getResources().getIdentifier("infeedElementContainer", "id", context.getPackageName()));

                        // A rating such as "4.5" fills four and a half stars; a non-numeric string
                        // throws NumberFormatException, which is reported as a render failure.
                        if (rating != null && !rating.equals("")) {
                            ratingBar.setRating(Float.parseFloat(rating));
                            ratingBar.setVisibility(View.VISIBLE);
                        } else {
                            ratingBar.setVisibility(View.GONE);
                        }
                        // Runs at click time, outside the surrounding try, and opens the ad-choice
                        // URL in whatever app handles ACTION_VIEW.
                        adChoiceImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Uri uri = Uri.parse(nativeAd.getAdChoiceUrl());
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                context.startActivity(intent);
                            }
                        });
                        ctaButton = (Button) newsfeedNativeContainer.findViewById(context.getResources().getIdentifier("vmax_cta", "id", context.getPackageName()));


                        titleView.setText(adTitle);
                        descView.setText(adDescription);

                        // A null or empty CTA text hides the button instead of showing it blank.
                        if (ctaText != null && !TextUtils.isEmpty(ctaText)) {
                            ctaButton.setText(ctaText);
                        } else {
                            ctaButton.setVisibility(View.GONE);
                        }

                        // The icon is queued at 48x48; this is one of the three images that can
                        // keep imageDownloads non-empty.
                        if (nativeAd.getIconImage() != null && nativeAd.getIconImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getIconImage().getUrl())) {
                            queueImageDownload(nativeAd.getIconImage().getUrl(), iconImage, 48, 48);
                        }

                        // adNetwork comes from the ad's networkName and is compared without a null
                        // check, so a null name throws and is reported as failure.
                        if (adNetwork.equals("facebook")) {
                            if (nativeAd.getAdChoiceIconImage() != null && nativeAd.getAdChoiceIconImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getAdChoiceIconImage().getUrl())) {
                                queueImageDownload(nativeAd.getAdChoiceIconImage().getUrl(), adChoiceImage, 15, 15);
                                adChoiceImage.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // For other networks the title is resized to 223x24 dp; posting the
                            // change to titleView's message queue applies it after the current
                            // work, once the view is in the hierarchy.
                            titleView.post(new Runnable() {
                                public void run() {
                                    LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(Utility.convertDpToPixel(223), Utility.convertDpToPixel(24));
                                    titleView.setLayoutParams(parms);
                                }
                            });

                        }
                        // fall back to the banner image when there is no icon image
                        if ((nativeAd.getIconImage() == null || nativeAd.getIconImage().getUrl() == null || TextUtils.isEmpty(nativeAd.getIconImage().getUrl()))
                                && nativeAd.getBannerImage() != null && nativeAd.getBannerImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getBannerImage().getUrl())) {
                            // When there is no icon, a 320x80 banner takes the place of the icon,
                            // title and CTA row.
                            if (bannerImage != null && elementContainer != null) {
                                bannerImage.setVisibility(View.VISIBLE);
                                elementContainer.setVisibility(View.GONE);
                                queueImageDownload(nativeAd.getBannerImage().getUrl(), bannerImage, 320, 80);
                                isBannerUsed = true;
                            }
                        }
                        // The container is attached to adLayout before renderAd is called on it
                        // below.
                        adLayout.addView(newsfeedNativeContainer, this.layoutParams);
                        try {
                            List<View> clickViews = new ArrayList<View>();
                            // The CTA button is clickable when no banner is shown, and the banner
                            // is clickable when it is.
                            if (ctaButton != null && !isBannerUsed) {
                                clickViews.add(ctaButton); // the cta button is clickable when no banner is shown
                            }
                            if (isBannerUsed && bannerImage != null) {
                                clickViews.add(bannerImage); // the banner plays the role of cta when it is shown
                            }

                            // Errors from renderAd are only logged, so image loading and the
                            // success callback still proceed.
                            if (nativeAd != null) {
                                nativeAd.renderAd(adView, containerLayout, containerLayout, clickViews);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // For example, a non-Facebook ad with neither an icon nor a banner URL
                        // queues nothing and fails here before any image loads.
                        if (imageDownloads == null || imageDownloads.size() == 0) {
                            if (listener != null) {
                                listener.onAttachFailed("Insufficient element for Native Ad");
                            }
                            return;
                        }

                        // Success is reported only after the queued images finish loading; a load
                        // error turns the whole render into a failure.
                        ImageLoader imageLoader = new ImageLoader(imageDownloads);
                        imageLoader.setNativeImageDownloadListener(new NativeImageDownloadListener() {
                            @Override
                            public void onTaskDone() {
                                if (listener != null) {
                                    listener.onAttachSuccess(adLayout);
                                }
                            }

                            @Override
                            public void onTaskError() {
                                if (listener != null) {
                                    listener.onAttachFailed("Native ad rendition error");
                                }
                            }
                        });
                        imageLoader.execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (nativeAd != null) {
                            NativeAd.reportRenderError(adView);
                        }


                        if (listener != null) {
                            listener.onAttachFailed(e.getMessage());
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                if (nativeAd != null) {
                    NativeAd.reportRenderError(adView);
                }

                if (listener != null) {
                    listener.onAttachFailed(e.getMessage());
                }
            }
        } catch (Exception e) {
            // Catches errors from sizing, such as the Activity cast for full-width express ads.
            e.printStackTrace();
            if (nativeAd != null) {
                NativeAd.reportRenderError(adView);
            }

            if (listener != null) {
                listener.onAttachFailed(e.getMessage());
            }

        }
    }

    /**
     * Records one image to fetch into a view at the given size; nothing is loaded until
     * setNativeAd passes the set to ImageLoader.
     */
    private void queueImageDownload(String imageUrl, ImageView container,
                                    int width, int height) {
        if (imageDownloads == null) {
            imageDownloads = new HashSet<NativeImageDownload>();
        }
        imageDownloads.add(new NativeImageDownload(imageUrl, container, width, height));
    }

    /**
     * The listener is read each time a callback fires, so the immediate failure paths in
     * setNativeAd only reach a listener that was set before the call.
     */
    public void setNativeViewListener(NativeViewListener viewListener) {
        this.listener = viewListener;
    }
}
