/*
 * Holds a parsed VAST document and picks the media url to play. getMediaUrl looks only at the
 * media files of the first creative of the first ad. If the first file has no bitrate, its url is
 * used. Otherwise chooseMediaFile gives a highest-bitrate pick, chooseFallbackMediaFile gives a
 * fallback with a different bitrate, and the network state decides between them. Any exception
 * yields an empty string.
 */
package com.dorvero.android.ads.common.vast.model;

import android.content.Context;
import android.text.TextUtils;

import com.dorvero.android.ads.util.Utility;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public final class VastResponse {
	public String version;
	public List<VastAdEntry> ads;
	/**
	 * Set to the text of the Error element by the parser; empty when none was read.
	 */
	public String adTag = "";

	// Picks the highest-bitrate file; a non-video result is replaced by one with an empty url
	private MediaFile chooseMediaFile(MediaFile mediaFileRequested) {
		// A missing ad, creative or linear throws here; getMediaUrl catches it.
		List<MediaFile> mediaFiles = ads.get(0).adDetail.creatives.get(0).linear.mediaFiles;
		MediaFile chosenMediaFile = mediaFileRequested;
		for (MediaFile mediaFile : mediaFiles) {
			if (mediaFile.bitrate == null || TextUtils.isEmpty(mediaFile.bitrate)) {
				continue;
			}
			// Starting from the requested file, bitrates 300, 800, 500 end on 800; a nonnumeric
			// bitrate throws NumberFormatException.
			if (Integer.parseInt(chosenMediaFile.bitrate) < Integer.parseInt(mediaFile.bitrate)) {
				chosenMediaFile = mediaFile;
			}
		}
		// For example, "video/mp4" is kept, while a type lacking "video" or "Video" yields a file
		// with an empty url.
		if (chosenMediaFile.type.contains("video") || chosenMediaFile.type.contains("Video")) {
			return chosenMediaFile;
		} else {
			chosenMediaFile = new MediaFile();
			chosenMediaFile.url = "";
			return chosenMediaFile;
		}
	}

	// Picks the highest-bitrate video file whose bitrate differs from the requested one
	private MediaFile chooseFallbackMediaFile(MediaFile mediaFileRequested) {
		List<MediaFile> mediaFiles = ads.get(0).adDetail.creatives.get(0).linear.mediaFiles;
		MediaFile chosenMediaFile = null;
		// An empty list returns null.
		int size = mediaFiles.size();
		if (size > 0) {
			// The first file is the starting choice whatever its bitrate or type.
			chosenMediaFile = ads.get(0).adDetail.creatives.get(0).linear.mediaFiles.get(0);
			for (int i = 1; i < size; i++) {
				MediaFile mediaFile = ads.get(0).adDetail.creatives.get(0).linear.mediaFiles.get(i);
				if (mediaFile.bitrate == null || TextUtils.isEmpty(mediaFile.bitrate)) {
					continue;
				}
				// For example, with files at 300, 500 and 800 in any order and a first choice of
				// 800, the result is 500. The first file gives way to any such file when it is the
				// first choice or no video. With a single file, that same file is returned.
				if ((chosenMediaFile != mediaFileRequested && (chosenMediaFile.type.contains("video") || chosenMediaFile.type.contains("Video"))
						&& Integer.parseInt(chosenMediaFile.bitrate) >= Integer.parseInt(mediaFile.bitrate))
						|| mediaFile.bitrate.equals(mediaFileRequested.bitrate)
						|| !(mediaFile.type.contains("video") || mediaFile.type.contains("Video"))) {
					continue;
				}
				chosenMediaFile = mediaFile;
			}
			return chosenMediaFile;
		} else {
			return chosenMediaFile;
		}
	}

	public String getMediaUrl(Context context) {
		String finalUrl = "";
		MediaFile firstPreferenceMediaFile;
		MediaFile secondPreferenceMediaFile;
		try {
			Utility.getHeight(context);
			Utility.getWidth(context);
			// Each level is checked for null, but get(0) on an empty list throws; the catch then
			// returns an empty string.
			if (ads != null && ads.get(0) != null && ads.get(0).adDetail != null && ads.get(0).adDetail.creatives != null && ads.get(0).adDetail.creatives.get(0) != null && ads.get(0).adDetail.creatives.get(0).linear != null
					&& ads.get(0).adDetail.creatives.get(0).linear.mediaFiles != null) {
				MediaFile mediaFileRequested = ads.get(0).adDetail.creatives.get(0).linear.mediaFiles.get(0);
				if (mediaFileRequested.bitrate == null) {
					finalUrl = mediaFileRequested.url;
					try {
						final URL url = new URL(finalUrl);
					} catch (final MalformedURLException e) {
						if (finalUrl.startsWith("//"))
							finalUrl = "http:" + finalUrl;
						else
							finalUrl = "http://" + finalUrl;
					}
				} else {
					firstPreferenceMediaFile = chooseMediaFile(mediaFileRequested);
					// The fallback is chosen against the first preference, so its bitrate differs
					// whenever another video file with a bitrate exists.
					secondPreferenceMediaFile = chooseFallbackMediaFile(firstPreferenceMediaFile);

					new StringBuilder("FIRST:").append(firstPreferenceMediaFile.bitrate).append(" Second:").append(secondPreferenceMediaFile.bitrate);
					String networkType = Utility.getNetworkState(context);

					// A network state of 1 takes the first preference, labelled Wifi in the log
					// below; any other number takes the fallback, and a nonnumeric state throws.
					if (Integer.parseInt(networkType) == 1) {
						finalUrl = firstPreferenceMediaFile.url;
					} else {
						finalUrl = secondPreferenceMediaFile.url;
					}
					new StringBuilder("Connection:").append(((Integer.parseInt(networkType) == 1) ? "Wifi" : "2G")).append(" URL:").append(finalUrl);

					try {
						final URL url = new URL(finalUrl);
					} catch (final MalformedURLException e) {
						if (finalUrl.startsWith("//"))
							finalUrl = "http:" + finalUrl;
						else
							finalUrl = "http://" + finalUrl;
					}

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a null fallback, makes the result an empty string.
			finalUrl = "";
		}

		return finalUrl;
	}
}
