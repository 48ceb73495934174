/*
 * Hosts the app's main screen: it adds the home fragment, routes deep links and notification
 * extras to that fragment, and runs banner and interstitial ad loading on one Handler. onCreate
 * sets up preferences, ads and the fragment. Once the fragment reports that it was created, the
 * launch intent is replayed through deeplink_notification, so the fragment exists before any
 * gallery is loaded. Ad caching is scheduled as delayed Runnables. These are re-posted from ad
 * listener callbacks and from onResume, and removed in onPause and onDestroy. The appRunning flag,
 * set in onResume and cleared in onPause, stops ad error callbacks from scheduling retries while
 * the screen is paused.
 */
package com.telriza.bollywoodactressalbum.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.telriza.bollywoodactressalbum.R;
import com.telriza.bollywoodactressalbum.models.GalleryList;
import com.telriza.bollywoodactressalbum.models.GalleryListResponse;
import com.telriza.bollywoodactressalbum.network.CreateService;
import com.telriza.bollywoodactressalbum.network.DefaultObject;
import com.telriza.bollywoodactressalbum.network.ServiceGenerator;
import com.telriza.bollywoodactressalbum.tools.MySharedPreferences;
import com.telriza.bollywoodactressalbum.tools.NativeAds;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.exception.VmaxAdError;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.io.Serializable;
import java.util.List;

/**
 * Implementing both fragments' ShowFullScreenAdListener lets either fragment request an
 * interstitial through onFullScreenAd.
 */
public final class MainActivity extends AppCompatActivity implements DetailFragment.ShowFullScreenAdListener, MainFragment.ShowFullScreenAdListener {

    /**
     * Holds the process-wide preview quality string, which is kept in the static preview_quality
     * field below.
     */
    public static final Companion Companion = new Companion(null);

    /**
     * While true, a back press at the root of the back stack exits at once. The first back press
     * sets it for 5 seconds, and handing a deep link path to deeplink also sets it.
     */
    private boolean isBackPressed;
    private Toast toast;
    private ProgressDialog progressDialog;
    /**
     * Launch intent kept until the fragment's onCreated callback replays it through
     * deeplink_notification.
     */
    private Intent newIntent;
    /**
     * Cleared in onPause and set in onResume; the ad error listeners check it before scheduling a
     * retry.
     */
    private boolean appRunning = true;

    /**
     * A Handler built with no arguments binds to the constructing thread's Looper, so the ad
     * runnables and the back-press reset run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Caches the next interstitial when run; posted by fetchInterstitialAd.
     */
    private Runnable interstitialAdRunnable;
    /**
     * Marks the cached interstitial as showable when run; posted by interstitialAdReady.
     */
    private Runnable interstitialAdReadyRunnable;
    /**
     * Caches the next banner when run; posted by fetchBannerAd, which keeps at most one pending
     * copy.
     */
    private Runnable bannerAdRunnable;

    /**
     * Assigned in initInterstitialAd; the getter throws if it is read before then.
     */
    public VmaxAdView interstitialAdView;
    public VmaxAdView bannerAdView;
    public NativeAds nativeAds;
    private String title;
    private String aid;

    /**
     * The API service is built once per activity from the shared client and used by deeplink to
     * fetch album data.
     */
    private final CreateService createService = ServiceGenerator.getClient().create(CreateService.class);//API Calling Action

    private MainFragment mainFragment;
    private MySharedPreferences mySharedPreferences;


    public boolean getFullscreenBannerLoaded() {
        return this.fullscreenBannerLoaded;
    }

    public void setFullscreenBannerLoaded( boolean fullscreenBannerLoaded) {
        this.fullscreenBannerLoaded = fullscreenBannerLoaded;
    }

    /**
     * Required by the fragment listener interface; it has no effect in this activity.
     */
    @Override
    public  void onFullScreenImageViewer() {
    }

    public boolean getAppRunning() {
        return this.appRunning;
    }

    public void setAppRunning( boolean appRunning) {
        this.appRunning = appRunning;
    }


