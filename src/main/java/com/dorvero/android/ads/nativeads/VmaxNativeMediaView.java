/*
 * Wraps a VideoView for a native ad. Playback state is tracked in flags: startVideo marks the
 * start, and pause and resume each set one flag and clear the other. Impression urls are gathered
 * first and then sent by performImpressionTask. sendStatusForAdInView sends them only after the
 * video has started.
 */
package com.dorvero.android.ads.nativeads;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.dorvero.android.ads.tracking.HttpHelper;
import com.dorvero.android.ads.util.NetUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The video of a native ad: plays, pauses and resumes with the ad's visibility and fires the
 * ad's impression urls once.
 */
public class VmaxNativeMediaView extends FrameLayout {

	private final VideoView videoView;
	private final List<String> impressions = new ArrayList<String>();
	private boolean startVideoFired;
	private boolean videoPaused;
	private boolean videoResumed;
	/**
	 * Set once and never reset, so impressions go out at most once per view.
	 */
	private boolean impressionDone;
	private String linkUrl;

	public VmaxNativeMediaView(Context context, String videoUrl) {
		super(context);
		videoView = new VideoView(context);
		videoView.setVideoPath(videoUrl);
		addView(videoView);
	}

	public void addBodyImpressionToImpressionList(List<String> urls) {
		impressions.addAll(urls);
	}

	public void sendStatusForAdInView() {
		// An ad seen before its video starts fires nothing; a later call after startVideo does.
		if (!impressionDone && startVideoFired) {
			performImpressionTask();
		}
	}

	public boolean isStartVideoFired() {
		return startVideoFired;
	}

	public boolean isVideoAlreadyResumed() {
		return videoResumed;
	}

	public boolean isVideoAlreadyPaused() {
		return videoPaused;
	}

	public boolean isVideoCompleted() {
		// "Completed" means started, not playing and not paused by handlePauseVideo, so a stop for
		// any other reason also counts.
		return startVideoFired && !videoView.isPlaying() && !videoPaused;
	}

	public void startVideo() {
		startVideoFired = true;
		videoView.start();
	}

	public void handlePauseVideo() {
		videoView.pause();
		videoPaused = true;
		videoResumed = false;
	}

	public void handleResumeVideo() {
		videoView.start();
		videoResumed = true;
		videoPaused = false;
	}

	public void performImpressionTask() {
		if (impressionDone) {
			return;
		}
		// Set before the requests, so a second call sends nothing even if sending failed.
		impressionDone = true;
		for (String url : impressions) {
			// No response or error listener is given, so the results are ignored.
			new HttpHelper().new HttpRequestTask(url, null, null, NetUtils.getUserAgentHeader(getContext()), 0, getContext()).execute();
		}
	}

	public boolean isNativeFullscreen() {
		return false;
	}

	public void setLinkURL(String linkUrl) {
		this.linkUrl = linkUrl;
	}
}
