/*
 * Builds VmaxNativeContentStream and NativeAd views from hand-made JSON and checks what reaches
 * the screen. The first test waits on the main looper for onAttachSuccess, attaches the returned
 * view to an Activity window and reads its title and call-to-action text. The second checks when a
 * rendered NativeAd reports visibility. The third checks that a carousel-type ad attaches during
 * setNativeAd itself.
 */
package com.dorvero.android.ads.nativeHelper.ContentStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvero.android.ads.api.NativeAd;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.nativeads.NativeViewListener;
import com.telriza.bollywoodactressalbum.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A content-stream native ad, once on an Activity's window, lays out and shows its JSON. */
@RunWith(RobolectricTestRunner.class)
public class VmaxNativeContentStreamTest {

    /**
     * Set by onAttachSuccess and polled by the tests; it stays null until an ad view attaches.
     */
    private ViewGroup attached;

    @Test
    public void contentStreamAdLaysOutOnScreenWithItsTitleAndCallToAction() throws Exception {
        // An 8x8 RGB png on disk gives the image fields a file URI that loads without a network,
        // and its size matches the width and height strings put in the JSON.
        File png = File.createTempFile("native", ".png");
        png.deleteOnExit();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        String url = png.toURI().toString();
        JSONObject json = new JSONObject().put("title", "Monsoon Sale").put("desc", "Half price")
                .put("ctaText", "Shop now").put("imageIcon", url).put("imageIcon_width", "8").put("imageIcon_height", "8")
                .put("imageMain", url).put("imageMain_width", "8").put("imageMain_height", "8");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VmaxNativeContentStream contentStream = new VmaxNativeContentStream(
                new VmaxAdView(activity, "native-spot", VmaxAdView.UX_BANNER), new NativeAd(json, activity));
        contentStream.setNativeViewListener(new NativeViewListener() {
            @Override public void onAttachSuccess(ViewGroup adView) { attached = adView; }
            @Override public void onAttachFailed(String error) { throw new AssertionError(error); }
        });
        contentStream.setNativeAd();
        // Up to 200 polls of 25 ms, running queued main-thread work each time, for about 5 s in
        // total.
        for (int i = 0; i < 200 && attached == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(attached);

        // The text is read only after the view is in the window and the looper has run its pending
        // layout work.
        activity.setContentView(attached);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Monsoon Sale", ((TextView) attached.findViewById(R.id.vmax_tv_title_cs)).getText().toString());
        assertEquals("Shop now", ((TextView) attached.findViewById(R.id.vmax_cta_cs)).getText().toString());
    }

    @Test
    public void visibilityIsTrackedOnceTheConfigChangeMarkerIsGone() throws Exception {
        List<String> seen = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VmaxAdView adView = new VmaxAdView(activity, "native-spot", VmaxAdView.UX_BANNER) {
            @Override public void onNativeAdVisible() { seen.add("visible"); }
        };
        RelativeLayout container = new RelativeLayout(activity);
        // The container is on the Activity's window, and the looper is idled before rendering, so
        // the ad view is placed in a laid-out hierarchy.
        activity.setContentView(container);
        shadowOf(Looper.getMainLooper()).idle();
        NativeAd ad = new NativeAd(new JSONObject().put("onConfigChangeHappened", true), activity);
        ad.renderAd(adView, container, null, null);
        // A scroll change right after rendering, with onConfigChangeHappened set, reports nothing.
        // Only after 1300 ms of main-looper time does the overridden onNativeAdVisible record a
        // single visible.
        ad.onScrollChanged();
        assertEquals("[]", seen.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals("[visible]", seen.toString());
    }

    @Test
    public void carouselAdAttaches() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VmaxNativeContentStream contentStream = new VmaxNativeContentStream(new VmaxAdView(activity, "native-spot",
                VmaxAdView.UX_BANNER), new NativeAd(new JSONObject().put("type", "Inmobi Carousel"), activity));
        contentStream.setNativeViewListener(new NativeViewListener() {
            @Override public void onAttachSuccess(ViewGroup adView) { attached = adView; }
            @Override public void onAttachFailed(String error) { throw new AssertionError(error); }
        });
        contentStream.setNativeAd();
        // Asserted right after setNativeAd with no looper idling, so success must be reported
        // synchronously within that call.
        assertNotNull(attached);
    }
}