    @Override
    public  void onFullScreenAd() {
        // Delegates to showFullScreenAd, which shows nothing unless both readiness checks pass.
        showFullScreenAd();
    }

    public  VmaxAdView getFullscreenBannerAdView$app_release() {
        return this.fullscreenBannerAdView;
    }

    public void setFullscreenBannerAdView$app_release( VmaxAdView vmaxAdView) {
        this.fullscreenBannerAdView = vmaxAdView;
    }

    public  Toast getToast$app_release() {
        return this.toast;
    }

    public void setToast$app_release( Toast toast) {
        this.toast = toast;
    }

    public  Handler getHandler$app_release() {
        return this.handler;
    }

    public MySharedPreferences getMySharedPreferences() {
        return this.mySharedPreferences;
    }

    public void setMySharedPreferences(MySharedPreferences mySharedPreferences) {
        this.mySharedPreferences = mySharedPreferences;
    }

    public  MainFragment getMainFragment$app_release() {
        return this.mainFragment;
    }

    public void setMainFragment$app_release( MainFragment mainFragment) {
        this.mainFragment = mainFragment;
    }

    public NativeAds getNativeAds() {
        // Assigned in onCreate; reading it earlier throws an uninitialized-property exception
        // rather than returning null.
        NativeAds nativeAds = this.nativeAds;
        if (nativeAds == null) {
            Intrinsics.throwUninitializedPropertyAccessException("nativeAds");
        }
        return nativeAds;
    }

    public void setNativeAds( NativeAds nativeAds) {
        // Passing null throws at once, so the field can only be cleared by direct assignment.
        Intrinsics.checkParameterIsNotNull(nativeAds, "<set-?>");
        this.nativeAds = nativeAds;
    }

    public VmaxAdView getInterstitialAdView() {
        // Unset until initInterstitialAd runs at the end of onCreate, so callers must wait until
        // after onCreate.
        VmaxAdView vmaxAdView = this.interstitialAdView;
        if (vmaxAdView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("interstitialAdView");
        }
        return vmaxAdView;
    }

    public void setInterstitialAdView( VmaxAdView vmaxAdView) {
        Intrinsics.checkParameterIsNotNull(vmaxAdView, "<set-?>");
        this.interstitialAdView = vmaxAdView;
    }

    public VmaxAdView getBannerAdView() {
        // Unset until initBannerAd runs, so interstitial and banner runnables may only run after
        // onCreate has completed.
        VmaxAdView vmaxAdView = this.bannerAdView;
        if (vmaxAdView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("bannerAdView");
        }
        return vmaxAdView;
    }

    public void setBannerAdView( VmaxAdView vmaxAdView) {
        Intrinsics.checkParameterIsNotNull(vmaxAdView, "<set-?>");
        this.bannerAdView = vmaxAdView;
    }

    public long getBannerAdLoadedTime() {
        return this.bannerAdLoadedTime;
    }

    public void setBannerAdLoadedTime( long bannerAdLoadedTime) {
        this.bannerAdLoadedTime = bannerAdLoadedTime;
    }

    public long getBannerRefreshTime() {
        return this.bannerRefreshTime;
    }

    private  VmaxAdView fullscreenBannerAdView;
    private boolean fullscreenBannerLoaded;


    /**
     * Starts at construction time and is reset on every banner ready or error. onResume measures
     * the elapsed time against bannerRefreshTime from this value.
     */
    private long bannerAdLoadedTime = System.currentTimeMillis();
    /**
     * Starts true so the first onResume posts an immediate interstitial fetch. onAdReady clears it
     * and onAdError sets it again.
     */
    private boolean interstitalAdNoFill = true;
    /**
     * Banner refresh interval in milliseconds: 45 seconds.
     */
    private final long bannerRefreshTime = 45000;
    /**
     * Set 30 seconds after an interstitial becomes ready and cleared when it closes;
     * showFullScreenAd refuses to show while it is false.
     */
    private boolean interstitalIsReady;


    /**
     * Defaults to "n" and is overwritten in onCreate from the stored preference, if one exists.
     */
    private static String preview_quality = "n";


