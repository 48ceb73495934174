package com.dorvero.android.ads.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dorvero.android.ads.common.AdBase;
import com.dorvero.android.ads.common.vast.VastParseTask;
import com.dorvero.android.ads.common.vast.model.VastResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** VastParser fills the model that VastAdController and VastResponse read. */
@RunWith(RobolectricTestRunner.class)
public class VastParserTest {

    private static final String INLINE = "<VAST version=\"2.0\"><Ad id=\"a1\"><InLine><AdSystem>test</AdSystem>"
            + "<Impression>http://t.example/imp</Impression><Creatives>"
            + "<Creative><Linear><Duration>00:00:10</Duration>"
            + "<TrackingEvents><Tracking event=\"start\">http://t.example/start</Tracking>"
            + "<Tracking event=\"complete\">http://t.example/complete</Tracking></TrackingEvents>"
            + "<VideoClicks><ClickThrough>http://t.example/landing</ClickThrough>"
            + "<ClickTracking>http://t.example/click</ClickTracking></VideoClicks>"
            + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">"
            + "http://t.example/video.mp4</MediaFile></MediaFiles></Linear></Creative>"
            + "<Creative><CompanionAds><Companion width=\"300\" height=\"250\">"
            + "<StaticResource creativeType=\"image/png\">http://t.example/banner.png</StaticResource>"
            + "<CompanionClickThrough>http://t.example/companion-landing</CompanionClickThrough>"
            + "<CompanionClickTracking>http://t.example/companion-click</CompanionClickTracking>"
            + "<TrackingEvents><Tracking event=\"creativeView\">http://t.example/view</Tracking></TrackingEvents>"
            + "</Companion></CompanionAds></Creative></Creatives></InLine></Ad></VAST>";

    private static final String WRAPPER = "<VAST version=\"2.0\"><Ad id=\"w1\"><Wrapper><AdSystem>test</AdSystem>"
            + "<VASTAdTagURI>http://t.example/next.xml</VASTAdTagURI><Error>http://t.example/error</Error>"
            + "<Impression>http://t.example/wrapper-imp</Impression></Wrapper></Ad></VAST>";

    private final List<VastResponse> parsed = new ArrayList<>();

    private void waitForParse() throws InterruptedException {
        for (int i = 0; i < 200 && parsed.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void inlineAdFillsWhatTheControllerAndResponseRead() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VastAdController controller = new VastAdController();
        controller.init(INLINE, null, new AdBase.AdCallback() {
            @Override public void onAdResponse(Object response) { parsed.add((VastResponse) response); }
        }, new VmaxAdView(activity, "spot", VmaxAdView.UX_INTERSTITIAL));
        waitForParse();

        assertEquals("[http://t.example/imp]", controller.impressionUrls.toString());
        assertEquals("[http://t.example/start]", controller.getEventUrls("start").toString());
        assertEquals("http://t.example/landing", controller.clickUrl);
        assertEquals("[http://t.example/click]", controller.clickTrackers.toString());
        assertEquals("http://t.example/banner.png", controller.resourceUrl);
        assertEquals("[http://t.example/companion-click]", controller.staticUrls.toString());
        assertEquals("creativeView", controller.companionResources.get(0).name);
        assertEquals("http://t.example/video.mp4", parsed.get(0).getMediaUrl(activity));
    }

    @Test
    public void wrapperKeepsItsTagUriAndImpressions() throws Exception {
        new VastParseTask(new AdBase.VastParseListener() {
            @Override public void onVastParsed(VastResponse response, Map<String, String> headers) { parsed.add(response); }
        }, null).execute(new String[] { WRAPPER });
        waitForParse();

        assertEquals("http://t.example/next.xml", parsed.get(0).ads.get(0).linearInfo.adTagUri);
        assertEquals("http://t.example/error", parsed.get(0).ads.get(0).linearInfo.error);
        assertEquals("[http://t.example/wrapper-imp]", parsed.get(0).ads.get(0).linearInfo.impressions.toString());
    }
}
