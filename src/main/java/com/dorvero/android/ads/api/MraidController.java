/*
 * Drives an ad's script bridge. The constructor posts the ad response to a handler; when the
 * message is handled, the response gets caching markup and goes to the callback. Later calls push
 * screen, feature, state and size events into the ad's web view as script. resizeAd moves the ad's
 * web view out of the ad view into a popup that createPopup builds. onDismiss takes it back out,
 * re-adding it for banners and destroying it otherwise. The close button, the back key and close
 * requests without keepOpen end in closePopup, which also tears down the shared static orientation
 * receiver. Many steps catch every exception, so a failure silently ends that step.
 */
package com.dorvero.android.ads.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.MutableContextWrapper;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dorvero.android.ads.common.AdBase;
import com.dorvero.android.ads.tracking.AdTracker;
import com.dorvero.android.ads.tracking.ClickTrackThread;
import com.dorvero.android.ads.util.Constants;
import com.dorvero.android.ads.util.IntentUtils;
import com.dorvero.android.ads.util.Utility;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public final class MraidController extends AdBase implements View.OnClickListener,
		PopupWindow.OnDismissListener, AdBase.MraidListener, Constants.MraidCommands, Constants.MraidJsonKeys, Constants.VideoAdParameters {

	/**
	 * Static and shared by every controller: closePopup and an empty response both unregister it
	 * and set it to null.
	 */
	public static OrientationReceiver orientationReceiver = null;

	/**
	 * Static; onCloseRequest clears it when the ad asks to stay open.
	 */
	public static MraidListener activeListener;

	public RelativeLayout adContainer;

	public PopupWindow popupWindow;


	/**
	 * The ad's web view while it lives in the popup. resizeAd sets it and onDismiss re-adds or
	 * destroys it. evaluateScript prefers it while it is not destroyed.
	 */
	AdWebView webView;

	/**
	 * The popup's close image, found by resizeAd. Both back-key handlers read its visibility, so
	 * it must be set before a back press reaches them.
	 */
	ImageView closeButton;

	ProgressBar progressBar;
	private View billboardView;

	boolean closeEnabled;

	public Map<String, Object> mraidProperties;

	public List<String> features;

	private int maxWidth = 0;

	private int maxHeight = 0;

	private int minWidth = 0;

	private int minHeight = 0;

	private int defaultWidth = 0;

	private int defaultHeight = 0;


	/**
	 * Parsed with Color.parseColor for the popup background, so it must stay a valid color string.
	 */
	String backgroundColor = "#000000";

	private int originalWidth = 0;

	private int currentWidth = 0;

	private int currentHeight = 0;

	private String landscapeFrameId = "vmax_frame_land";

	private String portraitFrameId = "vmax_frame_port";

	/**
	 * Bound to the looper of the constructing thread. Message 0 carries the markup under
	 * "response" and loads it with the config's headers.
	 */
	private Handler messageHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				loadMraidResponse(msg.getData().getString("response"), adConfig.headers);
				break;
			}

			}
			return true;
		}
	});

	/**
	 * Read by resizeAd: when false the close button is hidden, and back presses then no longer
	 * close the popup.
	 */
	public boolean showClose = true;

	/**
	 * Set by setOrientation; onDismiss clears it and restores the ad view's previous orientation.
	 */
	public boolean orientationChanged = false;

	/**
	 * When true, the close paths skip dismissing or collapsing the ad, and createPopup skips
	 * prepareForPopup.
	 */
	public boolean keepOpen = false;

	boolean mraidEnabled = true;

	public boolean isMraid;

	public VmaxAdView adView;

	/**
	 * When true, createPopup leaves the content view's existing layout params untouched.
	 */
	boolean expanded;

	public OrientationProperties orientationProps;

	/**
	 * The paired *Set flags record that a header was present and non-empty. createPopup applies a
	 * setting only when its flag is set, and the value is true only for "1".
	 */
	private boolean autoLaunchWindows = false;

	private boolean autoLaunchSet = false;

	private boolean manualMediaPlayback = false;

	private boolean manualMediaSet = false;

	public MraidController(String response, Map<String, String> header,
			AdBase.AdCallback adCallback, VmaxAdView view) {



		this.adCallback = adCallback;
		adView = view;
		setHeaders(header);

		Bundle bundle =  new Bundle();
		bundle.putString("response", response);

		// Posting instead of loading directly means the response is processed on a later pass of
		// the looper, after construction returns.
		Message message = messageHandler.obtainMessage(0);
		message.setData(bundle);

		messageHandler.sendMessage(message);

	}

	/**
	 * Maps display rotation to an ActivityInfo orientation while allowing for the device's natural
	 * orientation, and caches the result in rotationState. Rotation 90 with width 1920 > height
	 * 1080 takes the first branch and gives LANDSCAPE. Rotation 90 with height > width gives
	 * PORTRAIT. With no ad view the result is -1. If the host context is not an Activity, the cast
	 * throws, -1 is returned and rotationState keeps its old value.
	 */
	private int computeOrientation() {
		int orientation = -1;
		int rotation = -1;

		try {

			if (adView != null) {

				rotation = ((Activity) adView.hostContext)
						.getWindowManager().getDefaultDisplay().getRotation();

				DisplayMetrics dm = new DisplayMetrics();
				((Activity) adView.hostContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
				int widthPixels = dm.widthPixels;
				int heightPixels = dm.heightPixels;
				// device whose natural orientation is portrait
				if(((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && heightPixels > widthPixels) ||
						((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && widthPixels > heightPixels)) {
					switch(rotation) {
						case Surface.ROTATION_0:
							orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
							break;
						case Surface.ROTATION_90:
							orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
							break;
						case Surface.ROTATION_180:
							orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
							break;
						case Surface.ROTATION_270:
							orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
							break;
						default:
							orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
							break;
					}
				} else{

				// Landscape-natural devices: rotation 0 is landscape and each quarter turn shifts
				// the result by one step.
				switch(rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;}
				}


			}else{

				orientation = -1;
			}
			rotationState = orientation;
		} catch (Exception e) {
		}
		return orientation;
	}

	/**
	 * Last value from computeOrientation, -1 until then; setOrientation locks the activity to it
	 * when Unity is present.
	 */
	public int rotationState = -1;

	/**
	 * Sends the startup state in a fixed order: screen size, supported features, placement type,
	 * viewable, DEFAULT view state and current size, with the ready event last. Pixel sizes are
	 * converted to dp first. Any exception stops the remaining events, including ready.
	 */
	public void sendInitialProperties() {
		try {
			final DisplayMetrics dm = adView.getContext().getResources()
					.getDisplayMetrics();
			final float width = Utility.convertPixelsToDp(dm.widthPixels);
			final float height = Utility.convertPixelsToDp(dm.heightPixels);

			fireChangeEvent(new ScreenSizeProperty(width, height));

			SupportedFeaturesProperty features = new SupportedFeaturesProperty();
			features.tel = IntentUtils.isTelAvailable(adView.getContext());

			features.sms = IntentUtils.isSmsAvailable(adView.getContext());

			features.calendar = IntentUtils.isCalendarAvailable(adView.getContext());

			features.storePicture = IntentUtils.isStorePictureSupported(adView.getContext());

			// Inline video is reported as supported without any device check.
			features.inlineVideo = true;
			fireChangeEvent(features);
			VmaxAdView.PlacementType placementType = adView.getPlacementType();

			fireChangeEvent(new PlacementTypeProperty(placementType));
			fireChangeEvent(new ViewableProperty());
			fireChangeEvent(ViewStateProperty.create(VmaxAdView.ViewState.DEFAULT));
			fireChangeEvent(SizeChangeProperty.of(Utility.convertPixelsToDp(adView.getWidth()), Utility.convertPixelsToDp(adView.getHeight())));
			evaluateScript("window.mraidbridge.fireReadyEvent();");
		} catch (Exception ex) {
		}

	}

	/**
	 * Runs script in the controller's web view while it is live. Otherwise it uses the ad view's
	 * first child, or else its second, when that child is a WebView. With none of these, the
	 * script is dropped.
	 */
	@SuppressLint("NewApi")
	private void evaluateScript(String script) {
		try {
			if(script != null) {
			if (webView != null && webView.isDestroyed == false) {
				// KitKat and above use evaluateJavascript; older versions load it as a javascript:
				// URL.
				if (Utility.isKitkatandAbove()) {
					webView.evaluateJavascript(script, null);
				} else {
					webView.loadUrl("javascript:" + script);
				}
			}else if(adView != null && adView.getChildAt(0) instanceof WebView){
				if (Utility.isKitkatandAbove()) {
					((WebView)adView.getChildAt(0)).evaluateJavascript(script, null);
				} else {
					((WebView)adView.getChildAt(0)).loadUrl("javascript:" + script);
				}
			}
			else if(adView != null && adView.getChildAt(1) instanceof WebView){
				if (Utility.isKitkatandAbove()) {
					((WebView)adView.getChildAt(1)).evaluateJavascript(script, null);
				} else {
					((WebView)adView.getChildAt(1)).loadUrl("javascript:" + script);
				}
			}}
		} catch (Exception e) {
		}
	}

	/**
	 * Acts only when the ad view's first child is an AdWebView; it moves that view into a popup of
	 * the given pixel size. If createPopup returns null, closePopup clears the popup state. An
	 * orientation is forced only when the config resolves one for the requested orientation and
	 * the ad view wants a specific orientation.
	 */
	public void resizeAd( final int width, final int height) {
		try {
			if(adView.getChildAt(0) instanceof AdWebView) {

				webView = (AdWebView) adView.getChildAt(0);
				// The view is detached before createPopup adds it to the popup container, because
				// a view can have only one parent.
				adView.removeViewAt(0);


				final View popupView = createPopup(webView,
						width, height, false);
				if (popupView == null) {
					closePopup();
				} else {

					if(adConfig.getUxType() == VmaxAdView.UX_BANNER && adView != null){
						adView.onBannerResized();
					}
					// Views are looked up by resource name at runtime, so the popup layout must
					// define pb_billBoard_progress and iv_close_button.
					final ProgressBar progress = (ProgressBar) popupView.findViewById(adView
							.getContext()
							.getResources()
							.getIdentifier(
									"pb_billBoard_progress",
									"id",
									adView.getContext().getPackageName()));
					progress.setVisibility(View.GONE);
					final ImageView close = closeButton = (ImageView) popupView
							.findViewById(adView
									.getContext()
									.getResources()
									.getIdentifier(
											"iv_close_button",
											"id",
											adView.getContext()
													.getPackageName()));
					if (showClose) {
						close.setVisibility(View.VISIBLE);
						close.setOnClickListener(this);
					} else {
						close.setVisibility(View.GONE);
					}

						if(adConfig != null && adConfig.resolveOrientation(adView.getRequestedOrientation()) != -1 && adView.isSpecificOrientation()){
							setOrientation(adConfig != null ? adConfig.resolveOrientation(adView.getRequestedOrientation()) : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					}
				}
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Inner receiver for configuration changes that re-sends the screen size, in dp, as a
	 * size-change event. The stored context doubles as the registered flag, so register does
	 * nothing when already registered and unregister clears the flag.
	 */
	public final class OrientationReceiver extends BroadcastReceiver {

		private Context context;

		public OrientationReceiver() {
			context = null;
		}

		public void register(Context context) {
			try {
				if(!isRegistered()) {
					this.context = context;
					context.registerReceiver(this, new IntentFilter(
							"android.intent.action.CONFIGURATION_CHANGED"));
				}
			} catch (Exception ex) {

			}
		}

		public boolean isRegistered() {
			return context != null;
		}

		public void unregister() {
			try {
				if (isRegistered()) {
					context.unregisterReceiver(this);
					context = null;
				}
			} catch (Exception ex) {

			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (isRegistered()) {
					if (intent.getAction().equals(
							"android.intent.action.CONFIGURATION_CHANGED")) {
						final DisplayMetrics dm = adView.getContext()
								.getResources().getDisplayMetrics();
						final float width = Utility
								.convertPixelsToDp(dm.widthPixels);
						final float height = Utility
								.convertPixelsToDp(dm.heightPixels);
						// On KitKat and above the event is sent 200 ms later. Width and height are
						// still read when the broadcast arrives, not when the delayed task runs.
						if (Utility.isKitkatandAbove()) {

							adView.postDelayed(new Runnable() {
								@Override
								public void run() {
									fireChangeEvent(SizeChangeProperty.of(
											width, height));

								}
							}, 200);
						} else {
							fireChangeEvent(SizeChangeProperty.of(width,
									height));
						}
					}
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Tracks at most one click per ad view: isClickTracked is set before the tracking thread
	 * starts, so later clicks are ignored. Without an ad view nothing is sent.
	 */
	public void trackClick(String clickUrl) {
		if(adView != null && !adView.isClickTracked){
			adView.isClickTracked = true;
			AdTracker adTracker = new AdTracker();
			new ClickTrackThread(adTracker, VmaxAdView.mAdvertisingId,
					clickUrl).start();
		}
	}

	/**
	 * An empty or null response clears adMarkup, tears down the shared orientation receiver and
	 * reports null. Otherwise the markup is stored and passed to the callback. With mraidEnabled,
	 * headers first set the flags createPopup reads and a caching script may be prefixed.
	 */
	public void loadMraidResponse(String response, Map<String,String> addInfo) {
		if(!mraidEnabled) {
			if (TextUtils.isEmpty(response)) {
				adMarkup = null;
				if (orientationReceiver != null) {
					if (orientationReceiver.isRegistered()) {
						orientationReceiver.unregister();
					}
					orientationReceiver = null;
				}
				adCallback.onAdResponse(null);
			} else {
				adMarkup = response;
				adCallback.onAdResponse(response);
			}
		}else{
			if (TextUtils.isEmpty(response)) {
				adMarkup = null;
				if (orientationReceiver != null) {
					if (orientationReceiver.isRegistered()) {
						orientationReceiver.unregister();
					}
					orientationReceiver = null;
				}
				adCallback.onAdResponse(null);
			} else {

				if (addInfo != null
						&& addInfo
						.containsKey("X-VSERV-AUTO-LAUNCH-WINDOWS")
						&& !TextUtils.isEmpty(addInfo
						.get("X-VSERV-AUTO-LAUNCH-WINDOWS"))) {

					// A value of "1" enables the setting. Any other non-empty value leaves it
					// false but still marks it set, so createPopup applies false explicitly.
					if (addInfo.get("X-VSERV-AUTO-LAUNCH-WINDOWS").equals(
							"1")) {

						autoLaunchWindows = true;
					}
					autoLaunchSet = true;
				}

				if (addInfo != null
						&& addInfo
						.containsKey("X-VSERV-MANUAL-MEDIA-PLAYBACK")
						&& !TextUtils
						.isEmpty(addInfo
								.get("X-VSERV-MANUAL-MEDIA-PLAYBACK"))) {

					if (addInfo.get("X-VSERV-MANUAL-MEDIA-PLAYBACK")
							.equals("1")) {

						manualMediaPlayback = true;
					}
					manualMediaSet = true;
				}

				// Banners always get the caching prefix. Other types get it unless the
				// disable-media-cache header is exactly "1", so a missing header or "0" adds it
				// and "1" leaves the markup unchanged.
				if(adView.getUxType() == VmaxAdView.UX_BANNER){
					String script = "<script>var vservIsCachingEnabled=" + "1;"
							+ "</script>";
					response = (script + response);
				}
				else if (addInfo == null || (!addInfo.containsKey("X-VSERV-DISABLE-MEDIACACHE")) || TextUtils.isEmpty(addInfo.get("X-VSERV-DISABLE-MEDIACACHE"))){
					String script = "<script>var vservIsCachingEnabled=" + "1;" + "</script>";
					response = (script + response);}
				else if(addInfo.get("X-VSERV-DISABLE-MEDIACACHE").equals("1")){
					//do not add this variable if disabled
				}else{
					String script = "<script>var vservIsCachingEnabled=" + "1;" + "</script>";
					response = (script + response);}
				adMarkup = response;
				adCallback.onAdResponse(response);
			}
		}
	}

	/**
	 * Braces the property's toString text into a script call. A property whose text is sizeChange:
	 * { width: 320, height: 50 } becomes window.mraidbridge.fireChangeEvent({sizeChange: { width:
	 * 320, height: 50 }});.
	 */
	public void fireChangeEvent(ApiProperty properties) {
		final String jsonObjectString = "{" + properties.toString() + "}";
		evaluateScript("window.mraidbridge.fireChangeEvent(" + jsonObjectString
				+ ");");
	}

	/**
	 * A null argument falls back to the ad view's previous orientation. With Unity present, the
	 * current rotation is locked and the request is ignored. Otherwise 0, the ActivityInfo
	 * landscape value, maps to sensor landscape, and every other value maps to sensor portrait.
	 */
	public void setOrientation(Integer orientation) {
		int requestedOrientation = orientation == null ? adView.getPreviousOrientation() : orientation.intValue();
		if(VmaxAdView.isUnityPresent) {
			computeOrientation();
			((Activity) adView.hostContext).setRequestedOrientation(rotationState);
		} else if(requestedOrientation == 0) {
			((Activity)adView.hostContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			((Activity)adView.hostContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		orientationChanged = true;
	}

	/**
	 * The command is placed between single quotes as given, so it must not itself contain a single
	 * quote.
	 */
	public void fireNativeCallComplete(String command) {
		evaluateScript("window.mraidbridge.nativeCallComplete('" + command
				+ "');");
	}


	/**
	 * The argument keepOpen is the request's, while this.keepOpen is the controller's field. When
	 * closing, non-banners are dismissed here only below Marshmallow, because onDismiss handles
	 * them above it. Banners collapse unless the field is set, and then the popup closes. When
	 * staying open, the back key is wired, banners still collapse unless the field is set, and the
	 * shared activeListener is cleared.
	 */
	@Override
	public void onCloseRequest(boolean keepOpen) {
		if (!keepOpen) {
			if(adView.getUxType() != VmaxAdView.UX_BANNER){
				if(!Utility.isMarshmallowandAbove()) {
					adView.dismissAd();
				}
			}else if (adView.getUxType() == VmaxAdView.UX_BANNER && ! this.keepOpen) {
				adView.collapseBanner();
			}

			closePopup();

		} else {
			attachKeyListener();
			if(adView.getUxType() == VmaxAdView.UX_BANNER && ! this.keepOpen) {
				adView.collapseBanner();
			}

			activeListener = null;

		}

	}

	/**
	 * Applies to the popup content's first child. Every back key-down is consumed, but the popup
	 * closes only while the close button is visible. closeButton is the popup's, set by resizeAd.
	 */
	public void attachKeyListener() {
		// Requires a popup whose content has a first child; otherwise no listener is attached.
		if (popupWindow != null && ((ViewGroup) popupWindow.getContentView()).getChildAt(0) != null) {
			((ViewGroup) popupWindow.getContentView()).getChildAt(0)
					.setOnKeyListener(new View.OnKeyListener() {
						@Override
						public boolean onKey(View view,
											 int keyCode, KeyEvent event) {
							boolean eventConsumed = false;
							if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
								if (closeButton.getVisibility() == View.VISIBLE) {
									if (!keepOpen) {
										if(adView.getUxType() != VmaxAdView.UX_BANNER){
											adView.dismissAd();
										}else if (adView.getUxType() == VmaxAdView.UX_BANNER && ! keepOpen) {
											adView.collapseBanner();
										}
									}
									closePopup();
								}
								eventConsumed = true;
							}
							return eventConsumed;
						}
					});
		}
	}

	/**
	 * Dismisses and forgets the popup, dismisses the ad view's dummy popup, and unregisters and
	 * drops the shared orientation receiver. A repeat call only repeats the dummy-popup dismissal.
	 */
	public void closePopup() {

		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		if(adView != null){
			adView.dismissDummyPopupImmediat();
		}
		if (orientationReceiver != null) {
			if (orientationReceiver.isRegistered()) {
				orientationReceiver.unregister();
			}
			orientationReceiver = null;
		}
	}

	/**
	 * Acts only for the close button, matched by its resource name. Non-banners report onAdView(1)
	 * and are dismissed here below Marshmallow, leaving later versions to onDismiss. Banners
	 * collapse without consulting keepOpen, and then the popup closes.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == adView
				.getContext()
				.getResources()
				.getIdentifier("iv_close_button", "id",
						adView.getContext().getPackageName())) {

			if(adView.getUxType() != VmaxAdView.UX_BANNER){
				if(adView != null){
					adView.onAdView(1);
				}
				if(!Utility.isMarshmallowandAbove()) {
					adView.dismissAd();
				}
			}else if (adView.getUxType() == VmaxAdView.UX_BANNER ) {
				adView.collapseBanner();
			}

			closePopup();

		}
	}

	/**
	 * Takes the web view back out of the popup. Banners get it re-added centered at the config
	 * size, followed by DEFAULT state and size events. Other types have it stopped and destroyed.
	 * On Marshmallow and above with keepOpen false, the ad is also dismissed or collapsed here and
	 * closePopup runs. Nothing happens once popupWindow is already null.
	 */
	@Override
	public void onDismiss() {
		try {
			if (popupWindow != null) {
				// closePopup below clears the field; the content view is needed after it.
				final View popupContent = popupWindow.getContentView();
				if (Utility.isMarshmallowandAbove() && !keepOpen) {
						if (adView.getUxType() != VmaxAdView.UX_BANNER) {
							adView.dismissAd();
						} else if (adView.getUxType() == VmaxAdView.UX_BANNER) {
							adView.collapseBanner();
						}
						closePopup();
					}
				((ViewGroup) popupContent).removeView(webView);
				// Undoes an orientation forced by setOrientation, so the host returns to the
				// orientation it had before the popup.
				if (orientationChanged) {
					orientationChanged = false;
					((Activity) adView.hostContext).setRequestedOrientation(adView
							.getPreviousOrientation());
				}
				final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						Utility.convertDpToPixel(adConfig.getWidth()),
						Utility.convertDpToPixel(adConfig.getHeight()));
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				if(adConfig.getUxType() == VmaxAdView.UX_BANNER) {
					adView.addView(webView, params);
					fireChangeEvent(ViewStateProperty.create(VmaxAdView.ViewState.DEFAULT));
					// The size event uses the config's dp values directly, while the layout params
					// above use their pixel equivalents.
					fireChangeEvent(SizeChangeProperty.of(adConfig.getWidth(), adConfig.getHeight()));
				}else{
					webView.setLayoutParams(params);
					webView.stopLoading();
					webView.destroy();
				}
				if(adConfig.getUxType() == VmaxAdView.UX_BANNER && adView != null){
					adView.onBannerRestored();
				}
			}

		} catch (Exception ex) {

		}

	}

	/**
	 * Builds the popup around contentView, which must be a WebView. It inflates
	 * vmax_billboard_layout, puts the content at index 0, sizes the window in pixels and registers
	 * onDismiss. It returns the content view, or null after dismissing the ad when the host is
	 * finishing, destroyed or not an Activity. Showing happens 200 ms later, so the returned view
	 * is not yet on screen.
	 */
	final View createPopup(View contentView, final int width, final int height,
						   boolean focusable) {
		billboardView = contentView;
		if(!keepOpen && !focusable){
			adView.prepareForPopup();
		}
		LayoutInflater inflater = (LayoutInflater) adView.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		adContainer = (RelativeLayout) inflater.inflate(adView.getContext().getResources().getIdentifier("vmax_billboard_layout", "layout", adView.getContext().getPackageName()), null);
		adContainer.setBackgroundColor(Color.parseColor(backgroundColor));

		Rect rect = new  Rect();
		contentView.getLocalVisibleRect(rect);
		billboardView.getLocalVisibleRect(rect);

		// x comes from the content's visible rect and y from the ad view's top; both are converted
		// to dp when the popup is shown.
		final int x = rect.left;
		final int y = adView.getTop();
		// Header-driven settings are applied only when their header was present, leaving the
		// WebView defaults otherwise.
		if (autoLaunchSet)
			((WebView) contentView).getSettings()
					.setJavaScriptCanOpenWindowsAutomatically(autoLaunchWindows);
		if (manualMediaSet && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			((WebView) contentView).getSettings().setMediaPlaybackRequiresUserGesture(
					manualMediaPlayback);

		RelativeLayout.LayoutParams frameLayoutParams = null;
		// Expanded interstitials keep their current layout params, while every other case fills
		// the container.
		if(adView.getUxType() == VmaxAdView.UX_INTERSTITIAL) {
			if (!expanded)
				frameLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
		}else{
			frameLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		}
		if (!expanded && frameLayoutParams != null) {
			frameLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			// When the page reports a non-zero content height, it is treated as dp and the content
			// is made exactly that tall, so 250 becomes convertDpToPixel(250) pixels high.
			int maxHeightLP = ((WebView)contentView).getContentHeight();
			if(maxHeightLP != 0){
				frameLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utility.convertDpToPixel(maxHeightLP));
				frameLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			}
			contentView.setLayoutParams(frameLayoutParams);
		}


		adContainer.addView(contentView, 0);

		popupWindow = new PopupWindow(adContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		if (!focusable)
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// These pixel sizes replace the match-parent size given to the constructor.
		popupWindow.setWidth(width);
		popupWindow.setHeight(height);

		popupWindow.setOnDismissListener(this);
		// Lets the popup content take focus in touch mode so that key events such as back can
		// reach it.
		popupWindow.getContentView().setFocusableInTouchMode(true);

		try { Context contextWrpr = adView.getContext();
			// A MutableContextWrapper is unwrapped so the Activity behind it can be checked; any
			// other non-Activity context fails the cast below.
			if (contextWrpr instanceof android.content.MutableContextWrapper)
				contextWrpr = ((android.content.MutableContextWrapper) contextWrpr)
						.getBaseContext();

			boolean isActivityDestroyed = false;
			final WeakReference<Activity> activityRef = new WeakReference<>((Activity) contextWrpr);

			// Activity.isDestroyed exists only from JELLY_BEAN_MR1, so older versions rely on
			// isFinishing alone.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				isActivityDestroyed = activityRef.get().isDestroyed();
			}
			if (adView != null) {
				adView.onAdView(2);
			}
			if (activityRef.get() == null || activityRef.get().isFinishing() || isActivityDestroyed) {
				adView.dismissAd();
				return null;
			} else {
				// show once the popup content has been laid out
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							popupWindow.showAtLocation(adContainer,
									Gravity.CENTER, Utility.convertPixelsToDp(x),
									Utility.convertPixelsToDp(y));
						} catch (Exception e) {
							adView.dismissAd();
						}
					}
				}, 200);
			}

		} catch (Exception e) {
			adView.dismissAd();
			return null;
		}

		return popupWindow.getContentView();
	}

	/**
	 * Maps the script's command strings to constants. fromName matches case-sensitively, so
	 * "expand" gives EXPAND while "Expand", null or any unknown name gives UNSPECIFIED.
	 */
	public enum MraidCommand {
		CLOSE("close"), EXPAND("expand"), USECUSTOMCLOSE("usecustomclose"), OPEN(
				"open"), RESIZE("resize"), GET_RESIZE_PROPERTIES(
				"getResizeProperties"), GET_EXPAND_PROPERTIES(
				"getExpandProperties"), SET_RESIZE_PROPERTIES(
				"setResizeProperties"), SET_EXPAND_PROPERTIES(
				"setExpandProperties"), SET_ORIENTATION_PROPERTIES(
				"setOrientationProperties"), GET_ORIENTATION_PROPERTIES(
				"getOrientationProperties"), GET_PLACEMENT_TYPE(
				"getPlacementType"), PLAY_VIDEO("playVideo"), STORE_PICTURE(
				"storePicture"), GET_CURRENT_POSITION("getCurrentPosition"), GET_DEFAULT_POSITION(
				"getDefaultPosition"), GET_MAX_SIZE("getMaxSize"), SUPPORTS(
				"supports"), GET_SCREEN_SIZE("getScreenSize"), CREATE_CALENDAR_EVENT(
				"createCalendarEvent"), UNSPECIFIED("");

		private String name;

		public static MraidCommand fromName(String name) {
			for (MraidCommand c : MraidCommand.values()) {
				if (c.name.equals(name)) {
					return c;
				}
			}

			return UNSPECIFIED;
		}

		private MraidCommand(String name) {
			this.name = name;
		}
	}
}