    public boolean getInterstitalAdNoFill() {
        return this.interstitalAdNoFill;
    }

    public void setInterstitalAdNoFill( boolean interstitalAdNoFill) {
        this.interstitalAdNoFill = interstitalAdNoFill;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Preferences must be loaded before updateVersion, which does nothing without them.
        // setContentView must come before loadFragment, whose transaction targets a view inside
        // that layout.
        super.onCreate(savedInstanceState);

        MobileAds.initialize(this); //Initlialize Ads SDK

        mySharedPreferences = MySharedPreferences.getInstance(this);
        newIntent = getIntent();//for deeplinking

        // Must be set before the first banner onAdReady, which reads it through getNativeAds.
        nativeAds = NativeAds.Companion.getInstance(this);

        updateVersion(); //store the current version code of the app in a shared preference.
        setContentView(R.layout.main_frame_holder);


        // The fragment's onCreated callback replays newIntent, so deep links in the launch intent
        // are handled only after the fragment exists.
        loadFragment();//Initialize Home Screen


        // The runnables are created before initInterstitialAd and initBannerAd, because their
        // listener callbacks post these runnables.
        interstitialAdRunnable = new Runnable() {
            @Override
            public final void run() {
                getInterstitialAdView().cacheAd();
            }
        };

        interstitialAdReadyRunnable = new Runnable() {
            @Override
            public final void run() {
                interstitalIsReady = true;
            }
        };


        bannerAdRunnable = new Runnable() {
            @Override
            public final void run() {
                getBannerAdView().cacheAd();
            }
        };


        // The stored preview quality is read under the key from R.string.preview_quality. A
        // missing value, or missing preferences, falls back to "n".
        String preview_q_raw = null;
        if (mySharedPreferences != null) {
            preview_q_raw = mySharedPreferences.getString(getString(R.string.preview_quality));
        }
        if (preview_q_raw != null) {
            MainActivity.Companion.setPreview_quality(preview_q_raw);
        } else {
            MainActivity.Companion.setPreview_quality("n");
        }

        // Each init call creates its ad view, attaches a listener and requests the first ad
        // immediately.
        initInterstitialAd();
        initBannerAd();
    }


    // Init Banner Ad Object and set AD Listener
    private void initBannerAd() {
        // The billboard banner is obtained from getMutableInstance with the placement id from
        // resources.
        bannerAdView = VmaxAdView.getMutableInstance(this, this.getString(R.string.vmax_billboard),VmaxAdView.UX_BILLBOARD);
        bannerAdView.setAdListener(new VmaxAdListener() {

            @Override
            public void onAdReady(VmaxAdView vmaxAdView) {

                // The currently shown native view is dismissed, the new ad is handed to NativeAds,
                // and the view NativeAds then reports is shown. Any exception is swallowed, so the
                // refresh timer and timestamp below are still updated.
                try {
                    VmaxAdView nativeBannerAdView = getNativeAds().getAdView$app_release();
                    if (nativeBannerAdView != null) {
                        nativeBannerAdView.dismissAd();
                    }

                    getNativeAds().cacheAd(vmaxAdView);
                    nativeBannerAdView = getNativeAds().getAdView$app_release();

                    if (nativeBannerAdView != null) {
                        nativeBannerAdView.showAd();
                    }
                } catch (Exception e) {

                }

                //IF Ad Is loaded successfully
                fetchBannerAd(getBannerRefreshTime());

                //Will be used to check if to fetch new banner ad or not when app resumes
                setBannerAdLoadedTime(System.currentTimeMillis());
            }

            @Override
            public void onAdMediaEnd(boolean completed, long reward) {

            }

            @Override
            public void onAdClose() {
            }

            // The timestamp is updated on failure too, so onResume waits a full refresh interval
            // after an error before fetching again.
            @Override
            public void onAdError(VmaxAdError vmaxAdError) {

                //Will be used to check if to fetch new banner ad or not when app resumes
                setBannerAdLoadedTime(System.currentTimeMillis());


                //Fetch banner ad at some interval
                if (getAppRunning()) {
                    // No retry is queued while paused; onResume reschedules from
                    // bannerAdLoadedTime instead.
                    fetchBannerAd(getBannerRefreshTime());
                }
            }
        });

        // The view is given a refresh rate of 0; re-fetching is driven by fetchBannerAd's timer
        // instead.
        bannerAdView.setRefreshRate(0);
        bannerAdView.cacheAd();
    }

