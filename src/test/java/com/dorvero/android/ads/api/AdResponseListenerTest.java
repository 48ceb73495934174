/*
 * Robolectric tests that give AdResponseListener.onDataLoaded a body and an optional
 * X-VSERV-MARKUP header for a fresh interstitial VmaxAdView. They check which ad object lands in
 * loader.ad, what reached the AdCallback and which error codes came back. dispatch lets the main
 * looper run until idle, so work posted there is done before the asserts. JUnit makes a new
 * instance for each test, so the collecting fields start empty every time.
 */
package com.dorvero.android.ads.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.dorvero.android.ads.common.AdBase;
import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.common.vast.registry.VastRegistry;
import com.dorvero.android.ads.exception.VmaxAdError;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AdResponseListener picks the ad type by the response headers. */
@RunWith(RobolectricTestRunner.class)
public class AdResponseListenerTest {

    /**
     * Each object the listener hands to the AdCallback, in order.
     */
    private final List<Object> responses = new ArrayList<>();
    /**
     * Error codes from onAdError in order, compared as text such as "[1001, 1002]".
     */
    private final List<Integer> errors = new ArrayList<>();
    /**
     * The listener reads adView, context and adSpotId from it and stores the chosen ad in
     * loader.ad.
     */
    private final AdLoader loader = new AdLoader();

    /**
     * A null markup leaves the header out entirely rather than sending an empty value.
     */
    private void dispatch(String body, String markup) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VmaxAdView adView = new VmaxAdView(activity, "spot", VmaxAdView.UX_INTERSTITIAL);
        adView.setAdListener(new VmaxAdListener() {
            @Override public void onAdReady(VmaxAdView view) { }
            @Override public void onAdError(VmaxAdError error) { errors.add(error.getErrorCode()); }
            @Override public void onAdClose() { }
            @Override public void onAdMediaEnd(boolean completed, long reward) { }
        });
        loader.adView = adView;
        loader.context = activity;
        loader.adSpotId = "spot";
        Map<String, String> headers = new HashMap<>();
        if (markup != null) {
            headers.put("X-VSERV-MARKUP", markup);
        }
        AdBase.AdCallback callback = new AdBase.AdCallback() {
            @Override public void onAdResponse(Object response) { responses.add(response); }
        };
        new AdResponseListener(loader, adView, callback).onDataLoaded(body, headers);
        // Runs work the listener posted to the main looper before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void htmlMarkupGoesToMraid() {
        dispatch("<div>Ad</div>", "html");
        assertTrue(((MraidController) loader.ad).isMraid);
        assertEquals(1, responses.size());
        // Only the end is checked: the delivered string must finish with the body.
        assertTrue(((String) responses.get(0)).endsWith("<div>Ad</div>"));
    }

    @Test
    public void vastMarkupGoesToVast() {
        dispatch("<VAST version=\"2.0\"></VAST>", "vast");
        // The VAST path registers loader.ad in VastRegistry under the spot id.
        assertSame(loader.ad, VastRegistry.getInstance().adListeners.get("spot"));
    }

    @Test
    public void emptyBodyIsNoFill() {
        dispatch("", null);
        assertNull(loader.ad);
        // An empty body with no markup header gives exactly one error, 1001, and leaves loader.ad
        // null.
        assertEquals("[1001]", errors.toString());
        assertTrue(loader.adView.isNoFill);
    }

    @Test
    public void failureWithoutAResponseStillReports1002() {
        dispatch("", null);
        // A later failure with no response adds 1002 after the 1001 from dispatch.
        loader.createErrorListener().onFailure(null);
        assertEquals("[1001, 1002]", errors.toString());
    }

    @Test
    public void closingTheExpandedAdDestroysItsWebView() {
        dispatch("<div>Ad</div>", "html");
        AdWebView webView = new AdWebView(loader.adView.getContext());
        loader.adView.addView(webView);
        MraidController controller = (MraidController) loader.ad;
        controller.resizeAd(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Moves the looper clock 300 ms so delayed work from the resize runs before the popup
        // closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        controller.closePopup();
        // Closing destroys the web view that was added to the ad view.
        assertTrue(webView.isDestroyed);
    }

    @Test
    public void orientationPropertiesAreOneObject() {
        // The argument goes in already quoted, so the output shows 'none' with no extra quotes
        // around it.
        assertEquals("orientationProperties: { allowOrientationChange: true, forceOrientation: 'none' }",
                new OrientationProperties("'none'").describe());
    }
}
