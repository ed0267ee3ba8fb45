/*
 * Home screen of the app. It asks for storage and camera permissions, sizes its image buttons, and
 * wires each button to another screen. The preview, video, color and settings buttons first show
 * an interstitial ad if one is cached or can be loaded, and navigate in every outcome. A toggle
 * switch shows and changes the stored "IS_CALLER" flag in ALLAVIO_SPUtils; on API 23 and up it
 * does this by asking for or giving up the default dialer role, and the result comes back through
 * onActivityResult with REQ_DEF or REQ_PERMI. A native ad loads at startup into a frame that stays
 * hidden until the ad arrives.
 */
package allavio.videoringtone.incomingcall;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import allavio.videoringtone.incomingcall.VideoCutter.ALLAVIO_VideoCutterActivity;
import allavio.videoringtone.incomingcall.activity.PermissionPage;
import allavio.videoringtone.incomingcall.activity.ALLAVIO_ColorPhonePreviewActivity;
import allavio.videoringtone.incomingcall.activity.ALLAVIO_MainSettingsActivity;
import allavio.videoringtone.incomingcall.activity.TabRingtoneActivityActivity;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_AutoStart;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_Constants;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_FileUtils;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_SPUtils;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_ServiceUtil;
import allavio.videoringtone.incomingcall.my_utils.Ui;
import allavio.videoringtone.incomingcall.service.ALLAVIO_FakeColorService;
import allavio.videoringtone.incomingcall.vUtils.ColorCallUtil;
import allavio.videoringtone.incomingcall.vUtils.MyConstant;
import allavio.videoringtone.incomingcall.vUtils.MyUtils;

/**
 * Many click handlers repeat one three-way ad flow: show the cached MyUtils.interstitialAd, or
 * load one on demand behind a progress dialog, or skip ads. Each branch, and the catch block, ends
 * by calling MyUtils.loadInterstitial and starting the target screen.
 */
public class StartActivity extends AppCompatActivity {

    /**
     * Log tag used by checkPermissions when it reports the state of the color service.
     */
    private String TAG = "StartActivity";
    /**
     * Request code for PermissionPage; onActivityResult rechecks permissions when it returns and
     * finishes this activity if the page was cancelled.
     */
    private static final int REQ_PERMI = 10;
    /**
     * Request code passed to ColorCallUtil.setDefaultDialer; onActivityResult reads the real
     * dialer state for this code, not the result code.
     */
    private static final int REQ_DEF = 11;
    /**
     * This code and REQ_GAL share one branch in onActivityResult, which sends a returned video to
     * ALLAVIO_VideoCutterActivity.
     */
    private static final int REQ_CAMERA = 12;
    private static final int REQ_GAL = 13;
    /**
     * Image views that act as buttons; initViews looks them up and sizes them before initActions
     * attaches listeners.
     */
    ImageView btncolor, btnvideo, btnpick, btnpreview, ivSettings, iv_logo;
    private ImageView ivSwitch;
    /**
     * Preferences wrapper that holds IS_CALLER, IS_FIRST and the selected theme keys; every switch
     * update goes through it and is then shown by checkSp.
     */
    private ALLAVIO_SPUtils sp;
    private Context mContext;
    /**
     * Theme path read when the preview button is clicked. It is a field so the ad callbacks, which
     * run after the click handler returns, can still put it into the intent.
     */
    private String PATH;
    /**
     * One debounce timestamp shared by the preview, pick, video, color and settings buttons. A
     * click that comes less than MyUtils.Const milliseconds after the last accepted click on any
     * of them is dropped.
     */
    private long mLastClickTime = 0;
    /**
     * Holds the native ad; hidden in onCreate and shown only when loadNativeAds receives an ad.
     */
    private FrameLayout flNativeAds;

    /**
     * Native ad layout whose child views initNativeAdvanceAds registers as asset views before any
     * ad is bound.
     */
    public NativeAdView nativeAdView;
    /**
     * Kept as a field so the ad-loaded listener can call isLoading on the same loader.
     */
    private AdLoader adLoader;
    public static UnifiedNativeAd unifiedNativeAd1;
    private FrameLayout adContainerView;

