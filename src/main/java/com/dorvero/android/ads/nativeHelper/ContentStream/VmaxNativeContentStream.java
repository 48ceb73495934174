/*
 * Builds a view for one NativeAd inside a new RelativeLayout and reports the outcome to a
 * NativeViewListener. The constructor records the ad, its host view and context, and probes by
 * reflection for an optional third-party media view class. setNativeAd picks a root size, then
 * branches on the ad type: three types let the ad render itself into the root, and every other
 * type inflates a content-stream layout, fills its text, media and image views, and queues image
 * downloads through queueImageDownload. Callbacks read the listener field only when they fire, so
 * setNativeViewListener should come before setNativeAd; with a null listener results are dropped.
 * Success is reported at once, after a one-second delay, or when all queued downloads finish,
 * depending on the branch.
 */
package com.dorvero.android.ads.nativeHelper.ContentStream;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvero.android.ads.api.ImageLoader;
import com.dorvero.android.ads.api.NativeAd;
import com.dorvero.android.ads.api.NativeImageDownload;
import com.dorvero.android.ads.api.NativeImageDownloadListener;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.nativeads.NativeViewListener;
import com.dorvero.android.ads.nativeads.VmaxNativeMediaView;
import com.dorvero.android.ads.util.Utility;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Holds the state for rendering one ad. setNativeAd builds a new rootLayout on each call but never
 * clears imageDownloads, so downloads queued by an earlier call stay in the set.
 */
public class VmaxNativeContentStream {

    /**
     * These defaults are replaced only in the inflated-layout branch, with values from the ad that
     * may be null.
     */
    private String title = "";
    private String ctaText = "";
    private String description = "";
    TextView titleView;
    private ImageView iconView, largeImageView, adChoiceView;
    private Button ctaButton;
    /**
     * Copied once from the ad's network name; setNativeAd compares it with "Vmax" and "facebook"
     * to choose the media path and the ad-choice handling.
     */
    private String adSource;
    private RelativeLayout mediaContainer, contentView;
    RelativeLayout rootLayout;

    /**
     * mediaViewClass is non-null only after a successful reflective probe, and is used later to
     * look up setAutoplay; mediaView holds the ad's own media view object once it has been
     * fetched.
     */
    private Class mediaViewClass = null;
    private Object mediaViewInstance = null;
    private Object mediaView = null;
    /**
     * Set only when the source is "Vmax" and the ad returns a media view.
     */
    private VmaxNativeMediaView vmaxMediaView = null;
    private boolean hasMediaView;
    /**
     * Wrap-content params used when the inflated contentView is added to rootLayout.
     */
    private ViewGroup.LayoutParams layoutParams;
    /**
     * Created lazily by queueImageDownload, so null means nothing has been queued yet.
     */
    private HashSet<NativeImageDownload> imageDownloads;

    NativeViewListener listener;
    NativeAd nativeAd;
    Context context;
    private VmaxAdView adView;

    /**
     * Reads the context from adView and the network name from nativeAd, so both arguments must be
     * non-null.
     */
    public VmaxNativeContentStream(VmaxAdView adView, NativeAd nativeAd) {
        this.nativeAd = nativeAd;
        context = adView.getContext();
        adSource = nativeAd.networkName;
        this.adView = adView;

        // The Facebook MediaView is optional; detect it by reflection
        try {
            mediaViewClass = Class.forName("com.facebook.ads.MediaView");
            Constructor<?> ctor = mediaViewClass.getConstructor(Context.class);
            mediaViewInstance = ctor.newInstance(context);
            hasMediaView = true;
        } catch (Exception e) {
            // Any reflective failure, whether a missing class, a missing constructor or a throwing
            // constructor, resets all three fields. hasMediaView then stays false, and the
            // third-party media path is never taken.
            hasMediaView = false;
            mediaViewClass = null;
            mediaViewInstance = null;
        }
    }

