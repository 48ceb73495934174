/*
 * Wraps one ad payload held in a JSONObject, reads its text and image assets on demand, and binds
 * it to a host layout in renderAd. renderAd stores the ad view, container and optional media view
 * that click handlers, visibility checks and trackers later read, so it must run before the
 * attach, scroll and visibility callbacks do any work. Visibility is the on-screen share of the
 * container, rechecked on scroll and after a delay; at 50 percent the impression trackers fire
 * once on a background thread. Clicks send click trackers on another thread, then open the link,
 * with one retry through an alternate URL.
 */
package com.dorvero.android.ads.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.mediation.VmaxMediationSelector;
import com.dorvero.android.ads.nativeads.VmaxImage;
import com.dorvero.android.ads.nativeads.VmaxNativeMediaView;
import com.dorvero.android.ads.tracking.HttpHelper;
import com.dorvero.android.ads.util.IntentUtils;
import com.dorvero.android.ads.util.NetUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the container's scroll listener and attach-state listener, so visibility is
 * rechecked on scroll and the scroll hook follows the container on and off the window.
 */
public final class NativeAd implements ViewTreeObserver.OnScrollChangedListener,
		View.OnAttachStateChangeListener {

	/**
	 * Source of every asset and tracker list; besides JSON values, some keys are read back as
	 * ImageView and VmaxNativeMediaView objects, so callers store live objects in it.
	 */
	private JSONObject adData;

	/**
	 * Set by renderAd only when the payload has a mediaView entry; when present, impression URLs
	 * are handed to it instead of being requested here, and visibility drives its play and pause.
	 */
	VmaxNativeMediaView mediaView;
	/**
	 * Filled as a side effect of hasAdChoiceAction and read by the ad-choice button's click
	 * handler.
	 */
	public String adChoiceActionUrl;
	private ImageView adChoiceButton;
	/**
	 * Latches once the first impression pass starts; trackImpression returns early afterwards.
	 */
	private boolean impressionFired = false;
	VmaxAdListener adListener = null;
	/**
	 * Overwritten by enableMediation from the adapter name.
	 */
	public String networkName = "Vmax";

	/**
	 * When true, impressions go through the ad view's mediation hook and renderAd hands the views
	 * to the mediation selector instead of wiring clicks here.
	 */
	private boolean mediated;
	private String mediationAdapterName; // Adapter name if mediated
	private VmaxMediationSelector mediationSelector;

	/**
	 * Makes visible and hidden reporting edge-triggered for ads without a media view: each report
	 * sets one flag and clears the other, so repeated scrolls on the same side report nothing.
	 */
	private boolean visibleReported = false;
	private boolean hiddenReported = false;

	boolean nativeFlag = false;

	Context context;
	VmaxAdView adView;

	private ViewGroup adContainer;

	/**
	 * Lazily created caches that the image getters refill from adData on every call.
	 */
	private VmaxImage iconImage = null;
	private VmaxImage adChoiceIconImage = null;

	private VmaxImage bannerImage = null;
	private VmaxImage mainImage = null;
	private VmaxImage mediumImage = null;
	private VmaxImage tileImage = null;

	/**
	 * Destination chosen by processClick and possibly replaced by launchViaFallBack; openLink
	 * parses it, so it must be non-null by then.
	 */
	private String clickUrl;

	/**
	 * True while linkFallback has not been tried, meaning clickUrl came from linkUrl;
	 * launchViaFallBack clears it so the fallback is tried at most once.
	 */
	private boolean useFallbackUrl;

	/**
	 * Minus one until processClick checks an explicit view list, then 1 if every listed view was
	 * found under the target view and 0 as soon as one was not.
	 */
	private int clickableViewState = -1;

	/**
	 * Impression URLs stay recorded for the object's lifetime, so each fires once; the click map
	 * is cleared after every click pass, so it only drops duplicates within one click.
	 */
	private HashMap<String, Boolean> firedImpressionTrackers;
	private HashMap<String, Boolean> firedClickTrackers;

	public NativeAd(JSONObject jObj, Context context) {
		super();
		this.context = context;

		firedImpressionTrackers = new HashMap<String, Boolean>();
		firedClickTrackers = new HashMap<String, Boolean>();

		adData = jObj;
	}

	/**
	 * Returns the percentage of the view's area on screen, or -1 when the view is null, not shown,
	 * or has no visible rectangle. Example: a 200 by 100 view with a visible rectangle of 200 by
	 * 50 gives 10000 * 100 / 20000 = 50. The int cast truncates, so 49.9 becomes 49 and misses the
	 * 50 threshold used elsewhere.
	 */
	public static int visiblePercent(View v) {
		if (v == null || !v.isShown()) {
			return -1;
		} else {
			Rect rect = new Rect();
			if (v.getGlobalVisibleRect(rect)) {
				double visible_percent = (rect.width() * rect.height() * 100.0)
						/ (v.getWidth() * v.getHeight());
				return (int) visible_percent;

			} else {
				return -1;
			}
		}
	}

	/**
	 * Returns the raw entry or null when adData is null or lacks the key; callers cast the result,
	 * so a value of another type throws ClassCastException in the caller.
	 */
	private Object getAdValue(String key) {
		if (adData != null && adData.has(key)) {
			try {
				return adData.get(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Below 50 percent, including the -1 not-visible result, nothing happens. Click handlers pass
	 * 51 so a click also counts as the impression if none was sent.
	 */
	private void trackImpression(int viewPercent) {
		if (impressionFired || viewPercent < 50) {
			return;
		}

		Thread impressionThread = new Thread() {
			public void run() {

				// Mediated ads report through the ad view instead of the payload's tracker list.
				if (mediated) {
					adView.hitMediationImpression();
				} else {
					// process impression trackers
					if (adData != null && adData.has("impTrackers")) {
						try {
							JSONArray jArrImpressionTrackers = adData
									.getJSONArray("impTrackers");
							if (jArrImpressionTrackers != null
									&& jArrImpressionTrackers.length() > 0) {
								for (int i = 0; i < jArrImpressionTrackers
										.length(); i++) {
									String impressionUrl = jArrImpressionTrackers
											.getString(i);
									// Each URL is sent once per ad, even across repeated renders;
									// duplicates within the array are skipped too.
									if (!firedImpressionTrackers
											.containsKey(impressionUrl)) {
										firedImpressionTrackers.put(
												impressionUrl, true);

										// Without a media view the URL is requested directly; with
										// one it is queued on the media view, which decides when
										// to send it.
										if (mediaView == null) {
											new HttpHelper().new HttpRequestTask(
													impressionUrl.trim(), null,
													null,
													NetUtils.getUserAgentHeader(context),
													0, context).execute();
										} else {
											// add these to the impression
											// list of the native media view

											List<String> impressionURLList = new ArrayList<String>();
											impressionURLList
													.add(impressionUrl);
											mediaView
													.addBodyImpressionToImpressionList(impressionURLList);
										}
									}

								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}
				// This callback runs on the background thread, not the UI thread.
				if (adView != null) {
					adView.onImpressionFired();
				}

			}
		};
		impressionThread.start();
		// Set on the caller's thread right after start, so a second call cannot start another pass
		// even while this one is still running.
		impressionFired = true;

	}

	/**
	 * Synchronized on this ad so overlapping checks do not interleave play and pause calls. At 50
	 * percent or more it starts the video the first time, or resumes it later unless already
	 * resumed or finished; below that it pauses a started video once.
	 */
	private synchronized void handleVideoVisibility(int viewPercent,
			VmaxNativeMediaView mediaView) {

		if (viewPercent >= 50) {
			mediaView.sendStatusForAdInView();

			if (mediaView.isStartVideoFired()) {
				if (!mediaView.isVideoAlreadyResumed()
						&& !mediaView.isVideoCompleted()) {
					mediaView.handleResumeVideo();
					// For video ads, visible and hidden notifications come only from these resume
					// and pause transitions, not from the flag pair in onScrollChanged.
					adView.onNativeAdVisible();
				}
			} else {
				mediaView.startVideo();
			}
		} else {
			// false or -1 anyway not visible
			if (mediaView.isStartVideoFired()
					&& !mediaView.isVideoAlreadyPaused()) {
				mediaView.handlePauseVideo();
				adView.onNativeAdHidden();
			}
		}
	}

	/**
	 * Picks the click URL and attaches click handlers; with no URL or a null target view none is
	 * attached. With a view list, handlers go on exactly those views, and only if all are found by
	 * id under the target; without one, every direct child of a target ViewGroup, or the target
	 * itself, gets one.
	 */
	private void processClick(final View view, final List<View> listofView) {

		try {

			if (view != null) {
				clickUrl = (String) getAdValue("linkUrl");
				if (clickUrl != null && !TextUtils.isEmpty(clickUrl)) {
					// Here true records that linkFallback remains untried, for launchViaFallBack.
					useFallbackUrl = true;
				} else {
					// no link url, use the fallback
					useFallbackUrl = false;
					clickUrl = (String) getAdValue("linkFallback");
				}

				if (listofView != null) {

					if (clickUrl != null && !clickUrl.equals("")) {
						// check whether view exists in views tree
						for (int i = 0; i < listofView.size(); i++) {
							// The check is by id: a listed view counts as found if any view with
							// the same id exists under the target.
							View tempView = view.findViewById(listofView.get(i)
									.getId());
							if (tempView != null) {
								clickableViewState = 1;
							} else {
								clickableViewState = 0;
								break;
							}
						}
						if (clickableViewState == 1) {
							for (int i = 0; i < listofView.size(); i++) {
								listofView.get(i).setOnClickListener(
										new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												// The interaction callbacks run only when a listener
												// is set; tracking and opening the link below run
												// either way.
												if (adListener != null) {
													adView.setAdState(VmaxAdView.AdState.STATE_AD_INTERACTED);
													adListener.onAdClick();
													adView.handleAdClick();
												}
												trackImpression(51);
												if (mediaView != null) {
													mediaView.performImpressionTask();
												}
												// Click trackers are sent off the UI thread while
												// openLink runs at once on the thread handling the
												// click.
												Thread thread = new Thread() {
													public void run() {
														// process click
														// impression trackers
														if (adData != null
																&& adData.has("clickTrackers")) {
															try {
																JSONArray jArrClickTrackers = adData
																		.getJSONArray("clickTrackers");
																if (jArrClickTrackers != null
																		&& jArrClickTrackers
																				.length() > 0) {
																	for (int i = 0; i < jArrClickTrackers
																			.length(); i++) {
																		String clickUrl = jArrClickTrackers
																				.getString(i);
																		if (!firedClickTrackers
																				.containsKey(clickUrl)) {
																			firedClickTrackers
																					.put(clickUrl,
																							true);
																			new HttpHelper().new HttpRequestTask(
																					clickUrl.trim(),
																					null,
																					null,
																					NetUtils.getUserAgentHeader(context),
																					0,
																					context)
																					.execute();
																		}

																	}
																	// Clearing after the loop means the next click sends
																	// the same trackers again.
																	firedClickTrackers
																			.clear();
																}
															} catch (JSONException e) {
																e.printStackTrace();
															}
														}

													}
												};
												thread.start();
												openLink();
											}
										});
							}
						}

					}

				} else {
					if (clickUrl != null && !clickUrl.equals("")) {
						// For a ViewGroup target only direct children get handlers; deeper
						// descendants and the group itself do not.
						if (view instanceof ViewGroup) {
							ViewGroup viewGroup = (ViewGroup) view;
							for (int i = 0; i < viewGroup.getChildCount(); i++) {
								viewGroup.getChildAt(i).setOnClickListener(
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												if (adListener != null) {
													adView.setAdState(VmaxAdView.AdState.STATE_AD_INTERACTED);
													adListener.onAdClick();
													adView.handleAdClick();
												}
												trackImpression(51);
												if (mediaView != null) {
													mediaView.performImpressionTask();
												}
												Thread thread = new Thread() {
													public void run() {
														// process click
														// impression trackers
														if (adData != null
																&& adData.has("clickTrackers")) {
															try {
																JSONArray jArrClickTrackers = adData
																		.getJSONArray("clickTrackers");
																if (jArrClickTrackers != null
																		&& jArrClickTrackers
																				.length() > 0) {
																	for (int i = 0; i < jArrClickTrackers
																			.length(); i++) {
																		String clickUrl = jArrClickTrackers
																				.getString(i);

																		if (!firedClickTrackers
																				.containsKey(clickUrl)) {
																			firedClickTrackers
																					.put(clickUrl,
																							true);

																			new HttpHelper().new HttpRequestTask(
																					clickUrl.trim(),
																					null,
																					null,
																					NetUtils.getUserAgentHeader(context),
																					0,
																					context)
																					.execute();
																		}

																	}
																	firedClickTrackers
																			.clear();
																}
															} catch (JSONException e) {
																e.printStackTrace();
															}
														}

													}
												};
												thread.start();

												openLink();
											}
										});
							}
						} else {
							// Same handler as above, attached to a single non-group view.
							view.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (adListener != null) {
										adView.setAdState(VmaxAdView.AdState.STATE_AD_INTERACTED);
										adListener.onAdClick();
										adView.handleAdClick();
									}
									trackImpression(51);
									if (mediaView != null) {
										mediaView.performImpressionTask();
									}
									Thread thread = new Thread() {
										public void run() {
											// process click impression
											// trackers
											if (adData != null
													&& adData
															.has("clickTrackers")) {
												try {
													JSONArray jArrClickTrackers = adData
															.getJSONArray("clickTrackers");
													if (jArrClickTrackers != null
															&& jArrClickTrackers
																	.length() > 0) {
														for (int i = 0; i < jArrClickTrackers
																.length(); i++) {
															String clickUrl = jArrClickTrackers
																	.getString(i);
															if (!firedClickTrackers
																	.containsKey(clickUrl)) {
																firedClickTrackers
																		.put(clickUrl,
																				true);

																new HttpHelper().new HttpRequestTask(
																		clickUrl.trim(),
																		null,
																		null,
																		NetUtils.getUserAgentHeader(context),
																		0,
																		context)
																		.execute();
															}

														}
														firedClickTrackers
																.clear();
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}

										}
									};
									thread.start();
									openLink();
								}
							});
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure while reading values or attaching handlers is printed, and handlers
			// already attached stay in place.
			e.printStackTrace();
		}

	}

	/**
	 * Adds this object as scroll listener and queues a delayed check, so visibility is evaluated
	 * once even if nothing ever scrolls. An IllegalStateException from the observer is printed and
	 * then no check is queued.
	 */
	private void registerScrollObserver(ViewGroup container) {
		try {
			container.getViewTreeObserver()
					.addOnScrollChangedListener(this);
			scheduleVisibilityCheck();
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
		}
	}

	/**
	 * True when adchoiceActionURL holds a non-empty string, stored in adChoiceActionUrl as a side
	 * effect; a non-string value throws ClassCastException, which only JSONException handling here
	 * does not catch.
	 */
	private boolean hasAdChoiceAction() {
		if (adData != null) {
			if (adData.has("adchoiceActionURL")) {
				try {
					adChoiceActionUrl = (String) adData
							.get("adchoiceActionURL");

					if (adChoiceActionUrl != null
							&& !TextUtils.isEmpty(adChoiceActionUrl)) {
						return true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return false;
	}

	/**
	 * Link for the media view: prefers linkUrl when non-empty and some activity can handle it,
	 * else linkFallback if present. If linkUrl fails that test and no linkFallback exists, linkUrl
	 * is still returned; null when neither key exists.
	 */
	private String getClickLinkUrl() {
		String linkUrl = null;
		if (adData != null) {
			if (adData.has("linkUrl")) {

				try {
					linkUrl = (String) getAdValue("linkUrl");

					if ((linkUrl == null
							|| linkUrl.isEmpty()
							|| !IntentUtils.isIntentActivityAvailable(context,
									linkUrl))
							&& adData.has("linkFallback")) {
						linkUrl = (String) getAdValue("linkFallback");
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (adData.has("linkFallback")) {
				try {
					linkUrl = (String) getAdValue("linkFallback");

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return linkUrl;

	}

	/**
	 * Tries in order: an activity that handles clickUrl directly; for an intent URI, the parsed
	 * intent limited to browsable targets, then its browser_fallback_url extra, then the payload's
	 * linkFallback. Any other scheme with no handler opens nothing.
	 */
	private void openLink() {

		Uri uri = Uri.parse(clickUrl);

		boolean appExists = IntentUtils.isIntentActivityAvailable(context,
				uri.toString());
		String scheme = uri.getScheme();
		// If an app is supposed to be launched
		if (appExists) {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// NEW_TASK lets startActivity work from a context that is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else if ("intent".equals(scheme)) {
			// if direct launch failed

			Intent intent = null;
			try {
				intent = Intent.parseUri(uri.toString(),
						Intent.URI_INTENT_SCHEME);
				// Requiring BROWSABLE and clearing component and selector stop the intent URI from
				// naming a specific component directly.
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
				intent.setSelector(null);

				if (IntentUtils.deviceCanHandleIntent(context, intent)) {
					context.startActivity(intent);
				} else {
					Intent innerIntent = new Intent(Intent.ACTION_VIEW);
					String finalUrl = intent
							.getStringExtra("browser_fallback_url");

					// If the extra's URL has no handler, the payload's fallback is tried.
					if (IntentUtils.isIntentActivityAvailable(context, finalUrl)) {
						innerIntent.setData(Uri.parse(finalUrl));
						innerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(innerIntent);
					} else {
						launchViaFallBack();
					}
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Runs at most once per chain: it clears useFallbackUrl before re-entering openLink, so a
	 * second failure ends there. Example: an unresolvable intent URI loads linkFallback and
	 * retries; if that also fails nothing more happens. It also replaces clickUrl, so later clicks
	 * on the same handlers open the fallback directly.
	 */
	private void launchViaFallBack() {
		if (useFallbackUrl) {
			clickUrl = (String) getAdValue("linkFallback");
			useFallbackUrl = false;
			// without a fallback url there is nothing to open
			if (clickUrl != null) {
				openLink();
			}
		}
	}

	/**
	 * Text getters return null when adData or the key is missing; a non-string value throws
	 * ClassCastException to the caller.
	 */
	public final String getTitle() {
		String adTitle = null;
		if (adData != null) {
			if (adData.has("title")) {
				try {
					adTitle = (String) adData.get("title");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return adTitle;
	}

	/**
	 * The image view's content description names the asset, matched case-insensitively against
	 * four fixed names, and is cleared once read; a null description makes the toString call
	 * throw. An unmatched name or an asset without URL queues nothing.
	 */
	final void queueImageDownload(ImageView imageView,
			HashSet<NativeImageDownload> dataImageDownload) {
		String url = null;
		String imageType = imageView.getContentDescription().toString();
		imageView.setContentDescription(null);
		if (imageType != null
				&& imageType.equalsIgnoreCase("NativeImageMain")) {
			VmaxImage mImage = getMainImage();
			if (mImage != null) {
				if (mImage.getUrl() != null
						&& !TextUtils.isEmpty(mImage.getUrl())) {
					url = mImage.getUrl();
				}
			}
		} else if (imageType != null
				&& imageType.equalsIgnoreCase("NativeImageMedium")) {
			VmaxImage mImage = getMediumImage();
			if (mImage != null) {
				if (mImage.getUrl() != null
						&& !TextUtils.isEmpty(mImage.getUrl())) {
					url = mImage.getUrl();
				}
			}
		} else if (imageType != null
				&& imageType.equalsIgnoreCase("NativeImageTile")) {
			VmaxImage mImage = getTileImage();
			if (mImage != null) {
				if (mImage.getUrl() != null
						&& !TextUtils.isEmpty(mImage.getUrl())) {
					url = mImage.getUrl();
				}
			}
		} else if (imageType != null
				&& imageType.equalsIgnoreCase("NativeImageBanner")) {
			VmaxImage mImage = getBannerImage();
			if (mImage != null) {
				if (mImage.getUrl() != null
						&& !TextUtils.isEmpty(mImage.getUrl())) {
					url = mImage.getUrl();
				}
			}
		}

		if (url != null) {
			dataImageDownload
					.add(new NativeImageDownload(url, imageView, 320, 200));
		}

	}

	/**
	 * Switches the ad to mediated mode and derives networkName from substrings of the adapter
	 * name, falling back to "Vmax" for a null or unrecognised name. Must be called before renderAd
	 * to affect it.
	 */
	public final void enableMediation(String mediationAdapterName,
			VmaxMediationSelector selector) {
		this.mediationSelector = selector;
		this.mediated = true;
		this.mediationAdapterName = mediationAdapterName;
		if (this.mediationAdapterName != null) {
			if (this.mediationAdapterName
					.indexOf("GooglePlayServicesNative") != -1) {
				networkName = "admob";
			} else if (this.mediationAdapterName.indexOf("Inmobi") != -1) {
				networkName = "inmobi";
			} else if (this.mediationAdapterName.indexOf("FaceBookNative") != -1) {
				networkName = "facebook";
			} else {
				networkName = "Vmax";
			}
		} else {
			networkName = "Vmax";
		}

	}

	public final String getDescription() {
		String adDescription = null;
		if (adData != null) {
			if (adData.has("desc")) {
				try {
					adDescription = (String) adData.get("desc");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return adDescription;
	}

	public final String getRating() {
		String rating = null;
		if (adData != null) {
			if (adData.has("rating")) {
				try {
					rating = (String) adData.get("rating");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return rating;
	}

	/**
	 * Image getters return the same cached object every call, never null, refilled from adData.
	 * Sizes are stored as strings and parsed; the first exception stops filling, keeping values
	 * from earlier calls or defaults. Example: imageIcon_width "abc" keeps the URL but skips
	 * width, height and image view.
	 */
	public final VmaxImage getIconImage() {

		try {

			String iconUrl = null;
			int width = 0;
			int height = 0;
			ImageView imageIconViewFetched = null;

			if (iconImage == null) {
				iconImage = new VmaxImage();
			}

			if (adData != null) {

				if (adData.has("imageIcon")) {
					iconUrl = (String) adData.get("imageIcon");
					if (iconImage != null) {
						iconImage.setUrl(iconUrl);
					}
				}

				if (adData.has("imageIcon_width")) {
					width = Integer.parseInt((String) adData
							.get("imageIcon_width"));
					if (iconImage != null) {
						iconImage.setWidth(width);
					}
				}
				if (adData.has("imageIcon_height")) {
					height = Integer.parseInt((String) adData
							.get("imageIcon_height"));
					if (iconImage != null) {
						iconImage.setHeight(height);
					}
				}

				if (adData.has("imageIcon_imageView")) {
					imageIconViewFetched = (ImageView) adData
							.get("imageIcon_imageView");
					if (iconImage != null) {
						iconImage.setImageView(imageIconViewFetched);
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iconImage;
	}

	/**
	 * Like getIconImage, but failures are dropped without printing.
	 */
	public final VmaxImage getMediumImage() {

		try {

			String mediumUrl = null;
			int width = 0;
			int height = 0;
			ImageView imageMediumView = null;

			if (mediumImage == null) {
				mediumImage = new VmaxImage();
			}

			if (adData != null) {

				if (adData.has("imageMedium")) {
					mediumUrl = (String) adData.get("imageMedium");
					if (mediumImage != null) {
						mediumImage.setUrl(mediumUrl);
					}
				}
				if (adData.has("imageMedium_width")) {
					width = Integer.parseInt((String) adData
							.get("imageMedium_width"));
					if (mediumImage != null) {
						mediumImage.setWidth(width);
					}
				}
				if (adData.has("imageMedium_height")) {
					height = Integer.parseInt((String) adData
							.get("imageMedium_height"));
					if (mediumImage != null) {
						mediumImage.setHeight(height);
					}
				}
				if (adData.has("imageMedium_imageView")) {
					imageMediumView = (ImageView) adData
							.get("imageMedium_imageView");
					if (mediumImage != null) {
						mediumImage.setImageView(imageMediumView);
					}
				}

			}
		} catch (Exception e) {
		}
		return mediumImage;

	}

	public final String getCtaText() {
		String callToAction = null;
		if (adData != null) {
			if (adData.has("ctaText")) {
				try {

					callToAction = (String) adData.get("ctaText");

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return callToAction;
	}

	public final VmaxImage getMainImage() {

		try {

			String mainImageUrl = null;
			int mainImageWidth = 0;
			int mainImageHeight = 0;
			ImageView mainImageViewFetched = null;

			if (mainImage == null) {
				mainImage = new VmaxImage();
			}

			if (adData != null) {

				if (adData.has("imageMain")) {
					mainImageUrl = (String) adData.get("imageMain");
					if (mainImage != null) {
						mainImage.setUrl(mainImageUrl);
					}
				}

				if (adData.has("imageMain_width")) {
					mainImageWidth = Integer.parseInt((String) adData
							.get("imageMain_width"));
					if (mainImage != null) {
						mainImage.setWidth(mainImageWidth);
					}
				}
				if (adData.has("imageMain_height")) {
					mainImageHeight = Integer.parseInt((String) adData
							.get("imageMain_height"));
					if (mainImage != null) {
						mainImage.setHeight(mainImageHeight);
					}
				}

				if (adData.has("imageMain_imageView")) {
					mainImageViewFetched = (ImageView) adData
							.get("imageMain_imageView");
					if (mainImage != null) {
						mainImage.setImageView(mainImageViewFetched);
					}
				}

			}
		} catch (Exception e) {

		}
		return mainImage;
	}

	/**
	 * Returns the stored object as is; renderAd casts it to VmaxNativeMediaView.
	 */
	public final Object getMediaView() {

		if (adData != null) {
			if (adData.has("mediaView")) {
				try {
					return adData.get("mediaView");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public final Object getAdChoiceView() {
		if (adData != null) {
			if (adData.has("adChoiceView")) {
				try {
					return adData.get("adChoiceView");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Defaults to "Vmax" when the payload has no type key, but null when there is no payload at
	 * all.
	 */
	public final String getAdType() {
		String adType = null;
		if (adData != null) {
			if (adData.has("type")) {
				try {
					adType = (String) adData.get("type");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				adType = "Vmax";
			}
		} else {
			adType = null;
		}
		return adType;

	}

	public final VmaxImage getTileImage() {

		try {

			String tileUrl = null;
			int width = 0;
			int height = 0;
			ImageView imageTileView = null;

			if (tileImage == null) {
				tileImage = new VmaxImage();
			}

			if (adData != null) {

				if (adData.has("imageTile")) {
					tileUrl = (String) adData.get("imageTile");
					if (tileImage != null) {
						tileImage.setUrl(tileUrl);
					}
				}
				if (adData.has("imageTile_width")) {
					width = Integer.parseInt((String) adData
							.get("imageTile_width"));
					if (tileImage != null) {
						tileImage.setWidth(width);
					}
				}
				if (adData.has("imageTile_height")) {
					height = Integer.parseInt((String) adData
							.get("imageTile_height"));
					if (tileImage != null) {
						tileImage.setHeight(height);
					}
				}
				if (adData.has("imageTile_imageView")) {
					imageTileView = (ImageView) adData.get("imageTile_imageView");
					if (tileImage != null) {
						tileImage.setImageView(imageTileView);
					}
				}

			}
		} catch (Exception e) {

		}
		return tileImage;
	}

	public final VmaxImage getBannerImage() {

		try {

			String bannerUrl = null;
			int width = 0;
			int height = 0;
			ImageView imageBannerView = null;

			if (bannerImage == null) {
				bannerImage = new VmaxImage();
			}

			if (adData != null) {

				if (adData.has("imageBanner")) {
					bannerUrl = (String) adData.get("imageBanner");
					if (bannerImage != null) {
						bannerImage.setUrl(bannerUrl);
					}
				}
				if (adData.has("imageBanner_width")) {
					width = Integer.parseInt((String) adData
							.get("imageBanner_width"));
					if (bannerImage != null) {
						bannerImage.setWidth(width);
					}
				}
				if (adData.has("imageBanner_height")) {
					height = Integer.parseInt((String) adData
							.get("imageBanner_height"));
					if (bannerImage != null) {
						bannerImage.setHeight(height);
					}
				}
				if (adData.has("imageBanner_imageView")) {
					imageBannerView = (ImageView) adData
							.get("imageBanner_imageView");
					if (bannerImage != null) {
						bannerImage.setImageView(imageBannerView);
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bannerImage;
	}

	public final VmaxImage getAdChoiceIconImage() {

		try {

			String adChoiceIconUrl;
			int width;
			int height;
			ImageView imageAdChoiceIconView = null;

			if (adChoiceIconImage == null) {
				adChoiceIconImage = new VmaxImage();
			}
			if (adData != null) {

				if (adData.has("imageAdChoiceIcon")) {
					adChoiceIconUrl = (String) adData.get("imageAdChoiceIcon");
					if (adChoiceIconImage != null) {
						adChoiceIconImage.setUrl(adChoiceIconUrl);
					}
				}
				if (adData.has("imageAdChoiceIcon_width")) {
					width = Integer.parseInt((String) adData
							.get("imageAdChoiceIcon_width"));
					if (adChoiceIconImage != null) {
						adChoiceIconImage.setWidth(width);
					}
				}
				if (adData.has("imageAdChoiceIcon_height")) {
					height = Integer.parseInt((String) adData
							.get("imageAdChoiceIcon_height"));
					if (adChoiceIconImage != null) {
						adChoiceIconImage.setHeight(height);
					}
				}
				if (adData.has("imageAdChoiceIcon_imageView")) {
					imageAdChoiceIconView = (ImageView) adData
							.get("imageAdChoiceIcon_imageView");
					if (adChoiceIconImage != null) {
						adChoiceIconImage.setImageView(imageAdChoiceIconView);
					}
				}

			}
		} catch (Exception e) {
		}
		return adChoiceIconImage;
	}

	public final String getDescription2() {
		String desc2 = null;
		if (adData != null) {
			if (adData.has("desc2")) {
				try {

					desc2 = (String) adData.get("desc2");

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return desc2;
	}

	public final String getAdChoiceUrl() {

		String adChoiceUrl = null;
		if (adData != null) {
			if (adData.has("adChoiceUrl")) {
				try {
					adChoiceUrl = (String) adData.get("adChoiceUrl");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return adChoiceUrl;
	}

	@Override
	public void onScrollChanged() {
		try {
			boolean onConfig = adData.has("onConfigChangeHappened");
			if (!onConfig || !(Boolean) getAdValue("onConfigChangeHappened")) {
				if (mediaView == null || !mediaView.isNativeFullscreen()) {

					int percentVisible = visiblePercent(adContainer);

					// first event to notify once to player.
					trackImpression(percentVisible);
					if (mediaView != null) {
						handleVideoVisibility(percentVisible, mediaView);
					} else if (percentVisible >= 50) {
						// With adView still null neither flag changes, so the first report happens
						// once renderAd has set it.
						if (!visibleReported && adView != null) {
							visibleReported = true;
							hiddenReported = false;
							adView.onAdView(2);
							adView.onNativeAdVisible();
						}
					} else {
						if (!hiddenReported && adView != null) {
							visibleReported = false;
							hiddenReported = true;
							adView.onAdView(1);
							adView.onNativeAdHidden();
						}

					}
				}
			} else {
				// new Handler() binds to the current thread's Looper, here the UI thread that
				// delivers scroll callbacks.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							adData.remove("onConfigChangeHappened");
						} catch (Exception e) {

						}
					}
				}, 1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onViewAttachedToWindow(View v) {
		// Each attach registers the scroll listener again and queues another delayed check.
		registerScrollObserver(adContainer);
	}

	/**
	 * Unregisters the scroll observer when detached from window.
	 */
	@Override
	public void onViewDetachedFromWindow(View v) {

		// adContainer is set by renderAd before this listener is added, so it is non-null here.
		ViewTreeObserver viewTreeObserver = adContainer
				.getViewTreeObserver();
		try {
			viewTreeObserver.removeOnScrollChangedListener(this);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both are no-ops until renderAd has set adView.
	 */
	public final void pauseAd() {
		if (adView != null) {
			adView.pauseRefresh();
		}

	}

	public final void resumeAd() {
		if (adView != null) {
			adView.resumeRefresh();
		}
	}

	/**
	 * Marks the given ad view as failed and reports error code "1010" with a rendering message; a
	 * null view is ignored.
	 */
	public static void reportRenderError(VmaxAdView vmaxAdView) {
		if (vmaxAdView != null) {
			vmaxAdView.adErrorOccurred = true;
			vmaxAdView.adState = VmaxAdView.AdState.STATE_AD_ERROR;
			VmaxAdError error = VmaxAdError.getErrorList().get(
					"1010");
			error.setErrorDescription("Error in rendering native Ad");
			vmaxAdView.reportAdError(error);
		}
	}

	/**
	 * Binds the ad to the host layout; with a null vmaxAdView nothing happens. adView and
	 * adContainer are stored first because the ad-choice setup, click handlers and impression
	 * check below all read them.
	 */
	public final void renderAd(VmaxAdView vmaxAdView,
			RelativeLayout parentLayout, final View targetView,
			final List<View> listOfViews) {
		if (vmaxAdView != null) {
			adView = vmaxAdView;
			adContainer = parentLayout;

			LinearLayout adlayout = null;
			// A layout view named vmax_adchoice_action is reused when present, hiding
			// vmax_adChoiceLayout; otherwise a transparent button is added at the top right of
			// parentLayout.
			if (hasAdChoiceAction() && !mediated) {
				// add adchoice button from layout and attach listener to it

				ImageView adImage = (ImageView) adContainer
						.findViewById(context
								.getResources()
								.getIdentifier(
										"vmax_adchoice_action",
										"id",
										context.getPackageName()));

				if (adImage != null) {
					adImage.setVisibility(View.VISIBLE);
					adChoiceButton = adImage;
					adlayout = (LinearLayout) adContainer
							.findViewById(context
									.getResources()
									.getIdentifier(
											"vmax_adChoiceLayout",
											"id",
											context.getPackageName()));
					if (adlayout != null)
						adlayout.setVisibility(View.GONE);
				} else {

					adChoiceButton = new ImageButton(context);
					adChoiceButton
							.setImageResource(com.dorvero.android.ads.R.drawable.vmax_adchoices);
					adChoiceButton.setBackgroundColor(Color.TRANSPARENT);
					adChoiceButton.setPadding(5, 5, 5, 5);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					adContainer.addView(adChoiceButton, params);
				}
				if (adChoiceButton != null) {

					adChoiceButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Reads adChoiceActionUrl at click time, filled by hasAdChoiceAction
							// above.
							Uri uri = Uri.parse(adChoiceActionUrl);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							context.startActivity(intent);
						}
					});
				}
			}

			if (mediated) {
				this.mediationSelector.handleMediationImpression(adContainer,
						targetView, listOfViews);

				// Both paths mark the ad view as native and pause its refresh; pauseAd and
				// resumeAd control it afterwards.
				vmaxAdView.isVMAXNATIVEAD = true;
				vmaxAdView.pauseRefresh();

			} else {
				vmaxAdView.isVMAXNATIVEAD = true;
				vmaxAdView.pauseRefresh();

				if (adData != null && adData.has("mediaView")) {

					// The stored object must be a VmaxNativeMediaView; its link comes from
					// getClickLinkUrl, while the click handlers use processClick's own choice.
					mediaView = (VmaxNativeMediaView) getMediaView();
					mediaView.setLinkURL(getClickLinkUrl());
					mediaView.startVideo();
				}
				// process click on targetview and list of views present in it
				processClick(targetView, listOfViews);
			}
			// Runs on every render until an impression fires, and always for video ads so their
			// visibility tracking is set up. The immediate check may fire the impression; if the
			// container is not yet in a window, scroll registration waits for
			// onViewAttachedToWindow.
			if (adContainer != null
					&& (!impressionFired || mediaView != null)) {
				int percentVisible = visiblePercent(adContainer);
				trackImpression(percentVisible);
				adContainer.addOnAttachStateChangeListener(this);
				if (adContainer.getWindowToken() != null) {
					registerScrollObserver(adContainer);
					// otherwise the listener is registered when the view is
					// attached to window.
				}
			}

		}
	}

	final void scheduleVisibilityCheck() {
		// Runs onScrollChanged once, 1200 ms later, on the calling thread's Looper; any exception
		// is dropped.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					onScrollChanged();
				} catch (Exception e) {
				}

			}
		}, 1200);
	}

	public final void checkVisibilityNow() {
		// Reports visible at 50 percent or more without touching visibleReported or
		// hiddenReported, so the next scroll check may report visible again; below 50 nothing is
		// reported.
		if (visiblePercent(adContainer) >= 50 && adView != null) {
			adView.onAdView(2);
			adView.onNativeAdVisible();
		}

	}
}