    /**
     * Runtime permissions checked with hasPermissions and requested together in onCreate if any is
     * missing.
     */
    String[] PERMISSIONS =
            {Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private List<UnifiedNativeAd> mNativeAds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Inflate the layout first; every findViewById below depends on it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // The request is asynchronous, so onCreate goes on with setup without waiting for the
        // user's answer.
        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        }
        // Hide the ad frame before loading so an empty ad area is never shown; the load listener
        // makes it visible.
        flNativeAds = findViewById(R.id.flNativeAds);
        flNativeAds.setVisibility(View.GONE);
        initNativeAdvanceAds();

        // Go fullscreen by setting the flag with a mask of the same flag, which changes only that
        // bit of the window flags.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // mContext must be set before initViews, because Ui.setHeightWidth and the listeners use
        // it.
        mContext = this;
        sp = new ALLAVIO_SPUtils(this);
        // Views must exist before initActions attaches listeners and before checkSp sets the
        // switch image.
        initViews();


        initData();

        initActions();

        // Shows the stored switch state right away; checkPermissions then rewrites IS_CALLER from
        // the real permission state and refreshes the image again.
        checkSp();
        checkPermissions();
    }

    /**
     * Returns false at the first permission that is not granted; for example, with CAMERA denied
     * it returns false on the second entry. Below API 23, or when context or permissions is null,
     * the loop is skipped and it returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Looks up the buttons, logo, switch and button row and gives each a size through
     * Ui.setHeightWidth. The four tiles get the same number pair, so they are sized alike.
     */
    private void initViews() {
        ivSwitch = findViewById(R.id.iv_switch);
        ivSettings = findViewById(R.id.iv_settings);
        btncolor = findViewById(R.id.btncolor);
        btnvideo = findViewById(R.id.btnvideo);
        btnpick = findViewById(R.id.btnpick);
        btnpreview = findViewById(R.id.btnpreview);
        Ui.setHeightWidth(mContext, btnpick, 442, 276);
        Ui.setHeightWidth(mContext, btncolor, 442, 276);
        Ui.setHeightWidth(mContext, btnvideo, 442, 276);
        Ui.setHeightWidth(mContext, ivSettings, 442, 276);
        Ui.setHeightWidth(mContext, btnpreview, 952, 190);
        iv_logo = findViewById(R.id.iv_logo);
        Ui.setHeightWidth(mContext, iv_logo, 1080, 690);

        Ui.setHeightWidth(mContext, ivSwitch, 104, 48);
        LinearLayout laybtn = findViewById(R.id.laybtn);
        Ui.setHeightWidth(mContext, laybtn, 990, 172);
    }

    private void initData() {

    }

    /**
     * Attaches all click listeners. sp is created again here from mContext, replacing the instance
     * made in onCreate.
     */
    private void initActions() {

        sp = new ALLAVIO_SPUtils(mContext);
        // Opens ALLAVIO_ColorPhonePreviewActivity in preview mode for the selected theme, with an
        // interstitial ad first when the ad state allows one.
        btnpreview.setOnClickListener(view -> {
            // Debounce: elapsedRealtime is in milliseconds, so a second tap within MyUtils.Const
            // of the last accepted one returns here.
            if ((SystemClock.elapsedRealtime() - mLastClickTime) < MyUtils.Const) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // With no saved theme, it falls back to the default video from ALLAVIO_Constants so
            // PATH is never null below.
            PATH = sp.readString("SELECTED_THEME_PATH");
            if (PATH == null) {
                PATH = ALLAVIO_Constants.DEFAULT_VIDEO(mContext);
            }

            String from;
            if (PATH.startsWith("android")) {
                from = "raw";
            } else {
                from = "path";
            }
            try {
                // First branch: a cached interstitial exists and home_intertial is not "11".
                // Navigation waits for the ad to close or fail.
                if (MyUtils.interstitialAd != null && !SplashActivity.home_intertial.equalsIgnoreCase("11")) {
                    // Set before show and cleared in the dismiss and failure callbacks, so
                    // MyApplication.needToShow is true only while this interstitial is on screen.
                    MyApplication.needToShow = true;
                    MyUtils.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {

                            MyApplication.needToShow = false;
                            // Called when fullscreen content is dismissed.
                            MyUtils.loadInterstitial(getApplicationContext());
                            // Same extras in every branch: the source kind, ispreview true, and
                            // the theme path.
                            Intent intent = new Intent(mContext, ALLAVIO_ColorPhonePreviewActivity.class);
                            intent.putExtra("from", from);
                            intent.putExtra("ispreview", true);
                            intent.putExtra("path", PATH);
                            startActivity(intent);

                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Called when fullscreen content failed to show.

                            MyApplication.needToShow = false;
                            MyUtils.loadInterstitial(getApplicationContext());
                            Intent intent = new Intent(mContext, ALLAVIO_ColorPhonePreviewActivity.class);
                            intent.putExtra("from", from);
                            intent.putExtra("ispreview", true);
                            intent.putExtra("path", PATH);
                            startActivity(intent);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            // Make sure to set your reference to null so you don't
                            // show it a second time.

                            MyUtils.interstitialAd = null;
                        }
                    });
                    // Show returns at once; control continues in the callbacks above.
                    MyUtils.interstitialAd.show(StartActivity.this);
                } else {
                    // Second branch: no cached ad, but ads are allowed and ads_loading_flg is "1",
                    // so it loads one now and shows a dialog the user cannot cancel.
                    if (!SplashActivity.home_intertial.equalsIgnoreCase("11") && SplashActivity.ads_loading_flg.equalsIgnoreCase("1")) {
                        ProgressDialog pd = new ProgressDialog(StartActivity.this);
                        pd.setCancelable(false);
                        pd.setMessage("Showing Ads...");
                        pd.show();
                        // home_intertial is used as the ad unit id, with the request built by
                        // ConsentSDK.getAdRequest for this activity.
                        InterstitialAd.load(StartActivity.this, SplashActivity.home_intertial, ConsentSDK.getAdRequest(StartActivity.this), new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                                // This freshly loaded ad is local, so unlike the cached path there
                                // is no shared reference to clear when it shows.
                                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {

                                        MyApplication.needToShow = false;
                                        // Called when fullscreen content is dismissed.
                                        MyUtils.loadInterstitial(getApplicationContext());
                                        Intent intent = new Intent(mContext, ALLAVIO_ColorPhonePreviewActivity.class);
                                        intent.putExtra("from", from);
                                        intent.putExtra("ispreview", true);
                                        intent.putExtra("path", PATH);
                                        startActivity(intent);

                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Called when fullscreen content failed to show.
                                        MyApplication.needToShow = false;
                                        MyUtils.loadInterstitial(getApplicationContext());
                                        Intent intent = new Intent(mContext, ALLAVIO_ColorPhonePreviewActivity.class);
                                        intent.putExtra("from", from);
                                        intent.putExtra("ispreview", true);
                                        intent.putExtra("path", PATH);
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // Called when fullscreen content is shown.
                                    }
                                });
                                MyApplication.needToShow = true;
                                // The dialog is closed only after show is called, so it stays on
                                // screen until the ad takes over.
                                interstitialAd.show(StartActivity.this);
                                if (pd.isShowing()) {
                                    pd.dismiss();
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                // On load failure the dialog closes and the user goes straight to
                                // the preview, so a failed ad never blocks navigation.
                                if (pd.isShowing()) {
                                    pd.dismiss();
                                }
                                MyUtils.loadInterstitial(getApplicationContext());
                                Intent intent = new Intent(mContext, ALLAVIO_ColorPhonePreviewActivity.class);
                                intent.putExtra("from", from);
                                intent.putExtra("ispreview", true);
                                intent.putExtra("path", PATH);
                                startActivity(intent);
                            }
                        });
                    } else {
                        // Third branch: ads are off for this tap, so it only asks for the next
                        // interstitial in the background and navigates.
                        MyUtils.loadInterstitial(getApplicationContext());
                        Intent intent = new Intent(mContext, ALLAVIO_ColorPhonePreviewActivity.class);
                        intent.putExtra("from", from);
                        intent.putExtra("ispreview", true);
                        intent.putExtra("path", PATH);
                        startActivity(intent);
                    }
                }
            } catch (Exception e) {
                // Any exception in the ad path still ends in the same navigation, so the button
                // always leads to the preview.
                MyUtils.loadInterstitial(getApplicationContext());
                Intent intent = new Intent(mContext, ALLAVIO_ColorPhonePreviewActivity.class);
                intent.putExtra("from", from);
                intent.putExtra("ispreview", true);
                intent.putExtra("path", PATH);
                startActivity(intent);
            }

        });


        // Opens GalCamActivity directly, with the shared debounce but no ad.
        btnpick.setOnClickListener(view -> {
            if ((SystemClock.elapsedRealtime() - mLastClickTime) < MyUtils.Const) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            Intent intent = new Intent(getApplicationContext(),
                    GalCamActivity.class);

            startActivity(intent);
        });

        btnvideo.setOnClickListener(view -> {
            // MyConstant's click gate is checked before the debounce here, so a tap it rejects
            // does not update mLastClickTime.
            if (!MyConstant.getInstance().clicked()) {
                return;
            }
            if ((SystemClock.elapsedRealtime() - mLastClickTime) < MyUtils.Const) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            try {
                // The video and color buttons open the same TabRingtoneActivityActivity and differ
                // only in ALLAVIO_Constants.isColorScreen. Every path below sets the flag before
                // startActivity.
                if (MyUtils.interstitialAd != null && !SplashActivity.home_intertial.equalsIgnoreCase("11")) {
                    MyApplication.needToShow = true;
                    MyUtils.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {

                            MyApplication.needToShow = false;
                            // Called when fullscreen content is dismissed.
                            MyUtils.loadInterstitial(getApplicationContext());
                            // The flag is static and read by the opened screen, so it is set after
                            // the ad closes and just before startActivity.
                            ALLAVIO_Constants.isColorScreen = false;
                            startActivity(new Intent(mContext, TabRingtoneActivityActivity.class));

                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Called when fullscreen content failed to show.

                            MyApplication.needToShow = false;
                            MyUtils.loadInterstitial(getApplicationContext());
                            ALLAVIO_Constants.isColorScreen = false;
                            startActivity(new Intent(mContext, TabRingtoneActivityActivity.class));
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            // Make sure to set your reference to null so you don't
                            // show it a second time.

                            MyUtils.interstitialAd = null;
                        }
                    });
                    MyUtils.interstitialAd.show(StartActivity.this);
                } else {
                    if (!SplashActivity.home_intertial.equalsIgnoreCase("11") && SplashActivity.ads_loading_flg.equalsIgnoreCase("1")) {
                        ProgressDialog pd = new ProgressDialog(StartActivity.this);
                        pd.setCancelable(false);
                        pd.setMessage("Showing Ads...");
                        pd.show();
                        InterstitialAd.load(StartActivity.this, SplashActivity.home_intertial, ConsentSDK.getAdRequest(StartActivity.this), new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {

                                        MyApplication.needToShow = false;
                                        // Called when fullscreen content is dismissed.
                                        MyUtils.loadInterstitial(getApplicationContext());
                                        ALLAVIO_Constants.isColorScreen = false;
                                        startActivity(new Intent(mContext, TabRingtoneActivityActivity.class));

                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Called when fullscreen content failed to show.
                                        MyApplication.needToShow = false;
                                        MyUtils.loadInterstitial(getApplicationContext());
                                        ALLAVIO_Constants.isColorScreen = false;
                                        startActivity(new Intent(mContext, TabRingtoneActivityActivity.class));
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // Called when fullscreen content is shown.
                                    }
                                });
                                MyApplication.needToShow = true;
                                interstitialAd.show(StartActivity.this);
                                if (pd.isShowing()) {
                                    pd.dismiss();
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                if (pd.isShowing()) {
                                    pd.dismiss();
                                }

                                MyUtils.loadInterstitial(getApplicationContext());
                                ALLAVIO_Constants.isColorScreen = false;
                                startActivity(new Intent(mContext, TabRingtoneActivityActivity.class));
                            }
                        });
                    } else {
                        MyUtils.loadInterstitial(getApplicationContext());
                        ALLAVIO_Constants.isColorScreen = false;
                        startActivity(new Intent(mContext, TabRingtoneActivityActivity.class));
                    }
                }
            } catch (Exception e) {
                MyUtils.loadInterstitial(getApplicationContext());
                ALLAVIO_Constants.isColorScreen = false;
                startActivity(new Intent(mContext, TabRingtoneActivityActivity.class));
            }

        });

        btncolor.setOnClickListener(view -> {
            // Here the debounce runs before the click gate, so mLastClickTime is updated even when
            // clicked() then rejects the tap.
            if ((SystemClock.elapsedRealtime() - mLastClickTime) < MyUtils.Const) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            if (!MyConstant.getInstance().clicked()) {
                return;
            }


            try {
                // Same ad flow as the video button, but every exit sets isColorScreen to true,
                // which sends the shared screen into color mode.
                if (MyUtils.interstitialAd != null && !SplashActivity.home_intertial.equalsIgnoreCase("11")) {
                    MyApplication.needToShow = true;
                    MyUtils.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {

                            MyApplication.needToShow = false;
                            // Called when fullscreen content is dismissed.
                            MyUtils.loadInterstitial(getApplicationContext());
                            ALLAVIO_Constants.isColorScreen = true;
                            startActivity(new Intent(mContext, TabRingtoneActivityActivity.class));

                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Called when fullscreen content failed to show.

                            MyApplication.needToShow = false;
                            MyUtils.loadInterstitial(getApplicationContext());
                            ALLAVIO_Constants.isColorScreen = true;
                            startActivity(new Intent(mContext, TabRingtoneActivityActivity.class));
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            // Make sure to set your reference to null so you don't
                            // show it a second time.

                            MyUtils.interstitialAd = null;
                        }
                    });
                    MyUtils.interstitialAd.show(StartActivity.this);
                } else {
                    if (!SplashActivity.home_intertial.equalsIgnoreCase("11") && SplashActivity.ads_loading_flg.equalsIgnoreCase("1")) {
                        ProgressDialog pd = new ProgressDialog(StartActivity.this);
                        pd.setCancelable(false);
                        pd.setMessage("Showing Ads...");
                        pd.show();
                        InterstitialAd.load(StartActivity.this, SplashActivity.home_intertial, ConsentSDK.getAdRequest(StartActivity.this), new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {

                                        MyApplication.needToShow = false;
                                        // Called when fullscreen content is dismissed.
                                        MyUtils.loadInterstitial(getApplicationContext());
                                        ALLAVIO_Constants.isColorScreen = true;
                                        startActivity(new Intent(mContext, TabRingtoneActivityActivity.class));

                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Called when fullscreen content failed to show.
                                        MyApplication.needToShow = false;
                                        MyUtils.loadInterstitial(getApplicationContext());
                                        ALLAVIO_Constants.isColorScreen = true;
                                        startActivity(new Intent(mContext, TabRingtoneActivityActivity.class));
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // Called when fullscreen content is shown.
                                    }
                                });
                                MyApplication.needToShow = true;
                                interstitialAd.show(StartActivity.this);
                                if (pd.isShowing()) {
                                    pd.dismiss();
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                if (pd.isShowing()) {
                                    pd.dismiss();
                                }

                                MyUtils.loadInterstitial(getApplicationContext());
                                ALLAVIO_Constants.isColorScreen = true;
                                startActivity(new Intent(mContext, TabRingtoneActivityActivity.class));
                            }
                        });
                    } else {
                        MyUtils.loadInterstitial(getApplicationContext());
                        ALLAVIO_Constants.isColorScreen = true;
                        startActivity(new Intent(mContext, TabRingtoneActivityActivity.class));
                    }
                }
            } catch (Exception e) {
                // Fallback in case of exceptions: it still opens the color screen with the flag
                // set.
                MyUtils.loadInterstitial(getApplicationContext());
                ALLAVIO_Constants.isColorScreen = true;
                startActivity(new Intent(mContext, TabRingtoneActivityActivity.class));
            }
        });

        ivSettings.setOnClickListener(view -> {

            // Settings button: click gate, then debounce, then the same ad flow ending in
            // ALLAVIO_MainSettingsActivity.
            if (!MyConstant.getInstance().clicked()) {
                return;
            }
            if ((SystemClock.elapsedRealtime() - mLastClickTime) < MyUtils.Const) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            try {
                if (MyUtils.interstitialAd != null && !SplashActivity.home_intertial.equalsIgnoreCase("11")) {
                    MyApplication.needToShow = true;
                    MyUtils.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {

                            MyApplication.needToShow = false;
                            // Called when fullscreen content is dismissed.
                            MyUtils.loadInterstitial(getApplicationContext());
                            startActivity(new Intent(mContext, ALLAVIO_MainSettingsActivity.class));

                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Called when fullscreen content failed to show.

                            MyApplication.needToShow = false;
                            MyUtils.loadInterstitial(getApplicationContext());
                            startActivity(new Intent(mContext, ALLAVIO_MainSettingsActivity.class));
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            // Make sure to set your reference to null so you don't
                            // show it a second time.

                            MyUtils.interstitialAd = null;
                        }
                    });
                    MyUtils.interstitialAd.show(StartActivity.this);
                } else {
                    // On-demand load happens only when ads_loading_flg is "1"; otherwise the else
                    // branch below opens settings with no ad.
                    if (!SplashActivity.home_intertial.equalsIgnoreCase("11") && SplashActivity.ads_loading_flg.equalsIgnoreCase("1")) {
                        ProgressDialog pd = new ProgressDialog(StartActivity.this);
                        pd.setCancelable(false);
                        pd.setMessage("Showing Ads...");
                        pd.show();
                        InterstitialAd.load(StartActivity.this, SplashActivity.home_intertial, ConsentSDK.getAdRequest(StartActivity.this), new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {

                                        MyApplication.needToShow = false;
                                        // Called when fullscreen content is dismissed.
                                        MyUtils.loadInterstitial(getApplicationContext());
                                        startActivity(new Intent(mContext, ALLAVIO_MainSettingsActivity.class));

                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Called when fullscreen content failed to show.
                                        MyApplication.needToShow = false;
                                        MyUtils.loadInterstitial(getApplicationContext());
                                        startActivity(new Intent(mContext, ALLAVIO_MainSettingsActivity.class));
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // Called when fullscreen content is shown.
                                    }
                                });
                                MyApplication.needToShow = true;
                                interstitialAd.show(StartActivity.this);
                                if (pd.isShowing()) {
                                    pd.dismiss();
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                if (pd.isShowing()) {
                                    pd.dismiss();
                                }

                                MyUtils.loadInterstitial(getApplicationContext());
                                startActivity(new Intent(mContext, ALLAVIO_MainSettingsActivity.class));
                            }
                        });
                    } else {
                        MyUtils.loadInterstitial(getApplicationContext());
                        startActivity(new Intent(mContext, ALLAVIO_MainSettingsActivity.class));
                    }
                }
            } catch (Exception e) {
                MyUtils.loadInterstitial(getApplicationContext());
                startActivity(new Intent(mContext, ALLAVIO_MainSettingsActivity.class));
            }

        });


        // Toggles caller mode. On API 23 and up it goes through the default-dialer role, so the
        // flag may change only later in onActivityResult; checkSp here shows just the changes made
        // right away.
        ivSwitch.setOnClickListener(view -> {
            if (Build.VERSION.SDK_INT >= (Build.VERSION_CODES.M)) {
                if (sp.readBoolean("IS_CALLER")) {
                    offMyDialer();
                } else {
                    onMyDialer();
                }
                checkSp();
            } else {
                // Below API 23 there is no dialer role request, so the stored flag is simply
                // flipped and the image updated.
                sp.save("IS_CALLER", !sp.readBoolean("IS_CALLER"));
                checkSp();
            }
        });


    }

    /**
     * Shows the on or off drawable from IS_CALLER; it is called after every path that may write
     * that flag.
     */
    public void checkSp() {
        ivSwitch.setImageResource(sp.readBoolean("IS_CALLER") ? R.drawable.new_on : R.drawable.new_off);
    }

    /**
     * When this app is the default dialer, it asks the system to give the role back to the package
     * from ColorCallUtil.getSystemDialer; the flag is then set by the REQ_DEF branch of
     * onActivityResult. Otherwise it only clears the flag.
     */
    private void offMyDialer() {
        if (ColorCallUtil.isDefaultDialer(mContext)) {
            String packageName = ColorCallUtil.getSystemDialer(this);
            ColorCallUtil.setDefaultDialer(mContext, packageName, REQ_DEF);
            Log.e("AAA", "");
        } else {
            sp.save("IS_CALLER", false);
        }
        checkSp();
    }


    /**
     * Turns caller mode on. If the app already holds the dialer role, the flag is saved at once.
     * Otherwise missing permissions go to PermissionPage first, and only with all of them granted
     * does it request the role with REQ_DEF.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void onMyDialer() {
        if (ColorCallUtil.isDefaultDialer(mContext)) {
            sp.save("IS_CALLER", true);
            checkSp();
        } else {
            if (!ColorCallUtil.onlycheckOtherPermissions(mContext)) {
                jumpPermissionPage();
            } else {
                ColorCallUtil.setDefaultDialer(mContext, getPackageName(), REQ_DEF);
            }
        }
    }

    /**
     * Starts PermissionPage for a result; the REQ_PERMI branch of onActivityResult handles its
     * return.
     */
    void jumpPermissionPage() {
        Intent intent = new Intent(mContext, PermissionPage.class);
        startActivityForResult(intent, REQ_PERMI);
    }

    /**
     * Brings IS_CALLER in line with the device on each start. On API 23 and up it mirrors
     * ColorCallUtil.onlycheckPermissions; below that it sets up defaults on first run and makes
     * sure the color service runs.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= (Build.VERSION_CODES.M)) {
            if (!ColorCallUtil.onlycheckPermissions(mContext)) {
                sp.save("IS_CALLER", false);
            } else {
                sp.save("IS_CALLER", true);
            }
        } else {
            // First-run setup runs only while IS_FIRST reads true; it sets IS_FIRST to false so it
            // runs once, turns caller mode on and saves the default ringtone as the theme.
            if (sp.readBoolean("IS_FIRST")) {
                ALLAVIO_AutoStart.autoStartup(mContext);
                sp.save("IS_FIRST", false);
                sp.save("IS_CALLER", true);
                // Saved as a resource URI, so the preview button later sees the "android" prefix
                // and passes "raw".
                sp.save("SELECTED_THEME_PATH", "android.resource://" + getPackageName() + "/raw/" + getString(R.string.default_ringtone));
                sp.save("SELECTED_THEME", getString(R.string.default_ringtone));
            }


            // On these older versions the service is started only when ALLAVIO_ServiceUtil reports
            // that it is not already running, so it is never started twice.
            if (!ALLAVIO_ServiceUtil.isMyServiceRunning(mContext, ALLAVIO_FakeColorService.class)) {
                Log.e(TAG, "Service Not Running..");
                startService(new Intent(mContext, ALLAVIO_FakeColorService.class));
            } else {
                Log.e(TAG, "Service Already Running..");
            }

        }
        checkSp();
    }


    /**
     * Back opens the Exit screen instead of calling super, so this activity is not finished by the
     * back key.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, Exit.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The role request's result code is ignored; the flag follows whether this app is now the
        // default dialer, so a dismissed prompt leaves the old state shown correctly.
        if (requestCode == REQ_DEF) {
            if (ColorCallUtil.isDefaultDialer(mContext)) {
                sp.save("IS_CALLER", true);
                ColorCallUtil.onlycheckPermissions(mContext);
            } else {
                sp.save("IS_CALLER", false);
            }
            checkSp();

        } else if (requestCode == REQ_PERMI) {
            // Returning with RESULT_OK is not trusted alone: permissions are checked again, and
            // with any still missing a toast asks for them and the flag is cleared.
            if (resultCode == RESULT_OK) {
                if (ColorCallUtil.onlycheckPermissions(mContext)) {
                    sp.save("IS_CALLER", true);

                } else {
                    MyUtils.Toast(mContext, "Please Grant all Permission");
                    sp.save("IS_CALLER", false);
                }
                checkSp();
            } else {
                // Cancelling the permission page closes this home screen after updating the switch
                // image.
                checkSp();
                finish();
            }
        } else if (REQ_CAMERA == requestCode || REQ_GAL == requestCode) {
            // A picked or recorded video URI is turned into a file path; with no data or a non-OK
            // result nothing happens.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    final Uri u = data.getData();
                    final String path = ALLAVIO_FileUtils.getPath(mContext, u);
                    File file = new File(path);
                    // A path that does not exist on disk stops here with a toast, before the
                    // cutter is opened.
                    if (!file.exists()) {
                        Toast.makeText(mContext, "File not exist", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The cutter gets the same path as both VideoPath and VideoName, with type
                    // "local".
                    Intent intent = new Intent(this, ALLAVIO_VideoCutterActivity.class);
                    intent.putExtra("VideoPath", path);
                    intent.putExtra("VideoName", path);
                    intent.putExtra("type", "local");
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Registers each asset view with the NativeAdView before loading, so populateNativeAdView can
     * cast and fill them and the SDK can track them.
     */
    private void initNativeAdvanceAds() {
        nativeAdView = findViewById(R.id.ad_view);
        nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.ad_headline));
        nativeAdView.setBodyView(nativeAdView.findViewById(R.id.ad_body));
        nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action));
        nativeAdView.setIconView(nativeAdView.findViewById(R.id.ad_icon));
        nativeAdView.setStarRatingView(nativeAdView.findViewById(R.id.ad_stars));
        nativeAdView.setAdvertiserView(nativeAdView.findViewById(R.id.ad_advertiser));
        loadNativeAds();
    }

    /**
     * Builds a loader for the SplashActivity.nativeid_start unit with video ads not started muted,
     * and requests one ad with the ConsentSDK request.
     */
    private void loadNativeAds() {
        VideoOptions videoOptions =
                new VideoOptions.Builder().setStartMuted(false).build();

        NativeAdOptions adOptions =
                new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

        adLoader = new AdLoader.Builder(this, SplashActivity.nativeid_start)
                .withAdListener(
                        new AdListener() {
                            @Override
                            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {

                                // A failed load is only logged; flNativeAds stays hidden, so no
                                // empty ad space appears.
                                super.onAdFailedToLoad(loadAdError);
                                Log.i("TAG", "onAdFailedToLoad: ");
                            }
                        })
                .withNativeAdOptions(adOptions)
                .forNativeAd(
                        new NativeAd.OnNativeAdLoadedListener() {

                            @Override
                            public void onNativeAdLoaded(@NonNull NativeAd nativeAd) {

                                // The ad is shown only once the loader has finished loading; then
                                // the frame becomes visible and the views are filled.
                                if (!adLoader.isLoading()) {
                                    flNativeAds.setVisibility(View.VISIBLE);
                                    populateNativeAdView(nativeAd, nativeAdView);
                                }
                            }
                        })
                .build();

        adLoader.loadAd(ConsentSDK.getAdRequest(this));
    }

    /**
     * Fills the registered views from the ad. Headline, body and call to action are set directly;
     * icon, rating and advertiser may be null and are then made INVISIBLE, which keeps their space
     * in the layout.
     */
    private void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        // Some assets are guaranteed to be in every NativeAd.
        nativeAd.getMediaContent().getVideoController().setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());

        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());


        // Visibility is set in both branches because the view may be reused, so an earlier ad's
        // state never carries over.
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }


        // These assets aren't guaranteed to be in every NativeAd, so it's important to
        // check before trying to display them.

        if (nativeAd.getStarRating() == null) {
            // No rating hides the RatingBar; otherwise the Double rating is converted to the float
            // that setRating needs.
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);
    }
}
