/*
 * Lets the user pick a caller-button style from a two-column grid of thumbnails listed from the
 * app's assets, with an adaptive banner ad and an interstitial ad on exit. onCreate starts the
 * banner and then sets mContext, the preferences helper and the views before initData. It needs
 * that order because loading the list and building the adapter both read those fields. A tap on a
 * grid cell stores its position under "CALLER_BUTTONS" through ALLAVIO_SPUtils. onActivityResult
 * can rebuild the grid at a given scroll position, and back presses use the same
 * interstitial-then-finish flow as BlockList.
 */
package allavio.videoringtone.incomingcall.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;

import allavio.videoringtone.incomingcall.MyApplication;
import allavio.videoringtone.incomingcall.R;
import allavio.videoringtone.incomingcall.SplashActivity;
import allavio.videoringtone.incomingcall.adpter.ALLAVIO_ButtonAdapter;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_AssetsUtils;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_GridSpacing;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_SPUtils;
import allavio.videoringtone.incomingcall.my_utils.Ui;
import allavio.videoringtone.incomingcall.vUtils.MyUtils;

public class ButtonsActivity extends Activity {

    private RelativeLayout relativeToolbar;
    private ImageView ivBack;
    private TextView tvTitle;
    private RecyclerView rvThemes;
    private Context mContext;
    /**
     * Holds the file names listed under the "call_button/thumb" asset folder; initData replaces it
     * with a new list on each call, and that list is what the adapter receives.
     */
    ArrayList<String> raw_theme = new ArrayList<>();
    String category = null;
    /**
     * Preferences helper, created in onCreate before any grid tap can save through it.
     */
    ALLAVIO_SPUtils sp;
    AdView adView;
    private ALLAVIO_ButtonAdapter adapter;
    private FrameLayout adContainerView;
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setFlags with the same value and mask changes only FLAG_FULLSCREEN and leaves the other
        // window flags alone.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.allavio_activity_buttons);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        adContainerView = findViewById(R.id.ad_view_container);
        adView = new AdView(this);
        // The unit id is read from a static field on SplashActivity at this point, before the
        // banner is added and loaded.
        adView.setAdUnitId(SplashActivity.admob_banner_buttons_id);
        adContainerView.addView(adView);
        loadBanner();

