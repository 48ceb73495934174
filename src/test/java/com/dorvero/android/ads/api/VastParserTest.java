/*
 * Checks the VAST parsing path under Robolectric. XML strings go to VastParseTask or
 * VastAdController.init, and their callbacks add the resulting VastResponse to the shared parsed
 * list. Each test polls the main looper until that list fills, then reads the parsed model: the
 * fields the controller copies out, the VastResponse tree, the media URL getMediaUrl picks, and
 * where wrapper data is stored. One test instead drives VastProgressTracker with a fake player and
 * checks that no media-end callback fires.
 */
package com.dorvero.android.ads.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dorvero.android.ads.common.AdBase;
import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.common.vast.VastParseTask;
import com.dorvero.android.ads.common.vast.VastPlayer;
import com.dorvero.android.ads.common.vast.VastProgressTracker;
import com.dorvero.android.ads.common.vast.model.VastAdInfo;
import com.dorvero.android.ads.common.vast.model.VastResponse;
import com.dorvero.android.ads.exception.VmaxAdError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** VastParser fills the model that VastAdController and VastResponse read. */
@RunWith(RobolectricTestRunner.class)
public class VastParserTest {

    /**
     * An inline ad with two creatives. The linear one has start and complete tracking, a
     * click-through, click tracking and a single progressive 640x360 mp4. The other is a 300x250
     * companion with a static png, its own click-through and click tracking, and a creativeView
     * tracking event.
     */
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

    /**
     * A wrapper ad with no creatives: only the next tag URI, an error URL and one impression,
     * which the parser is expected to keep.
     */
    private static final String WRAPPER = "<VAST version=\"2.0\"><Ad id=\"w1\"><Wrapper><AdSystem>test</AdSystem>"
            + "<VASTAdTagURI>http://t.example/next.xml</VASTAdTagURI><Error>http://t.example/error</Error>"
            + "<Impression>http://t.example/wrapper-imp</Impression></Wrapper></Ad></VAST>";

    /**
     * Companions without any linear creative; the second has only an IFrameResource and no click
     * or tracking elements, yet still counts in the companion list.
     */
    private static final String COMPACT_COMPANIONS = "<VAST version=\"2.0\"><Ad id=\"c1\"><InLine><Creatives><Creative><CompanionAds>"
            + "<Companion width=\"300\" height=\"250\"><StaticResource creativeType=\"image/png\">http://t.example/banner.png</StaticResource>"
            + "<CompanionClickTracking>http://t.example/companion-click</CompanionClickTracking>"
            + "<TrackingEvents><Tracking event=\"creativeView\">http://t.example/view</Tracking></TrackingEvents></Companion>"
            + "<Companion width=\"728\" height=\"90\"><IFrameResource>http://t.example/frame.html</IFrameResource></Companion>"
            + "</CompanionAds></Creative></Creatives></InLine></Ad></VAST>";

    /**
     * Receives each parsed response. JUnit builds a new instance per test, so the list starts
     * empty each time, and waitForParse stops polling as soon as it holds an entry.
     */
    private final List<VastResponse> parsed = new ArrayList<>();

    /**
     * If parsing doesn't report within waitForParse's limit, the list stays empty and remove(0)
     * throws IndexOutOfBoundsException, failing the test there.
     */
    private VastResponse parse(String xml) throws InterruptedException {
        new VastParseTask(new AdBase.VastParseListener() {
            @Override public void onVastParsed(VastResponse response, Map<String, String> headers) { parsed.add(response); }
        }, null).execute(new String[] { xml });
        waitForParse();
        return parsed.remove(0);
    }

    /**
     * Wraps the given MediaFile elements in a minimal inline ad, so media selection is tested
     * without other creative data.
     */
    private static String mediaFiles(String files) {
        return "<VAST version=\"2.0\"><Ad id=\"m1\"><InLine><Creatives><Creative><Linear><MediaFiles>" + files
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    /**
     * Polls at most 200 times, sleeping 25 ms and then running the main looper's queued tasks, so
     * a result posted to the main thread has about 5 seconds to arrive. On timeout it returns
     * silently and leaves callers to fail on the empty list.
     */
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
        // The callback receives the VastResponse once init has parsed the XML, and the
        // controller's own fields are read only after that.
        controller.init(INLINE, null, new AdBase.AdCallback() {
            @Override public void onAdResponse(Object response) { parsed.add((VastResponse) response); }
        }, new VmaxAdView(activity, "spot", VmaxAdView.UX_INTERSTITIAL));
        waitForParse();

        assertEquals("[http://t.example/imp]", controller.impressionUrls.toString());
        assertEquals("[http://t.example/start]", controller.getEventUrls("start").toString());
        assertEquals("http://t.example/landing", controller.clickUrl);
        assertEquals("[http://t.example/click]", controller.clickTrackers.toString());
        // resourceUrl comes from the companion's static resource, staticUrls holds its click
        // tracking, and companionResources holds its creativeView tracking event.
        assertEquals("http://t.example/banner.png", controller.resourceUrl);
        assertEquals("[http://t.example/companion-click]", controller.staticUrls.toString());
        assertEquals("creativeView", controller.companionResources.get(0).name);
        assertEquals("http://t.example/video.mp4", parsed.get(0).getMediaUrl(activity));
    }

