/*
 * Polls a VastPlayer's position in a loop and fires VAST tracking urls taken from the
 * VastAdController passed as the first parameter. The second parameter is a skip time in seconds:
 * playback reaching it calls notifyAdCollapse once, and -1 turns this off. Start, firstQuartile
 * and midpoint fire at most once each; thirdQuartile fires and ends the loop, which otherwise
 * stops only on cancel. Impressions, with creativeView urls added, go out either with start or,
 * when impressionPending is set, after two seconds of play.
 */
package com.dorvero.android.ads.common.vast;

import com.dorvero.android.ads.api.VastAdController;
import com.dorvero.android.ads.tracking.AdTracker;
import com.dorvero.android.ads.util.AsyncTask;

import java.util.List;

public final class VastProgressTracker extends AsyncTask {

    /**
     * Assigned from params[0] in doInBackground, before any event is fired through it.
     */
    VastAdController listener;
    VastPlayer player;
    /**
     * When true, impressions wait for two seconds of play; when false, fireEvent sends them with
     * start.
     */
    boolean impressionPending;

    public VastProgressTracker(VastPlayer player, boolean impressionPending) {
        this.player = player;
        this.impressionPending = impressionPending;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        float playedSeconds;
        int playedPercent;
        listener = (VastAdController) params[0];
        // For example, a second parameter of "5" triggers the collapse once the position reaches
        // 5.0.
        int adSkipTime = Integer.parseInt(params[1].toString());

        boolean firstQuart = false;
        boolean midPoint = false;
        boolean start = false;
        boolean notifyCollapse = false;
        boolean creativeView = false;
        // Position and duration are both divided by 1000, so their ratio gives the percent: 7.5 of
        // 30 gives 25, which counts as firstQuartile.
        float duration = ((float) player.fetchVideoDuration() / 1000);

        while (!isCancelled()) {
            playedSeconds = (float) (player.fetchCurrentPosition() / 1000.0);
            playedPercent = (int) (playedSeconds / duration * 100);
            // Casting truncates, so start fires from a position of 1.0 onward, not at the first
            // nonzero position.
            if ((int) playedSeconds > 0 && !start) {
                start = true;
                fireEvent("start");
            }
            // The impression list is cleared after firing, so these urls are sent only once.
            if (impressionPending && (int) playedSeconds >= 2 && !creativeView) {
                AdTracker tracker = new AdTracker();
                List<String> creativeViewUrls = listener.getEventUrls("creativeView");
                if (creativeViewUrls.size() > 0) {
                    listener.impressionUrls.addAll(creativeViewUrls);
                }
                for (int i = 0; i < listener.impressionUrls.size(); i++) {
                    new StringBuilder("Firing VAST Event: Impression VAST url=").append(listener.impressionUrls.get(i));
                }
                tracker.fireVastImpressions(listener.impressionUrls);
                listener.impressionUrls.clear();
                creativeView = true;
            }
            // Fires once, when the position first reaches the skip time.
            if (playedSeconds >= adSkipTime && !notifyCollapse
                    && adSkipTime != -1) {
                notifyCollapse = true;
                if (listener != null) {
                    listener.notifyAdCollapse();
                }
            }

            // Below 25 percent, the quartile checks are skipped and polling repeats.
            if (playedPercent < 25) {
                continue;
            } else if (playedPercent >= 25 && playedPercent <= 50) {
                if (!firstQuart) {
                    fireEvent("firstQuartile");
                    firstQuart = true;
                }
            } else if (playedPercent >= 50 && playedPercent <= 75) {
                if (!midPoint) {
                    fireEvent("midpoint");
                    midPoint = true;
                }
            } else if (playedPercent >= 75 && playedPercent <= 100) {
                // No flag is needed here because break ends the task right after, so nothing fires
                // past this point.
                fireEvent("thirdQuartile");
                break;
            }

        }

        return null;
    }

    private void fireEvent(String event) {
        AdTracker tracker = new AdTracker();
        // The urls registered for the event name go straight to AdTracker.fireVastTrackEvents.
        List<String> urls = listener.getEventUrls(event);
        for (int i = 0; i < urls.size(); i++) {
            new StringBuilder("Firing VAST Event: ").append(event).append(" VAST url=").append(urls.get(i));
        }
        tracker.fireVastTrackEvents(urls);

        // Without a pending impression, impressions are fired together with the start event
        if (!impressionPending && event.equals("start")) {
            // Unlike the pending path, the impression list is not cleared here.
            List<String> creativeViewUrls = listener.getEventUrls("creativeView");
            if (creativeViewUrls.size() > 0) {
                listener.impressionUrls.addAll(creativeViewUrls);
            }
            for (int i = 0; i < listener.impressionUrls.size(); i++) {
                new StringBuilder("Firing VAST Event: event= Impression VAST url=").append(listener.impressionUrls.get(i));
            }
            tracker.fireVastImpressions(listener.impressionUrls);
        }
    }

}