        // mContext must be set before ui() and initData(), which pass it to the layout manager,
        // the Ui sizing calls and the adapter; the lines above use this directly and do not need
        // it.
        mContext = this;
        this.sp = new ALLAVIO_SPUtils(this);
        ui();
        // The first load starts at the top of the grid.
        initData(0);
        ivBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Taps that come less than MyUtils.Const milliseconds after the last accepted one
                // are dropped, so one burst of taps runs the exit flow only once.
                if (SystemClock.elapsedRealtime() - mLastClickTime < MyUtils.Const){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                onBackPressed();
            }
        });
    }

    /**
     * Reloads the asset list and builds a new adapter, passing scrollPosition through so the grid
     * reopens at that cell.
     */
    protected void initData(int scrollPosition) {
        this.raw_theme.clear();
        this.raw_theme = ALLAVIO_AssetsUtils.listOfFiles(this.mContext, "call_button/thumb");
        setAdapter(scrollPosition);
    }

    private void setAdapter(int scrollPosition) {
        // Each call replaces the previous adapter with a new one, so any state held in the old
        // adapter is dropped.
        this.adapter = new ALLAVIO_ButtonAdapter(this.mContext, this.raw_theme, new ALLAVIO_ButtonAdapter.rvClickListener() {
            // Only position is saved as the selection. Both positions passed back are redrawn, so
            // the two affected cells update without rebuilding the grid.
            public void onClick(int position, int selectedTheme) {
                ButtonsActivity.this.sp.save("CALLER_BUTTONS", position);
                ButtonsActivity.this.adapter.notifyItemChanged(position);
                ButtonsActivity.this.adapter.notifyItemChanged(selectedTheme);
                Toast.makeText(ButtonsActivity.this.mContext, "Caller buttons changed successfully..", Toast.LENGTH_SHORT).show();
            }
        });
        this.rvThemes.setAdapter(this.adapter);
        // This relies on ui() having set the GridLayoutManager. With two columns, position 5 falls
        // in the third row.
        this.rvThemes.getLayoutManager().scrollToPosition(scrollPosition);
    }

    private void ui() {
        this.relativeToolbar = findViewById(R.id.relative_toolbar);
        this.ivBack = findViewById(R.id.iv_back);
        this.tvTitle = findViewById(R.id.tv_title);
        this.rvThemes = findViewById(R.id.rv_theme);
        // Two columns: positions 0 and 1 share the first row, 2 and 3 the second, and so on.
        this.rvThemes.setLayoutManager(new GridLayoutManager(this.mContext, 2));
        this.rvThemes.addItemDecoration(new ALLAVIO_GridSpacing(2, 15, true));
        ImageView ivnext = findViewById(R.id.ivnext);
        // The same value, 160, sizes both toolbar icons and the toolbar height through Ui, so they
        // stay matched.
        Ui.setHeightWidth(mContext, ivnext, 160, 160);
        Ui.setHeight(mContext, relativeToolbar, 160);
        Ui.setHeightWidth(mContext, ivBack, 160, 160);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 101 with RESULT_OK reloads the grid. It scrolls to the "position"
        // extra, or 0 when absent.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            initData(data.getIntExtra("position", 0));
        }
    }

    public void onBackPressed() {
        try {
            // This is the same exit flow as in BlockList: the cached interstitial first, otherwise
            // a fresh load if the flags allow, otherwise finish directly. Each path asks MyUtils
            // to load the next interstitial.
            if (MyUtils.interstitialAd != null && !SplashActivity.admob_fullscreen_colorphonepreview_id.equalsIgnoreCase("11")) {
                MyApplication.needToShow = true;
                MyUtils.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        // The shared cached ad is cleared once it is on screen, so no later back
                        // press reuses it.
                        MyUtils.interstitialAd = null;
                    }
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        MyApplication.needToShow = false;
                        MyUtils.loadInterstitial(getApplicationContext());
                        finish();
                    }
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        MyApplication.needToShow = false;
                        MyUtils.loadInterstitial(getApplicationContext());
                        finish();
                    }
                });
                MyUtils.interstitialAd.show(this);
            } else {
                // A fresh load happens only when the unit id is not "11" (ignoring case) and
                // ads_loading_flg is "1".
                if (!SplashActivity.admob_fullscreen_colorphonepreview_id.equalsIgnoreCase("11") && SplashActivity.ads_loading_flg.equalsIgnoreCase("1")) {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("Showing Ads...");
                    progressDialog.show();
                    InterstitialAd.load(this, SplashActivity.admob_fullscreen_colorphonepreview_id, ConsentSDK.getAdRequest(this), new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdShowedFullScreenContent() {

                                }
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    MyApplication.needToShow = false;
                                    MyUtils.loadInterstitial(getApplicationContext());
                                    finish();
                                }
                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    MyApplication.needToShow = false;
                                    MyUtils.loadInterstitial(getApplicationContext());
                                    finish();
                                }
                            });
                            // needToShow is raised just before show() and lowered again in the
                            // dismissed and failed callbacks.
                            MyApplication.needToShow = true;
                            interstitialAd.show(ButtonsActivity.this);
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            // When the load fails, the dialog is removed and the activity still
                            // finishes, so back is not left waiting for an ad.
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            MyUtils.loadInterstitial(getApplicationContext());
                            finish();
                        }
                    });
                } else {
                    MyUtils.loadInterstitial(getApplicationContext());
                    finish();
                }
            }
        } catch (Exception e) {
            // Any exception in the exit flow still loads the next interstitial and closes the
            // screen.
            MyUtils.loadInterstitial(getApplicationContext());
            finish();
        }
    }

    /**
     * The size must be set on the AdView before loadAd; the request is built by ConsentSDK.
     */
    private void loadBanner() {
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest = ConsentSDK.getAdRequest(this);
        adView.loadAd(adRequest);
    }

    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // The width is turned from pixels into dp for the adaptive size; for example, 720 px at
        // density 2.0 gives 360 dp.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
}
