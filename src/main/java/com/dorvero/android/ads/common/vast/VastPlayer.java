package com.dorvero.android.ads.common.vast;

/**
 * The video player a VAST ad plays in, as VastProgressTracker polls it.
 */
public interface VastPlayer {

	int fetchVideoDuration();

	int fetchCurrentPosition();
}
