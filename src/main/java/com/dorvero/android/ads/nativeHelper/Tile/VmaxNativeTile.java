/*
 * Builds the view for one native ad "tile" and tells a NativeViewListener whether it could be
 * shown. setNativeAd branches on the ad's networkName, inflates a layout chosen by name, fills in
 * the title, call-to-action and either a media view or a queued image, then hands the container to
 * the ad's renderAd. Image URLs collect in a shared set through queueImageDownload; when any are
 * queued, an ImageLoader downloads them and its callbacks send success or failure, otherwise the
 * result is sent at once. setNativeViewListener has to be called before setNativeAd, since a null
 * listener means no result is ever delivered.
 */
package com.dorvero.android.ads.nativeHelper.Tile;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.dorvero.android.ads.api.ImageLoader;
import com.dorvero.android.ads.api.NativeAd;
import com.dorvero.android.ads.api.NativeImageDownload;
import com.dorvero.android.ads.api.NativeImageDownloadListener;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.nativeads.NativeViewListener;
import com.dorvero.android.ads.nativeads.VmaxNativeMediaView;
import com.dorvero.android.ads.util.Utility;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Holds the views built for one ad across the helper methods, which read and write the fields
 * below instead of passing them as arguments.
 */
public class VmaxNativeTile {

    Context context;
    private View tileView = null;
    NativeViewListener listener;
    NativeAd adData;
    /**
     * Created lazily by queueImageDownload, so null and empty both mean nothing was queued; each
     * branch then reports success or failure directly instead of starting an ImageLoader.
     */
    private HashSet<NativeImageDownload> imageDownloads;
    /**
     * mainImageView must be assigned from the inflated layout before handleImageSelection or
     * handleVmaxNativeMediaView run, because both load into it or hide it.
     */
    private ImageView mainImageView, iconView;
    /**
     * Sized by getAdWidth and getAdHeight and tagged "Tile"; it is the view passed to
     * onAttachSuccess on every path except the express and carousel ones, which build their own
     * layout.
     */
    RelativeLayout tileContainer;
    private VmaxNativeMediaView mediaView;
    private VmaxAdView adView;

    /**
     * adView must not be null here, because its context becomes the context used for inflation,
     * resource lookups and starting activities.
     */
    public VmaxNativeTile(VmaxAdView adView, NativeAd nativeAd) {

        this.adData = nativeAd;
        context = adView.getContext();
        this.adView = adView;
    }

