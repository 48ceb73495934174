/*
 * Renders a VmaxNativeTile for a given network name and JSON and collects each attach outcome
 * reported to its listener, so a test can check that exactly one success or failure arrived.
 */
package com.dorvero.android.ads.nativeHelper.Tile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.dorvero.android.ads.api.NativeAd;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.nativeads.NativeViewListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A tile reports exactly one outcome for each network's ad. */
@RunWith(RobolectricTestRunner.class)
public class VmaxNativeTileTest {

    private final List<String> outcomes = new ArrayList<>();

    /**
     * Each call adds a title to the JSON, sets networkName on the NativeAd and appends outcomes to
     * the shared list.
     */
    private List<String> render(String network, JSONObject json) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativeAd ad = new NativeAd(json.put("title", "Monsoon Sale"), activity);
        ad.networkName = network;
        VmaxNativeTile tile = new VmaxNativeTile(new VmaxAdView(activity, "tile-spot", VmaxAdView.UX_BANNER), ad);
        tile.setNativeViewListener(new NativeViewListener() {
            @Override public void onAttachSuccess(ViewGroup adView) { outcomes.add("success"); }
            @Override public void onAttachFailed(String error) { outcomes.add("failed"); }
        });
        tile.setNativeAd();
        // Always runs the full 40 rounds (about 1 s) instead of stopping at the first outcome, so
        // a late second report would show up as an extra entry.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcomes;
    }

    @Test
    public void inmobiCarouselAttaches() throws Exception {
        assertEquals("[success]", render("inmobi", new JSONObject().put("type", "Inmobi Carousel")).toString());
    }

    @Test
    public void adsWithoutImagesFailOnce() throws Exception {
        assertEquals("[failed]", render("inmobi", new JSONObject().put("type", "CONTENT_AD")).toString());
        // The list is shared across render calls, so it is emptied before the second network's
        // case.
        outcomes.clear();
        // The choice-icon field points at the classpath root's URL rather than at an image.
        assertEquals("[failed]", render("facebook", new JSONObject()
                .put("imageAdChoiceIcon", getClass().getResource("/").toString())).toString());
    }
}