    /**
     * Builds rootLayout for the current ad and reports the result through the listener. Each
     * failure is caught at one of three nesting levels, and each catch reports a render error and
     * sends the exception message to onAttachFailed.
     */
    public void setNativeAd() {
        try {
            ViewGroup.LayoutParams params = null;
            // Only express ads take their size from the host view. Every other type starts at
            // 300x250 dp, and the carousel type later resets its root to wrap content.
            if (nativeAd.getAdType() != null && nativeAd.getAdType().equals("EXPRESS_AD")) {
                int width;
                int height;
                // A nativeAdWidth of 1 means full screen width. The context, or the base of a
                // MutableContextWrapper, is cast to Activity to read display metrics; a failed
                // cast is caught by the outermost catch.
                if (adView != null && adView.nativeAdWidth == 1) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    if (context instanceof MutableContextWrapper) {
                        ((Activity) (((MutableContextWrapper) context).getBaseContext())).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        width = metrics.widthPixels;
                    } else {
                        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        width = metrics.widthPixels;
                    }
                } else if (adView != null) {
                    // Any other width is taken as dp; for example, a nativeAdWidth of 320 becomes
                    // convertDpToPixel(320) pixels.
                    width = Utility.convertDpToPixel(adView.nativeAdWidth);
                } else
                    width = 300;

                // A nativeAdHeight of 2 means wrap content; any other value is converted from dp
                // like the width.
                if (adView != null && adView.nativeAdHeight == 2) {
                    height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else if (adView != null) {
                    height = Utility.convertDpToPixel(adView.nativeAdHeight);
                } else
                    height = 250;
                params = new ViewGroup.LayoutParams(width, height);

            } else {
                params = new ViewGroup.LayoutParams(Utility.convertDpToPixel(300), Utility.convertDpToPixel(250));
            }

            rootLayout = new RelativeLayout(context);
            rootLayout.setLayoutParams(params);
            try {
                if (rootLayout.getChildCount() > 0) {
                    rootLayout.removeAllViews();
                }
                String adType = null;
                if (nativeAd != null && nativeAd.getAdType() != null) {
                    adType = nativeAd.getAdType();
                }

                // The carousel type renders straight into the root, which serves as both container
                // arguments.
                if (adType != null && adType.equals("Inmobi Carousel")) {
                    rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    nativeAd.renderAd(adView, rootLayout, rootLayout, null);
                    // Success waits for every queued image download. If none are queued, the ad
                    // has rendered its own images and attach succeeds at once.
                    if (imageDownloads != null && imageDownloads.size() != 0) {
                        ImageLoader task = new ImageLoader(imageDownloads);
                        task.setNativeImageDownloadListener(new NativeImageDownloadListener() {
                            @Override
                            public final void onTaskDone() {
                                if (listener != null) {
                                    listener.onAttachSuccess(rootLayout);
                                }
                            }

                            @Override
                            public final void onTaskError() {
                                if (listener != null) {
                                    listener.onAttachFailed("Native ad rendition error");
                                }
                            }
                        });
                        task.execute();
                    } else {
                        if (listener != null) {
                            listener.onAttachSuccess(rootLayout);
                        }
                    }
                } else if (adType != null && (adType.equals("APP_INSTALL_AD") || adType.equals("CONTENT_AD"))) {
                    rootLayout.setTag("ContentStream");
                    nativeAd.renderAd(adView, rootLayout, rootLayout, null);
                    // Success is reported after a fixed 1000 ms whatever renderAd did. new
                    // Handler() binds to the calling thread's Looper, so setNativeAd must run on a
                    // thread that has one.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                if (listener != null) {
                                    listener.onAttachSuccess(rootLayout);
                                }
                            } catch (Exception e) {

                            }
                        }
                    }, 1000);


                } else if (adType != null && adType.equals("EXPRESS_AD")) {
                    // An express ad with no host view renders nothing, and no callback fires.
                    if (adView != null) {
                        rootLayout.setTag("Express");
                        // This is the only renderAd call that passes null as the third argument.
                        nativeAd.renderAd(adView, rootLayout, null, null);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                try {
                                    if (listener != null) {
                                        listener.onAttachSuccess(rootLayout);
                                    }
                                } catch (Exception e) {

                                }
                            }
                        }, 1000);
                    }

                } else {

                    // Every ad type not handled above falls through to building the view from the
                    // bundled content-stream layout.
                    layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    title = nativeAd.getTitle();
                    ctaText = nativeAd.getCtaText();
                    description = nativeAd.getDescription();
                    // The second description is used whenever the first is null or empty.
                    if (description == null || description != null && description.equals("")) {
                        description = nativeAd.getDescription2();
                    }

                    try {
                        // The ad's media view is asked for only when the reflective probe
                        // succeeded; an exception here just leaves mediaView null.
                        mediaView = hasMediaView ? nativeAd.getMediaView() : null;
                    } catch (Exception e) {
                        mediaView = null;
                    }

                    // For Vmax sources the media view is cast to VmaxNativeMediaView. This sits
                    // outside the inner try, so a failed cast reaches the middle catch.
                    if (adSource != null && adSource.equals("Vmax") && nativeAd.getMediaView() != null) {
                        vmaxMediaView = (VmaxNativeMediaView) nativeAd.getMediaView();
                    }

                    // The layout and view ids are looked up by name in the host app's package at
                    // runtime. A missing layout name returns id 0, so inflate throws and the
                    // middle catch reports the failure.
                    contentView = (RelativeLayout) inflater.inflate(context.getResources().getIdentifier("vmax_content_stream", "layout", context.getPackageName()), null);
                    try {
                        // A missing id here leaves its field null, and the first use below throws;
                        // the inner catch then reports a render error and fails the attach.
                        titleView = (TextView) contentView.findViewById(context.getResources().getIdentifier("vmax_tv_title_cs", "id", context.getPackageName()));
                        iconView = (ImageView) contentView.findViewById(context.getResources().getIdentifier("vmax_iv_icon_cs", "id", context.getPackageName()));
                        ctaButton = (Button) contentView.findViewById(context.getResources().getIdentifier("vmax_cta_cs", "id", context.getPackageName()));
                        largeImageView = (ImageView) contentView.findViewById(context.getResources().getIdentifier("vmax_iv_largeimg_cs", "id", context.getPackageName()));
                        adChoiceView = (ImageView) contentView.findViewById(context.getResources().getIdentifier("vmax_adchoice", "id", context.getPackageName()));
                        adChoiceView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                // The ad-choice URL is read at click time, not when the listener
                                // is set.
                                Uri uri = Uri.parse(nativeAd.getAdChoiceUrl());
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                context.startActivity(intent);
                            }
                        });
                        mediaContainer = (RelativeLayout) contentView.findViewById(context.getResources().getIdentifier("fb_media_view", "id", context.getPackageName()));
                        TextView descriptionView = (TextView) contentView.findViewById(context.getResources().getIdentifier("vmax_tv_desc_cs", "id", context.getPackageName()));

                        titleView.setText(title);
                        // With no call-to-action text the button is hidden, but it is still passed
                        // to renderAd below.
                        if (ctaText != null && !TextUtils.isEmpty(ctaText)) {
                            ctaButton.setText(ctaText);
                        } else {
                            ctaButton.setVisibility(View.GONE);
                        }
                        descriptionView.setText(description);

                        // The icon is only queued here at 48x48; nothing loads until the
                        // ImageLoader runs near the end.
                        if (iconView != null && nativeAd.getIconImage() != null) {
                            if (nativeAd.getIconImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getIconImage().getUrl())) {
                                queueImageDownload(nativeAd.getIconImage().getUrl(), iconView, 48, 48);
                            }
                        }
                        // Media precedence: the reflected media view for "facebook" sources, then
                        // the Vmax media view, and otherwise a static large image.
                        if (mediaView != null && mediaContainer != null && adSource != null && adSource.equals("facebook")) {
                            try {
                                View child = (View) mediaView;
                                // A View can have only one parent, so it is detached first;
                                // addView on a view that still has a parent throws
                                // IllegalStateException.
                                if (child.getParent() != null) {
                                    ((ViewGroup) child.getParent()).removeView(child);
                                }
                                mediaContainer.removeAllViews();

                                // The third-party media view must be a RelativeLayout for this
                                // cast. If the cast or the reflective setAutoplay call throws, the
                                // exception is only printed and rendering goes on. Autoplay is
                                // switched on the media view that is shown.
                                mediaContainer.addView((RelativeLayout) mediaView);
                                Class[] paramTypes = new Class[1];
                                paramTypes[0] = boolean.class;
                                Method setAutoplay = mediaViewClass.getDeclaredMethod("setAutoplay", paramTypes);
                                setAutoplay.invoke(mediaView, true);
                                mediaContainer.setVisibility(View.VISIBLE);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (vmaxMediaView != null && mediaContainer != null && adSource != null && adSource.equals("Vmax")) {
                            try {
                                View child = vmaxMediaView;
                                if (child.getParent() != null) {
                                    ((ViewGroup) child.getParent()).removeView(child);
                                }
                                mediaContainer.removeAllViews();
                                mediaContainer.addView(vmaxMediaView);
                                mediaContainer.setVisibility(View.VISIBLE);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {

                            // Image precedence: main, then medium, then banner, and medium and
                            // banner only when no reflected media view was fetched. For example, a
                            // main image with an empty URL and a medium image with a URL queues
                            // the medium image at 320x200.
                            if (nativeAd.getMainImage() != null && nativeAd.getMainImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getMainImage().getUrl())) {
                                queueImageDownload(nativeAd.getMainImage().getUrl(), largeImageView, 320, 200);
                            } else if (mediaView == null && nativeAd.getMediumImage() != null && nativeAd.getMediumImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getMediumImage().getUrl())) {
                                queueImageDownload(nativeAd.getMediumImage().getUrl(), largeImageView, 320, 200);
                            } else if (mediaView == null && nativeAd.getBannerImage() != null && nativeAd.getBannerImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getBannerImage().getUrl())) {
                                queueImageDownload(nativeAd.getBannerImage().getUrl(), largeImageView, 320, 200);
                            } else if (listener != null) {
                                listener.onAttachFailed("Insufficient elements for Native Ad");
                                return;
                            }
                            largeImageView.setVisibility(View.VISIBLE);
                        }
                        // Only "facebook" sources get an ad-choice icon, queued at 15x15 and shown
                        // right away.
                        if (adSource.equals("facebook")) {
                            if (adChoiceView != null && nativeAd.getAdChoiceIconImage() != null) {
                                if (nativeAd.getAdChoiceIconImage().getUrl() != null && !TextUtils.isEmpty(nativeAd.getAdChoiceIconImage().getUrl())) {
                                    queueImageDownload(nativeAd.getAdChoiceIconImage().getUrl(), adChoiceView, 15, 15);
                                    adChoiceView.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {

                            // For other sources the title is set to 233 dp wide. The change is
                            // posted, so it runs after the current message has finished.
                            titleView.post(new Runnable() {
                                               @Override
                                               public final void run() {
                                                   LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                                           Utility.convertDpToPixel(233), RelativeLayout.LayoutParams.WRAP_CONTENT);
                                                   titleView.setLayoutParams(params);
                                               }
                                           }
                            );
                        }

                        // contentView is attached to the root before renderAd is given it below.
                        rootLayout.addView(contentView, layoutParams);


                        try {
                            // Only the call-to-action button is passed to renderAd as a view list.
                            // A renderAd failure is printed but does not stop the result from
                            // being reported below.
                            List<View> list = new ArrayList<>();
                            if (ctaButton != null) {
                                list.add(ctaButton);
                            }
                            if (nativeAd != null) {
                                nativeAd.renderAd(adView, contentView, contentView, list);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Success is reported only after all queued images finish. An error in any
                        // of them fails the attach. An empty queue succeeds at once when a media
                        // view was taken, and is otherwise treated as insufficient content.
                        if (imageDownloads != null && imageDownloads.size() != 0) {
                            ImageLoader task = new ImageLoader(imageDownloads);
                            task.setNativeImageDownloadListener(new NativeImageDownloadListener() {
                                @Override
                                public final void onTaskDone() {
                                    if (listener != null) {
                                        listener.onAttachSuccess(rootLayout);
                                    }
                                }

                                @Override
                                public final void onTaskError() {
                                    if (listener != null) {
                                        listener.onAttachFailed("Native ad rendition error");
                                    }
                                }
                            });
                            task.execute();
                        } else if (mediaView != null || vmaxMediaView != null) {
                            if (listener != null) {
                                listener.onAttachSuccess(rootLayout);
                            }
                        } else {
                            if (listener != null) {
                                listener.onAttachFailed("Insufficient elements for Native Ad");
                            }
                        }
                    } catch (Exception e) {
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
     * Records a download request without starting it. All queued requests are run together by one
     * ImageLoader in setNativeAd, and the image is fitted to the given width and height.
     */
    private void queueImageDownload(final String src, final ImageView imageView, final int width, final int height) {
        if (imageDownloads == null) {
            imageDownloads = new HashSet<>();
        }
        imageDownloads.add(new NativeImageDownload(src, imageView, width, height));
    }

    /**
     * Replaces any earlier listener. Delayed and download callbacks read this field when they
     * fire, so a listener set after setNativeAd can still receive them.
     */
    public void setNativeViewListener(NativeViewListener listener) {
        this.listener = listener;
    }
}
