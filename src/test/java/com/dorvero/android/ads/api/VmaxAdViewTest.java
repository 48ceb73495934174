/*
 * Exercises VmaxAdView against a local AdServerStub. load points the SDK at the stub through the
 * vmax.ad.server.url system property, caches an ad and idles the main looper until the shared
 * listener records an event. The tests then show banner markup in an AdWebView and open and close
 * the interstitial popup. They also check that pending conversions are sent from
 * SharedPreferences, that no fill reaches onAdError, and that reward listeners survive removal
 * during notification.
 */
package com.dorvero.android.ads.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.telriza.bollywoodactressalbum.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.AdServerStub;

/** The app's two ad views load from the ad server stand-in, show, close, and report no fill. */
@RunWith(RobolectricTestRunner.class)
public class VmaxAdViewTest {

    private AdServerStub server;
    private final List<String> events = new ArrayList<>();
    private VmaxAdError error;

    /**
     * Records callbacks in arrival order, so a string such as [ready, close] checks both which
     * callbacks fired and how often.
     */
    private final VmaxAdListener listener = new VmaxAdListener() {
        @Override public void onAdReady(VmaxAdView adView) { events.add("ready"); }
        @Override public void onAdError(VmaxAdError vmaxAdError) { events.add("error"); error = vmaxAdError; }
        @Override public void onAdClose() { events.add("close"); }
        @Override public void onAdMediaEnd(boolean completed, long reward) { }
    };

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
        // Clearing the property lets TestApp's onCreate, which sets it only when unset, point the
        // next test at its own ad server.
        System.clearProperty("vmax.ad.server.url");
    }

    /**
     * A server started earlier in the test is reused, so a test can seed state against its URL
     * before loading. The loop allows about 5 s (200 × 25 ms) for the first callback and returns
     * the view even if none came, leaving the check to the caller.
     */
    private VmaxAdView load(boolean noFill, int uxType) throws Exception {
        if (server == null) {
            server = AdServerStub.start(noFill);
        }
        System.setProperty("vmax.ad.server.url", server.url());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VmaxAdView adView = uxType == VmaxAdView.UX_INTERSTITIAL
                ? new VmaxAdView(activity, "interstitial-spot", uxType)
                : VmaxAdView.getMutableInstance(activity, "billboard-spot", uxType);
        adView.setAdListener(listener);
        adView.cacheAd();
        for (int i = 0; i < 200 && events.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return adView;
    }

    @Test
    public void bannerLoadsFromTheServerAndShowsItsMarkup() throws Exception {
        VmaxAdView adView = load(false, VmaxAdView.UX_BILLBOARD);
        assertEquals("[ready]", events.toString());
        assertSame(VmaxAdView.AdState.STATE_AD_READY, adView.getAdState());

        adView.showAd();
        AdWebView webView = (AdWebView) adView.getChildAt(0);
        // Reads the HTML last passed to the web view's loadDataWithBaseURL.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains(">Ad</div>"));
    }

    @Test
    public void interstitialShowsInItsPopupAndClosesByItsCloseButton() throws Exception {
        VmaxAdView adView = load(false, VmaxAdView.UX_INTERSTITIAL);
        assertSame(VmaxAdView.AdState.STATE_AD_READY, adView.getAdState());

        adView.showAd();
        // 300 ms of looper time lets the tasks that showAd posts run, including opening the popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        assertTrue(((android.view.ViewGroup) content).getChildAt(0) instanceof AdWebView);

        content.findViewById(R.id.iv_close_button).performClick();
        assertTrue(!popup.isShowing());
        assertEquals("[ready, close]", events.toString());
    }

    @Test
    public void backKeyClosesTheInterstitialAfterACloseRequestThatKeepsItOpen() throws Exception {
        VmaxAdView adView = load(false, VmaxAdView.UX_INTERSTITIAL);
        adView.showAd();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The close button's click listener is the MraidController; calling onCloseRequest(true)
        // on it directly issues the close request named in the test.
        View close = popup.getContentView().findViewById(R.id.iv_close_button);
        ((MraidController) shadowOf(close).getOnClickListener()).onCloseRequest(true);

        View webView = ((android.view.ViewGroup) popup.getContentView()).getChildAt(0);
        // View has no public getter for its key listener, so it is read by reflection from View's
        // private mListenerInfo holder.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        // A single ACTION_DOWN back event must close the popup and report close exactly once.
        keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(!popup.isShowing());
        assertEquals("[ready, close]", events.toString());
    }

    @Test
    public void aFailedConversionStaysPendingWhenAnotherIsSent() throws Exception {
        server = AdServerStub.start(false);
        // Mode 0 is MODE_PRIVATE. Entry a posts to the stub, and entry b to a URL the test expects
        // to fail. After one ad load only b remains, so a successful conversion is removed and a
        // failed one is kept.
        SharedPreferences pending = RuntimeEnvironment.getApplication().getSharedPreferences("pending_conversion", 0);
        pending.edit().putString("a", "{requestData: 'x', conversionURL: '" + server.url() + "'}")
                .putString("b", "{requestData: 'x', conversionURL: 'http://127.0.0.1:1'}").commit();
        load(false, VmaxAdView.UX_BANNER);
        assertEquals("[b]", pending.getAll().keySet().toString());
    }

    @Test
    public void aRewardListenerMayUnregisterItselfWhileNotified() {
        List<Long> rewards = new ArrayList<>();
        VmaxSdk sdk = VmaxSdk.getInstance();
        sdk.registerVmaxAdRewardListener(new VmaxAdReward() {
            // The first listener removes itself from inside the callback; the expected [5, 5]
            // means that removal neither skips the second listener nor aborts notification.
            @Override public void onAdReward(long amount) { rewards.add(amount); sdk.unregisterVmaxAdRewardListener(this); }
        });
        sdk.registerVmaxAdRewardListener(rewards::add);
        sdk.notifyVmaxAdRewardListeners(5);
        assertEquals("[5, 5]", rewards.toString());
    }

    @Test
    public void noFillReachesOnAdErrorWith1001() throws Exception {
        // The stub started with noFill answers without an ad.
        VmaxAdView adView = load(true, VmaxAdView.UX_INTERSTITIAL);
        assertEquals("[error]", events.toString());
        assertEquals(1001, error.getErrorCode());
        assertTrue(adView.isNoFill);
    }
}