    @Test
    public void compactCompanionsKeepTheirSizeClickTrackingAndEvents() throws Exception {
        // Drills through the response tree: first ad, its detail, its first creative, then that
        // creative's companion list.
        List<VastAdInfo> companions = parse(COMPACT_COMPANIONS).ads.get(0).adDetail.creatives.get(0).companions;

        assertEquals(2, companions.size());
        assertEquals("300x250", companions.get(0).width + "x" + companions.get(0).height);
        // In this model the companion's click-tracking URL sits in trackingEvents, and the
        // creativeView tracking URL sits in extensions.
        assertEquals("http://t.example/companion-click", companions.get(0).trackingEvents.get(0).url);
        assertEquals("http://t.example/view", companions.get(0).extensions.get(0).value);
    }

    @Test
    public void offWifiTheFallbackIsALowerBitrateVideo() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Two mp4 files at bitrates 800 and 300; the expected pick is the 300 one.
        assertEquals("http://t.example/low.mp4", parse(mediaFiles(
                "<MediaFile type=\"video/mp4\" bitrate=\"800\">http://t.example/high.mp4</MediaFile>"
                + "<MediaFile type=\"video/mp4\" bitrate=\"300\">http://t.example/low.mp4</MediaFile>")).getMediaUrl(activity));
        // Here the higher bitrate (800) belongs to a flash file, and the expected result is still
        // the 300 mp4: the flash entry is not chosen despite its bitrate.
        assertEquals("http://t.example/low.mp4", parse(mediaFiles(
                "<MediaFile type=\"video/mp4\" bitrate=\"300\">http://t.example/low.mp4</MediaFile>"
                + "<MediaFile type=\"application/x-shockwave-flash\" bitrate=\"800\">http://t.example/high.swf</MediaFile>")).getMediaUrl(activity));
    }

    @Test
    public void impressionAtTwoSecondsDoesNotEndTheAd() throws Exception {
        // An array, so the anonymous listener can record the call; a captured local must be
        // effectively final.
        final boolean[] ended = { false };
        VastAdController controller = new VastAdController();
        controller.adView = new VmaxAdView(Robolectric.buildActivity(Activity.class).setup().get(), "spot", VmaxAdView.UX_INTERSTITIAL);
        controller.adView.setAdListener(new VmaxAdListener() {
            @Override public void onAdReady(VmaxAdView adView) { }
            @Override public void onAdError(VmaxAdError error) { }
            @Override public void onAdClose() { }
            @Override public void onAdMediaEnd(boolean completed, long reward) { ended[0] = true; }
        });
        // Fake player for a 10,000 ms video whose position grows by 500 ms per call: 500, 1000,
        // 1500, then 2000 on the fourth call, the two-second mark of the test name.
        VastProgressTracker tracker = new VastProgressTracker(new VastPlayer() {
            int position;
            @Override public int fetchVideoDuration() { return 10000; }
            @Override public int fetchCurrentPosition() { return position += 500; }
        }, true);
        tracker.execute(controller, "-1");
        // Waits at most 10 seconds for the tracker to finish; if it hasn't finished, get throws
        // and the test fails.
        tracker.get(10, TimeUnit.SECONDS);

        assertFalse(ended[0]);
    }

    @Test
    public void wrapperKeepsItsTagUriAndImpressions() throws Exception {
        new VastParseTask(new AdBase.VastParseListener() {
            @Override public void onVastParsed(VastResponse response, Map<String, String> headers) { parsed.add(response); }
        }, null).execute(new String[] { WRAPPER });
        waitForParse();

        // Wrapper fields land on the ad's linearInfo, not in a creative.
        assertEquals("http://t.example/next.xml", parsed.get(0).ads.get(0).linearInfo.adTagUri);
        assertEquals("http://t.example/error", parsed.get(0).ads.get(0).linearInfo.error);
        assertEquals("[http://t.example/wrapper-imp]", parsed.get(0).ads.get(0).linearInfo.impressions.toString());
    }
}