    //This method is used to fetch the banner ad in after set seconds/milliseconds
    public void fetchBannerAd(long timeInMillisecond) {
        // Removing the pending runnable first keeps one banner fetch queued at most. For example,
        // if onResume posts a fetch for 15 seconds and onAdReady then posts one for 45 seconds,
        // only the 45-second fetch remains.
        handler.removeCallbacks(bannerAdRunnable);
        handler.postDelayed(bannerAdRunnable, timeInMillisecond);
    }

    private void initInterstitialAd() {
        // The interstitial view is created directly with its placement id and the interstitial UX
        // type.
        interstitialAdView = new VmaxAdView(this, this.getString(R.string.vmax_interstitial),VmaxAdView.UX_INTERSTITIAL);
        interstitialAdView.setAdListener(new VmaxAdListener() {


            @Override
            public void onAdReady(VmaxAdView vmaxAdView) {
                // Clearing the no-fill flag stops onResume from forcing an immediate refetch while
                // an ad is already cached.
                setInterstitalAdNoFill(false);

                //Remove any previous callback & mark the ad as ready after 30 seconds
                interstitialAdReady();
            }

            @Override
            public void onAdClose() {
                // Clearing the flag stops showFullScreenAd from showing again until a new ad is
                // ready and its 30-second delay has passed; the next ad is cached after 90
                // seconds.
                interstitalIsReady = false;

                //cache next ad after sometime , 90000ms i.e 90 sec will be used here
                fetchInterstitialAd(90000);
            }

            @Override
            public void onAdMediaEnd(boolean completed, long reward) {
            }


            @Override
            public void onAdError(VmaxAdError vmaxAdError) {

                // Setting no-fill makes the next onResume fetch immediately. While the app is
                // running, a retry is also queued for 30 seconds later.
                setInterstitalAdNoFill(true);


                //Fetch Interstitial ad at some interval
                if (getAppRunning()) {
                    //After 30 sec fetch the ad
                    fetchInterstitialAd(30000);
                }
            }
        });

        interstitialAdView.cacheAd();
    }


    /**
     * A delay of 0 is used by onResume to cache an ad on the next Handler pass.
     */
    public void fetchInterstitialAd(long timeInMillisecond) {
        //Cache an interstitial ad after the given delay
        handler.postDelayed(interstitialAdRunnable, timeInMillisecond);
    }


    //remove previous - if any and mark the ad as ready after 30 seconds
    public void interstitialAdReady() {
        // Restarting the timer delays showing until 30 seconds after the latest ready callback.
        // For example, if the ad is ready at 0 seconds and again at 10 seconds, it becomes
        // showable at 40 seconds.
        handler.removeCallbacks(interstitialAdReadyRunnable);
        handler.postDelayed(interstitialAdReadyRunnable,30000);
    }