    /**
     * Produces its result only through the listener, sometimes synchronously, sometimes after
     * image downloads finish, and for express ads after a posted delay. Each network branch
     * follows the same order: inflate, fill the views, add the tile to tileContainer, call
     * renderAd, then report.
     */
    public void setNativeAd() {
        String adtype = null;
        // Unless the ad type is "EXPRESS_AD", both sizes are Utility.convertDpToPixel(300), so the
        // container is square.
        int width = getAdWidth();
        int height = getAdHeight();
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
        tileContainer = new RelativeLayout(context);
        tileContainer.setLayoutParams(layoutParams);
        // Stays null when no call-to-action button is found, and renderAd then receives null as
        // its clickable list.
        ArrayList<View> clickableList = null;
        tileContainer.setTag("Tile");
        // For this network the first usable image decides the layout, checked in the order tile,
        // main, medium, banner; an image counts only when its URL is non-null and non-empty.
        if (adData.networkName == "Vmax") {

            mediaView = (VmaxNativeMediaView) adData.getMediaView();
            Button button = null;
            // With a tile image, a media view wins: the 300x157 layout shows the media view and
            // title. Without one, the 300x300 layout shows only the tile image at 320x200 and has
            // no button.
            if (adData.getTileImage() != null && adData.getTileImage().getUrl() != null && !TextUtils.isEmpty(adData.getTileImage().getUrl())) {
                if (mediaView != null) {
                    tileView = inflateLayout("vmax_tile_native_300x157");
                    mainImageView = (ImageView) findViewByName(tileView, "vmax_iv_main_img_cs");
                    RelativeLayout rl_media_view = (RelativeLayout) findViewByName(tileView, "fb_media_view");
                    TextView title = (TextView) findViewByName(tileView, "vmax_iv_title_cs");
                    button = (Button) findViewByName(tileView, "vmax_iv_cta_cs");
                    title.setText(adData.getTitle());
                    String ctaText = adData.getCtaText();
                    if (ctaText != null && !TextUtils.isEmpty(ctaText)) {
                        button.setText(ctaText);
                    } else {
                        button.setVisibility(View.GONE);
                    }

                    // mediaView is known to be non-null here, so this moves it into the media
                    // container and hides the main image.
                    handleVmaxNativeMediaView(rl_media_view);

                } else {
                    tileView = inflateLayout("vmax_tile_300x300");
                    mainImageView = (ImageView) findViewByName(tileView, "vmax_iv_tile_img_cs");
                    // button stays null on this path, so clickableList further down stays null.
                    queueImageDownload(adData.getTileImage().getUrl(), mainImageView, 320, 200);
                }

            } else if (adData.getMainImage() != null && adData.getMainImage().getUrl() != null && !TextUtils.isEmpty(adData.getMainImage().getUrl())) {
                // If there is no media view, handleVmaxNativeMediaView downloads the main image,
                // and the check above guarantees that it has a URL.
                tileView = inflateLayout("vmax_tile_native_300x157");
                mainImageView = (ImageView) findViewByName(tileView, "vmax_iv_main_img_cs");
                RelativeLayout rl_media_view = (RelativeLayout) findViewByName(tileView, "fb_media_view");
                TextView title = (TextView) findViewByName(tileView, "vmax_iv_title_cs");
                button = (Button) findViewByName(tileView, "vmax_iv_cta_cs");
                title.setText(adData.getTitle());
                String ctaText = adData.getCtaText();
                if (ctaText != null && !TextUtils.isEmpty(ctaText)) {
                    button.setText(ctaText);
                } else {
                    button.setVisibility(View.GONE);
                }

                handleVmaxNativeMediaView(rl_media_view);

            } else if (adData.getMediumImage() != null && adData.getMediumImage().getUrl() != null && !TextUtils.isEmpty(adData.getMediumImage().getUrl())) {

                // In this layout the title and the button take turns: a non-empty CTA such as
                // "Install" shows the button and hides the title, while a null or empty CTA shows
                // the title and hides the button.
                tileView = inflateLayout("vmax_tile_300x250");
                mainImageView = (ImageView) findViewByName(tileView, "vmax_iv_medium_img_cs");
                TextView title = (TextView) findViewByName(tileView, "vmax_iv_title_cs");
                RelativeLayout rl_media_view = (RelativeLayout) findViewByName(tileView, "vmax_media_view");
                button = (Button) findViewByName(tileView, "vmax_iv_cta_cs");
                String ctaText = adData.getCtaText();
                if (ctaText != null && !TextUtils.isEmpty(ctaText)) {
                    button.setText(ctaText);
                    title.setVisibility(View.GONE);
                    button.setVisibility(View.VISIBLE);
                } else {
                    title.setText(adData.getTitle());
                    title.setVisibility(View.VISIBLE);
                    button.setVisibility(View.GONE);
                }

                // A View can have only one parent, so it is detached from any earlier container
                // before it is added here; otherwise addView throws an IllegalStateException.
                mediaView = (VmaxNativeMediaView) adData.getMediaView();
                if (mediaView != null) {
                    if (mediaView.getParent() != null) {
                        ((ViewGroup) mediaView.getParent()).removeView(mediaView);
                    }
                    rl_media_view.removeAllViews();
                    rl_media_view.addView(mediaView);
                    rl_media_view.setVisibility(View.VISIBLE);
                    mainImageView.setVisibility(View.GONE);
                } else {
                    queueImageDownload(adData.getMediumImage().getUrl(), mainImageView, 320, 200);
                    mainImageView.setVisibility(View.VISIBLE);
                }

            } else if (adData.getBannerImage() != null && adData.getBannerImage().getUrl() != null && !TextUtils.isEmpty(adData.getBannerImage().getUrl())) {
                // Uses the same title and button alternation as the medium image branch, but with
                // the banner URL as the fallback image when there is no media view.
                tileView = inflateLayout("vmax_tile_native_300x157");

                mainImageView = (ImageView) findViewByName(tileView, "vmax_iv_main_img_cs");
                TextView title = (TextView) findViewByName(tileView, "vmax_iv_title_cs");
                RelativeLayout rl_media_view = (RelativeLayout) findViewByName(tileView, "vmax_media_view");
                button = (Button) findViewByName(tileView, "vmax_iv_cta_cs");
                String ctaText = adData.getCtaText();
                if (ctaText != null && !TextUtils.isEmpty(ctaText)) {
                    button.setText(ctaText);
                    title.setVisibility(View.GONE);
                    button.setVisibility(View.VISIBLE);
                } else {
                    title.setText(adData.getTitle());
                    title.setVisibility(View.VISIBLE);
                    button.setVisibility(View.GONE);
                }

                mediaView = (VmaxNativeMediaView) adData.getMediaView();
                if (mediaView != null) {
                    if (mediaView.getParent() != null) {
                        ((ViewGroup) mediaView.getParent()).removeView(mediaView);
                    }
                    rl_media_view.removeAllViews();
                    rl_media_view.addView(mediaView);
                    rl_media_view.setVisibility(View.VISIBLE);
                    mainImageView.setVisibility(View.GONE);
                } else {
                    queueImageDownload(adData.getBannerImage().getUrl(), mainImageView, 320, 200);
                    mainImageView.setVisibility(View.VISIBLE);
                }

            } else {
                // Nothing has been added to the tile yet; the render error and the failure are
                // reported only when a listener is set, and the method returns either way.
                if (listener != null) {
                    if (adData != null)
                        NativeAd.reportRenderError(adView);
                    listener.onAttachFailed("Cannot display Tile,Insufficient native elements.");
                }
                return;
            }

            // Only the button is registered as clickable; on the 300x300 tile path it is null and
            // clickableList stays null.
            if (button != null) {
                clickableList = new ArrayList<>();
                clickableList.add(button);
            }
            tileContainer.addView(tileView);

            // A media view means nothing has to load, so success is reported right away. Otherwise
            // the queued images are downloaded first and the listener hears the result from the
            // loader.
            if (mediaView == null) {
                if (imageDownloads != null && imageDownloads.size() != 0) {
                    // The loader's callbacks read the listener field when they run, so a listener
                    // replaced before the download finishes is the one notified.
                    ImageLoader loader = new ImageLoader(imageDownloads);
                    loader.setNativeImageDownloadListener(new NativeImageDownloadListener() {
                        @Override
                        public void onTaskDone() {
                            if (listener != null) {
                                listener.onAttachSuccess(tileContainer);
                            }
                        }

                        @Override
                        public void onTaskError() {
                            if (listener != null) {
                                listener.onAttachFailed("Native ad rendition error");
                            }
                        }
                    });
                    loader.execute();
                } else {
                    if (listener != null) {
                        listener.onAttachFailed("Insufficient elements for Native Ad");
                    }
                }
            } else {
                if (listener != null) {
                    listener.onAttachSuccess(tileContainer);
                }
            }

            // When a media view is shown, onAttachSuccess has already been called before this
            // renderAd, so the listener receives the container before the ad has been rendered
            // into it.
            adData.renderAd(adView, tileContainer, tileContainer, clickableList);

        } else if (adData.networkName == "admob") {
            // The express ad gets its own layout, sized from getAdWidth and getAdHeight and tagged
            // "Express"; renderAd fills it, and success is reported after a fixed delay. When
            // adView is null this path reports nothing.
            if (adData.getAdType() != null && adData.getAdType().equalsIgnoreCase("EXPRESS_AD")) {
                if (adView != null) {
                    ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(width, height);
                    final RelativeLayout layout = new RelativeLayout(context);
                    layout.setLayoutParams(layoutParam);
                    layout.setTag("Express");
                    adData.renderAd(adView, layout, null, null);
                    // new Handler() binds to the calling thread's Looper, so setNativeAd must run
                    // on a thread that has one for this path to work.
                    Handler handler = new Handler();

                    final Runnable r = new Runnable() {
                        public void run() {
                            try {
                                if (listener != null) {
                                    listener.onAttachSuccess(layout);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    };
                    // Posts success 1000 ms later; an exception thrown by the listener inside the
                    // runnable is swallowed.
                    handler.postDelayed(r, 1000);
                }

            } else {
                // Any exception in this block, including a failed cast or a missing view, ends in
                // the catch below, which reports a render error with the exception's message.
                try {
                    if (adData != null && adData.getAdType() != null) {
                        try {
                            adtype = adData.getAdType();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Only "APP_INSTALL_AD" is rendered; every other non-express type reaches the
                    // failure branch below.
                    if (adtype != null && adtype.equals("APP_INSTALL_AD")) {
                        // The root of this layout must be a NativeAppInstallAdView. Otherwise the
                        // cast throws into the outer catch, which reports a render error.
                        NativeAppInstallAdView appInstallAdView = (NativeAppInstallAdView) inflateLayout("vmax_tile_admob_native");
                        mainImageView = (ImageView) findViewByName(appInstallAdView, "vmax_iv_main_img_cs");
                        iconView = (ImageView) findViewByName(appInstallAdView, "vmax_tile_iv_icon");
                        TextView title = (TextView) findViewByName(appInstallAdView, "vmax_iv_title_cs");
                        Button button = (Button) findViewByName(appInstallAdView, "vmax_iv_cta_cs");

                        title.setText(adData.getTitle());
                        String ctaText = adData.getCtaText();
                        if (ctaText != null && !TextUtils.isEmpty(ctaText)) {
                            button.setText(ctaText);
                        } else {
                            button.setVisibility(View.GONE);
                        }
                        // The main image is preferred over the medium one; when neither has a URL
                        // only the icon is queued and the main image view stays empty.
                        if (adData.getMainImage() != null && adData.getMainImage().getUrl() != null && !TextUtils.isEmpty(adData.getMainImage().getUrl())) {
                            queueImageDownload(adData.getMainImage().getUrl(), mainImageView, 320, 200);
                        } else if (adData.getMediumImage() != null && adData.getMediumImage().getUrl() != null && !TextUtils.isEmpty(adData.getMediumImage().getUrl())) {
                            queueImageDownload(adData.getMediumImage().getUrl(), mainImageView, 320, 200);
                        }
                        // The icon is not checked for null, so an ad without an icon throws here
                        // and is reported through the outer catch.
                        queueImageDownload(adData.getIconImage().getUrl(), iconView, 48, 48);
                        // Registering the button as the call-to-action view on the app install ad
                        // view gives the ad view the click for this button.
                        appInstallAdView.setCallToActionView(button);
                        tileView = appInstallAdView;

                        tileContainer.addView(tileView);
                        adData.renderAd(adView, tileContainer, tileView, null);
                        // The icon is always queued just above, so once execution gets this far
                        // the set is non-empty and the loader runs.
                        if (imageDownloads != null && imageDownloads.size() != 0) {
                            ImageLoader loader = new ImageLoader(imageDownloads);
                            loader.setNativeImageDownloadListener(new NativeImageDownloadListener() {
                                @Override
                                public void onTaskDone() {
                                    if (listener != null) {
                                        listener.onAttachSuccess(tileContainer);
                                    }
                                }

                                @Override
                                public void onTaskError() {
                                    if (listener != null) {
                                        listener.onAttachFailed("Native ad rendition error");
                                    }
                                }
                            });
                            loader.execute();
                        } else {
                            if (listener != null) {
                                listener.onAttachFailed("Insufficient elements for Native Ad");
                            }
                        }

                    } else {
                        if (listener != null) {
                            if (adData != null)
                                NativeAd.reportRenderError(adView);
                            listener.onAttachFailed("Cannot display Tile,Insufficient native elements.");
                        }
                    }

                } catch (Exception e) {
                    // getMessage may be null, and it is passed to onAttachFailed unchanged.
                    e.printStackTrace();
                    if (listener != null) {
                        NativeAd.reportRenderError(adView);
                        listener.onAttachFailed(e.getMessage());
                    }
                }
            }

        } else if (adData.networkName == "facebook") {
            // This branch always uses the 300x157 layout; it prefers the media view from the ad
            // and falls back to handleImageSelection.
            tileView = inflateLayout("vmax_tile_native_300x157");
            mainImageView = (ImageView) findViewByName(tileView, "vmax_iv_main_img_cs");
            ImageView adChoiceImageView = (ImageView) findViewByName(tileView, "vmax_adchoice");
            // Tapping the AdChoices icon opens the ad's AdChoices URL through an ACTION_VIEW
            // intent started from the tile's context.
            adChoiceImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Uri uri = Uri.parse(adData.getAdChoiceUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                }
            });
            TextView title = (TextView) findViewByName(tileView, "vmax_iv_title_cs");
            Button button = (Button) findViewByName(tileView, "vmax_iv_cta_cs");
            RelativeLayout rl_media_view = (RelativeLayout) findViewByName(tileView, "fb_media_view");
            title.setText(adData.getTitle());
            String ctaText = adData.getCtaText();
            if (ctaText != null && !TextUtils.isEmpty(ctaText)) {
                button.setText(ctaText);
            } else {
                button.setVisibility(View.GONE);
            }
            // The media view class is loaded by name through reflection; if loading it or calling
            // its constructor fails, fbmediaView is set to null and the image fallback is used.
            Object fbMediaViewInstance = null;
            Class mediaViewClass = null;
            Object fbmediaView;
            try {
                mediaViewClass = Class.forName("com.facebook.ads.MediaView");
                fbMediaViewInstance = mediaViewClass.getConstructor(Context.class).newInstance(context);
                fbmediaView = adData.getMediaView();

            } catch (Exception e) {
                fbmediaView = null;
            }
            // The object from getMediaView is cast to View and then to RelativeLayout, so it must
            // be both for this branch to work.
            if (fbmediaView != null) {
                View mediaView = (View) fbmediaView;
                if (mediaView.getParent() != null) {
                    ((ViewGroup) mediaView.getParent()).removeView(mediaView);
                }
                rl_media_view.removeAllViews();
                rl_media_view.addView((RelativeLayout) fbmediaView);
                // The setAutoplay(boolean) lookup uses the class loaded above; if it fails, the
                // error is only logged and the media view is still shown.
                Class[] paramTypes = {boolean.class};
                try {
                    // autoplay is switched on the media view that is shown
                    Method setAutoPlay = mediaViewClass.getDeclaredMethod("setAutoplay", paramTypes);
                    setAutoPlay.invoke(fbmediaView, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                rl_media_view.setVisibility(View.VISIBLE);
                mainImageView.setVisibility(View.GONE);

            } else {
                // Without a media view, handleImageSelection picks main, then medium, then banner
                // image, or reports failure when none has a URL, and the tile goes no further.
                rl_media_view.setVisibility(View.GONE);
                mainImageView.setVisibility(View.VISIBLE);
                if (!handleImageSelection()) {
                    return;
                }
            }

            // The AdChoices icon is queued at 15x15 and shown only when its URL is non-empty, so
            // it can be the only download on the media view path.
            if (adChoiceImageView != null && adData.getAdChoiceIconImage() != null && adData.getAdChoiceIconImage().getUrl() != null && !TextUtils.isEmpty(adData.getAdChoiceIconImage().getUrl())) {
                queueImageDownload(adData.getAdChoiceIconImage().getUrl(), adChoiceImageView, 15, 15);
                adChoiceImageView.setVisibility(View.VISIBLE);
            }
            if (button != null) {
                clickableList = new ArrayList<>();
                clickableList.add(button);
            }

            tileContainer.addView(tileView);
            // Here the button is passed as renderAd's view argument, whereas the other networks'
            // branches pass the container or the inflated tile.
            adData.renderAd(adView, tileContainer, button, clickableList);
            // Example: a media view with an AdChoices icon waits for the icon download; a media
            // view with no icon reports success at once; no media view always has an image queued
            // by handleImageSelection.
            if (imageDownloads != null && imageDownloads.size() != 0) {
                ImageLoader loader = new ImageLoader(imageDownloads);
                loader.setNativeImageDownloadListener(new NativeImageDownloadListener() {
                    @Override
                    public void onTaskDone() {
                        if (listener != null) {
                            listener.onAttachSuccess(tileContainer);
                        }
                    }

                    @Override
                    public void onTaskError() {
                        if (listener != null) {
                            listener.onAttachFailed("Native ad rendition error");
                        }
                    }
                });
                loader.execute();
            } else if (fbmediaView != null) {
                // With the media view and no AdChoices icon there is nothing to download.
                if (listener != null) {
                    listener.onAttachSuccess(tileContainer);
                }
            } else {
                if (listener != null) {
                    listener.onAttachFailed("Insufficient elements for Native Ad");
                }
            }

        } else if (adData.networkName == "inmobi") {
            // The carousel is laid out at WRAP_CONTENT and never added to tileContainer. This path
            // queues no downloads itself: the ad renders its own images, so with nothing queued
            // success is reported at once.
            if (adData.getAdType() != null && adData.getAdType().equalsIgnoreCase("Inmobi Carousel")) {
                // The carousel layout is sized WRAP_CONTENT and given to the listener instead of
                // tileContainer.
                ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final RelativeLayout layout = new RelativeLayout(context);
                layout.setLayoutParams(layoutParam);
                adData.renderAd(adView, layout, layout, null);
                if (imageDownloads != null && imageDownloads.size() != 0) {
                    ImageLoader loader = new ImageLoader(imageDownloads);
                    loader.setNativeImageDownloadListener(new NativeImageDownloadListener() {
                        @Override
                        public void onTaskDone() {
                            if (listener != null) {
                                listener.onAttachSuccess(layout);
                            }
                        }

                        @Override
                        public void onTaskError() {
                            if (listener != null) {
                                listener.onAttachFailed("Native ad rendition error");
                            }
                        }
                    });
                    loader.execute();
                } else {
                    if (listener != null) {
                        listener.onAttachSuccess(layout);
                    }
                }
            } else {
                // Same 300x157 layout and title and CTA handling as the other branches, but there
                // is no media view; an image from handleImageSelection is required.
                tileView = inflateLayout("vmax_tile_native_300x157");
                mainImageView = (ImageView) findViewByName(tileView, "vmax_iv_main_img_cs");
                mainImageView.setVisibility(View.VISIBLE);
                TextView title = (TextView) findViewByName(tileView, "vmax_iv_title_cs");
                Button button = (Button) findViewByName(tileView, "vmax_iv_cta_cs");

                title.setText(adData.getTitle());
                String ctaText = adData.getCtaText();
                if (ctaText != null && !TextUtils.isEmpty(ctaText)) {
                    button.setText(ctaText);
                } else {
                    button.setVisibility(View.GONE);
                }
                // handleImageSelection has already reported the failure when it returns false, so
                // the method only returns here.
                if (!handleImageSelection()) {
                    return;
                }

                if (button != null) {
                    clickableList = new ArrayList<>();
                    clickableList.add(button);
                }
                tileContainer.addView(tileView);

                // The container itself is passed as renderAd's view argument, with only the button
                // in the clickable list.
                adData.renderAd(adView, tileContainer, tileContainer, clickableList);
                if (imageDownloads != null && imageDownloads.size() != 0) {
                    ImageLoader loader = new ImageLoader(imageDownloads);
                    loader.setNativeImageDownloadListener(new NativeImageDownloadListener() {
                        @Override
                        public void onTaskDone() {
                            if (listener != null) {
                                listener.onAttachSuccess(tileContainer);
                            }
                        }

                        @Override
                        public void onTaskError() {
                            if (listener != null) {
                                listener.onAttachFailed("Native ad rendition error");
                            }
                        }
                    });
                    loader.execute();
                } else {
                    if (listener != null) {
                        listener.onAttachFailed("Insufficient elements for Native Ad");
                    }
                }
            }
        } else {
            // A network name that matches none of the branches is reported as a render error and a
            // failure, as long as a listener is set.
            if (listener != null) {
                if (adData != null)
                    NativeAd.reportRenderError(adView);
                listener.onAttachFailed("Cannot display Tile,Insufficient native elements.");
            }
        }
    }

    /**
     * Only "EXPRESS_AD" ads change the default of 300 dp: nativeAdWidth 1 selects the display
     * width in pixels, and any other value is converted from dp. When adView is null the default
     * is kept.
     */
    private int getAdWidth() {
        int width = Utility.convertDpToPixel(300);
        if (adData.getAdType() != null) {
            if (adData.getAdType().equals("EXPRESS_AD")) {
                if (adView != null && adView.nativeAdWidth == 1) {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    Activity activity = null;
                    // Finding the display needs an Activity, so the context must be an Activity or
                    // a MutableContextWrapper whose base is one; anything else fails the cast.
                    if (context instanceof MutableContextWrapper) {
                        activity = (Activity) ((MutableContextWrapper)
                                context).getBaseContext();
                    } else {
                        activity = (Activity) context;
                    }

                    activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    width = displayMetrics.widthPixels;
                } else if (adView != null) {
                    width = Utility.convertDpToPixel(adView.nativeAdWidth);
                }
            }
        }
        return width;
    }

    /**
     * Mirrors getAdWidth: for "EXPRESS_AD", nativeAdHeight 2 gives
     * ViewGroup.LayoutParams.WRAP_CONTENT and any other value is converted from dp; otherwise the
     * result is 300 dp.
     */
    private int getAdHeight() {
        int height = Utility.convertDpToPixel(300);

        if (adData.getAdType() != null) {
            if (adData.getAdType().equals("EXPRESS_AD")) {
                if (adView != null && adView.nativeAdHeight == 2) {
                    height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else if (adView != null) {
                    height = Utility.convertDpToPixel(adView.nativeAdHeight);
                }
            }
        }
        return height;
    }

    /**
     * Only called from the branches for networkName "Vmax". When there is no media view it
     * downloads the main image and does not check that image itself, so callers must reach it only
     * when the main image URL is known to exist.
     */
    private void handleVmaxNativeMediaView(RelativeLayout rl_media_view) {
        if (mediaView != null) {

            if (mediaView.getParent() != null) {
                ((ViewGroup) mediaView.getParent()).removeView(mediaView);
            }
            rl_media_view.removeAllViews();
            rl_media_view.addView(mediaView);
            rl_media_view.setVisibility(View.VISIBLE);
            mainImageView.setVisibility(View.GONE);

        } else {
            queueImageDownload(adData.getMainImage().getUrl(), mainImageView, 320, 200);
            mainImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Queues the first available image URL in the order main, medium, banner. When none exists it
     * reports a render error and returns false.
     */
    public boolean handleImageSelection() {
        if (adData.getMainImage() != null && adData.getMainImage().getUrl() != null && !TextUtils.isEmpty(adData.getMainImage().getUrl())){
            queueImageDownload(adData.getMainImage().getUrl(), mainImageView, 320, 200);
        }
        else if (adData.getMediumImage() != null && adData.getMediumImage().getUrl() != null && !TextUtils.isEmpty(adData.getMediumImage().getUrl())){
            queueImageDownload(adData.getMediumImage().getUrl(), mainImageView, 320, 200);
        }
        else if (adData.getBannerImage() != null && adData.getBannerImage().getUrl() != null && !TextUtils.isEmpty(adData.getBannerImage().getUrl())){
            queueImageDownload(adData.getBannerImage().getUrl(), mainImageView, 320, 200);
        } else {
            if (listener != null) {
                if (adData != null)
                    NativeAd.reportRenderError(adView);
                listener.onAttachFailed("Cannot display Tile,Insufficient native elements.");
            }
            return false;
        }
        return true;
    }


    /**
     * getIdentifier returns 0 when the app package has no id with this name, so a renamed layout
     * id shows up as a null view at the cast sites.
     */
    private View findViewByName(View v, String id) {
        int resId = context.getResources().getIdentifier(id, "id", context.getPackageName());
        return v.findViewById(resId);
    }

    /**
     * Inflating with a null root and attachToRoot false returns the layout's own root view, which
     * callers cast to the type they expect.
     */
    private View inflateLayout(String layoutName) {
        LayoutInflater inflater = LayoutInflater.from(context);
        int layoutID = getLayoutResourceID(layoutName);
        return inflater.inflate(layoutID, null, false);
    }

    private int getLayoutResourceID(String layoutName) {
        return context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
    }

    /**
     * Each call adds one request for the target view at the given pixel size; the set is only read
     * when setNativeAd builds an ImageLoader.
     */
    private void queueImageDownload(String url, ImageView target, int width, int height) {
        if (imageDownloads == null)
            imageDownloads = new HashSet<NativeImageDownload>();
        imageDownloads.add(new NativeImageDownload(url, target, width, height));
    }

    /**
     * Must be set before setNativeAd; callbacks that are still pending read this field when they
     * fire, so they see a later change.
     */
    public void setNativeViewListener(NativeViewListener listener) {
        this.listener = listener;
    }

}