    //Checking & Showing Full Screen Interstitial Ad
    private void showFullScreenAd() {
        //Check if fullscreen ad is ready
        if (this.interstitalIsReady) {
            // Both the delay flag and the SDK's own STATE_AD_READY are required. A failure in
            // showAd is swallowed, so the caller's flow continues either way.
            if (Intrinsics.areEqual(interstitialAdView.getAdState(), VmaxAdView.AdState.STATE_AD_READY)) {
                try {
                    interstitialAdView.showAd();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Removes only the pending banner and interstitial cache runnables; it is called from
     * onDestroy.
     */
    private void clearRunnable() {
        handler.removeCallbacks(bannerAdRunnable);
        handler.removeCallbacks(interstitialAdRunnable);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // Intents delivered to the running activity are handled right away, because the fragment
        // was already added during onCreate.
        super.onNewIntent(intent);
        deeplink_notification(intent);

    }

    /**
     * check if data is passed/deeplinked from Notification or Some deeplinking URL
     */
    public void deeplink_notification(Intent intent) {

        // The URI path segments go to deeplink. Afterwards isBackPressed is set, so the next back
        // press at the root exits without the confirm toast, even if deeplink loaded nothing.
        if (intent != null && intent.getData() != null) {
            try {
                List<String> params = intent.getData().getPathSegments();
                deeplink(params);
                isBackPressed = true;

            } catch (Exception e) {
                // Failures while parsing or dispatching the path are only printed; the extras
                // below are still checked.
                e.printStackTrace();
            }
        }


        //get data from notification
        Serializable data = intent != null ? intent.getSerializableExtra("item") : null;
        // The "item" extra must be a GalleryList; any other Serializable type fails the cast
        // below.
        if (data != null) {

            GalleryList item = (GalleryList) data;
            // If the fragment does not exist yet, the extra is dropped rather than queued.
            MainFragment mainFragment = this.mainFragment;
            if (mainFragment != null) {
                mainFragment.LoadGallery(item, null);
            }

        }


        //get data from notification
        Boolean hasResult = intent != null ? intent.hasExtra("result") : null;
        // The "result" extra carries a GalleryList as JSON, which is parsed with Gson. If both
        // extras are present, LoadGallery is called twice.
        if (hasResult != null && hasResult) {
            String res = intent.getStringExtra("result");
            if (res != null) {

                GalleryList item = new Gson().fromJson(res, GalleryList.class);

                MainFragment mainFragment = this.mainFragment;
                if (mainFragment != null) {
                    mainFragment.LoadGallery(item, null);
                }
            }
        }

    }//end of Notification deeplink


    /* Deep link path segments: [1] album id, [2] section ("actress" pages are not handled),
     * optional [3] title with '+' in place of spaces
     */
    public void deeplink(List<String> params) {
        // The labeled block lets break param skip the request when the path has too few segments
        // or names an "actress" page.
        if (params != null) param:{

            // The request object always asks for the "album" action; only the album id varies.
            DefaultObject obj = new DefaultObject(MainActivity.this);
            obj.setAction("album");

            // At least three segments are needed. For example, the path segments ["x", "123",
            // "photos.htm"] give album id "123" and section "photos".
            if (params.size() >= 3) {

                this.aid = params.get(1);

                // ".htm" is removed case-sensitively before the comparison, so "actress.htm" is
                // skipped but "Actress.htm" is not.
                if (!"actress".equals(StringsKt.replace(params.get(2), ".htm", "", false))) {
                    //Show loading for album load
                    this.progressDialog = new ProgressDialog(MainActivity.this);
                    if (this.progressDialog == null) {
                        Intrinsics.throwNpe();
                    }

                    this.progressDialog.setMessage("Loading...");
                    if (this.progressDialog == null) {
                        Intrinsics.throwNpe();
                    }

                    this.progressDialog.setCancelable(false);
                    if (this.progressDialog == null) {
                        Intrinsics.throwNpe();
                    }

                    this.progressDialog.show();
                } else {
                    //"actress" url's are not handled here

                    break param;

                }

            } else {
                //Not enough path segments, nothing to load
                break param;
            }

            // The request runs on the IO scheduler and its results arrive on the main thread,
            // where the fragment and the dialog can be touched.
            obj.setAid(this.aid);

            //Make API CALL
            this.createService.getList(obj).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<GalleryListResponse>() {
                                                                                                                                  @Override
                                                                                                                                  public void onCompleted() {
                                                                                                                                  }

                                                                                                                                  @Override
                                                                                                                                  public void onError( Throwable e) {
                                                                                                                                      // On failure the dialog is closed and nothing is
                                                                                                                                      // loaded.
                                                                                                                                      ProgressDialog progressDialog = MainActivity.this.progressDialog;
                                                                                                                                      if (progressDialog == null) {
                                                                                                                                          Intrinsics.throwNpe();
                                                                                                                                      }

                                                                                                                                      progressDialog.cancel();
                                                                                                                                  }

                                                                                                                                  @Override
                                                                                                                                  public void onNext( GalleryListResponse response) {
                                                                                                                                      // Only the album name comes from the response; the
                                                                                                                                      // id is the one taken from the path.
                                                                                                                                      GalleryList album = response.getResult().getAlbum();
                                                                                                                                      GalleryList masterList = new GalleryList();
                                                                                                                                      masterList.setAid(MainActivity.this.aid);
                                                                                                                                      masterList.setName(album.getName());

                                                                                                                                      // Exactly four segments open the list view with a
                                                                                                                                      // title. For example, "Red+Carpet.htm" becomes the
                                                                                                                                      // title "Red Carpet" once ".htm" is removed and '+'
                                                                                                                                      // is replaced with a space.
                                                                                                                                      if (params.size() == 4) {

                                                                                                                                          masterList.setType("list");
                                                                                                                                          MainActivity.this.title = StringsKt.replace(StringsKt.replace(params.get(3), ".htm", "", false), "+", " ", false);

                                                                                                                                          GalleryList galleryList = new GalleryList();
                                                                                                                                          galleryList.setAid(MainActivity.this.aid);
                                                                                                                                          galleryList.setName(album.getName());
                                                                                                                                          masterList.setTitle(MainActivity.this.title);
                                                                                                                                          MainFragment fragment = MainActivity.this.getMainFragment$app_release();
                                                                                                                                          if (fragment != null) {
                                                                                                                                              fragment.LoadGallery(masterList, null);
                                                                                                                                          }

                                                                                                                                      } else {
                                                                                                                                          // Any other segment count of three or more, such as
                                                                                                                                          // 3 or 5, opens the album at index 0.
                                                                                                                                          MainFragment fragment = MainActivity.this.getMainFragment$app_release();
                                                                                                                                          if (fragment != null) {
                                                                                                                                              fragment.LoadAlbum(masterList, 0, null);
                                                                                                                                          }
                                                                                                                                      }

                                                                                                                                      // The dialog closes only after the fragment call
                                                                                                                                      // returns.
                                                                                                                                      ProgressDialog progressDialog = MainActivity.this.progressDialog;
                                                                                                                                      if (progressDialog == null) {
                                                                                                                                          Intrinsics.throwNpe();
                                                                                                                                      }

                                                                                                                                      progressDialog.cancel();
                                                                                                                                  }
                                                                                                                              });
        }
    }



    /**
     * Update Shared Prefs with VersCode
     */
    private void updateVersion() {
        // The version code is stored as a string under "version", or "0" if the package lookup
        // fails. Nothing is stored without preferences.
        if (mySharedPreferences != null) {
            String vers_code = "0";
            try {
                vers_code = Integer.toString(getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            mySharedPreferences.add("version", vers_code, "string");
        }
    }


    //App opening first time
    public  void loadFragment() {

        try {
            // A new MainFragment gets its listener before it is added, so onCreated can replay
            // newIntent. It is added without a back-stack entry, so back presses on it reach the
            // exit logic.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            mainFragment = new MainFragment();
            if (mainFragment != null) {
                mainFragment.setListener(new MainFragment.MainActivityListener() {
                    @Override
                    public  void onCreated() {
                        MainActivity.this.deeplink_notification(MainActivity.this.newIntent);
                    }
                });
            }

            transaction.add(R.id.frame_holder, mainFragment);
            transaction.commit();

        } catch (Exception e) {
            // A failed transaction only shows a toast; mainFragment may then be set but not
            // attached.
            Toast.makeText(MainActivity.this, "Something went wrong. Click again", Toast.LENGTH_SHORT).show();
        }

    }


    @Override
    public void onBackPressed() {
        FragmentManager fm = getFragmentManager();

        // With an empty back stack, exiting takes two presses within 5 seconds. Otherwise one
        // back-stack entry is popped.
        if (fm != null && fm.getBackStackEntryCount() == 0) {
            if (this.isBackPressed) {

                if (this.toast != null) {
                    Toast toast = this.toast;
                    if (toast == null) {
                        Intrinsics.throwNpe();
                    }

                    toast.cancel();
                }

                // The pending toast is cancelled first, so it does not stay on screen after the
                // activity finishes.
                finish();
                super.onBackPressed();

            } else {
                // The first press shows the toast and arms isBackPressed. For example, a second
                // press at 3 seconds exits, but after 5 seconds the runnable below disarms the
                // flag and cancels the toast.
                this.toast = Toast.makeText(MainActivity.this, "Press Back Again To Exit!", Toast.LENGTH_LONG);
                Toast toast = this.toast;
                if (toast == null) {
                    Intrinsics.throwNpe();
                }

                toast.show();
                this.isBackPressed = true;
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isBackPressed = false;
                        Toast toast = MainActivity.this.getToast$app_release();
                        if (toast == null) {
                            Intrinsics.throwNpe();
                        }

                        toast.cancel();
                    }
                }, 5000L);
            }
        } else if (fm != null) {
            try {
                // Failures while popping are only printed, so the back press is consumed either
                // way.
                fm.popBackStack();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onDestroy() {
        if (this.toast != null) {
            Toast toast = this.toast;
            if (toast == null) {
                Intrinsics.throwNpe();
            }

            toast.cancel();
        }

        // Fresco's in-memory image caches are cleared when this screen is destroyed.
        Fresco.getImagePipeline().clearMemoryCaches();

        // Both ad views must have been created, or the getter-style check throws here. They are
        // destroyed before the pending cache runnables are removed.
        VmaxAdView vmaxAdView = this.bannerAdView;
        if (vmaxAdView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("bannerAdView");
        }

        vmaxAdView.onDestroy();

        vmaxAdView = this.interstitialAdView;
        if (vmaxAdView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("interstitialAdView");
        }

        vmaxAdView.onDestroy();
        this.clearRunnable();

        NativeAds nativeAds = this.nativeAds;
        if (nativeAds == null) {
            Intrinsics.throwUninitializedPropertyAccessException("nativeAds");
        }

        VmaxAdView nativeBannerAdView = nativeAds.getBannerAdView$app_release();
        if (nativeBannerAdView != null) {
            nativeBannerAdView.onDestroy();
        }

        nativeAds = this.nativeAds;
        if (nativeAds == null) {
            Intrinsics.throwUninitializedPropertyAccessException("nativeAds");
        }

        // Clearing NativeAds' banner reference drops its hold on the view that was just destroyed.
        nativeAds.setBannerAdView$app_release(null);
        nativeBannerAdView = this.fullscreenBannerAdView;
        if (nativeBannerAdView != null) {
            nativeBannerAdView.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // The banner fetch is scheduled for whatever remains of the 45-second interval. For
        // example, a load 30 seconds ago schedules a fetch in 15 seconds, while a load 50 seconds
        // ago fetches immediately.
        this.appRunning = true;

        if (this.bannerAdLoadedTime > 0) {
            long diff = System.currentTimeMillis() - this.bannerAdLoadedTime;
            if (diff >= this.bannerRefreshTime) {
                fetchBannerAd(0);
            } else {
                fetchBannerAd(this.bannerRefreshTime - diff);
            }

        }

        // An interstitial is fetched at once only if the last request found no fill.
        if (this.interstitalAdNoFill) {
            fetchInterstitialAd(0);
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Only the banner runnable is removed here. Clearing appRunning stops the error listeners
        // from queuing new retries until onResume.
        this.handler.removeCallbacks(this.bannerAdRunnable);
        this.appRunning = false;

        super.onPause();
    }



    /**
     * Static accessor pair for preview_quality, shared by every instance of the activity.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * The extra constructor only delegates to the private one; the static Companion field is
         * built through it with null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public String getPreview_quality() {
            return MainActivity.preview_quality;
        }

        public void setPreview_quality( String previewQuality) {
            // A null value throws here, so preview_quality always holds a string.
            Intrinsics.checkParameterIsNotNull(previewQuality, "<set-?>");
            MainActivity.preview_quality = previewQuality;
        }

    }

}
