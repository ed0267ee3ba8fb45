/*
 * Shows the saved block list in a vertical RecyclerView, with an adaptive banner ad and an
 * interstitial ad on the way out. onCreate inflates the layout, sets up the toolbar through init
 * and starts the banner. It then reads the list stored under the "block" key into allblocklist and
 * gives it to Ad_BlockList. The adapter's first click callback removes an entry from allblocklist
 * and writes the whole list back under "block". Leaving, by the toolbar icon or by system back,
 * goes through onBackPressed, which finishes the activity once an interstitial has been dismissed,
 * has failed, or was skipped.
 */
package allavio.videoringtone.incomingcall.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import allavio.videoringtone.incomingcall.Utility.InterfaceFol.OnMyCommonItem;
import allavio.videoringtone.incomingcall.adpter.Ad_BlockList;
import allavio.videoringtone.incomingcall.my_utils.Ui;
import allavio.videoringtone.incomingcall.vUtils.MyUtils;

public class BlockList extends AppCompatActivity {
    /**
     * Set to this activity when the object is built; the MyUtils, Ui, layout manager and adapter
     * calls here use it as their Context.
     */
    Context cn = this;
    RecyclerView recyclerView;
    /**
     * Holds the blocked entries read under the "block" key; it is the list given to Ad_BlockList
     * and the one saved back after each removal.
     */
    ArrayList<String> allblocklist = new ArrayList<>();
    Ad_BlockList ad_blockList;
    AdView adView;
    private FrameLayout adContainerView;
    /**
     * elapsedRealtime of the last accepted back-icon tap, used to drop repeat taps; it starts at
     * 0.
     */
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.block_list);
        // init must come after setContentView because it looks up views in that layout, and before
        // the adapter is set because it assigns recyclerView and its layout manager.
        init();

        adContainerView =  findViewById(R.id.ad_view_container);
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });
        // The banner view is built in code and placed into the layout's container; its unit id is
        // read from a static field on SplashActivity at this moment.
        adView = new AdView(this);
        adView.setAdUnitId(SplashActivity.admob_banner_blocklist_id);
        adContainerView.addView(adView);
        loadBanner();

        allblocklist.clear();
        // The list is emptied and refilled from what MyUtils stored under "block", so its contents
        // match the saved copy.
        allblocklist.addAll(MyUtils.getArrayList(cn, "block"));
        ad_blockList = new Ad_BlockList(cn, allblocklist, new OnMyCommonItem() {
            @Override
            public void OnMyClick1(int position, Object item) {
                // The order matters: remove from the list, then notify with the same position so
                // the right row goes away, then save the shorter list. For example, removing
                // position 1 from [a, b, c] shows and stores [a, c].
                allblocklist.remove(position);
                ad_blockList.notifyItemRemoved(position);
                MyUtils.saveArrayList(cn, allblocklist, "block");
            }

            @Override
            public void OnMyClick2(int position, Object item) {
            }
        });
        recyclerView.setAdapter(ad_blockList);
        // Banner visibility is decided once, from the list as loaded; an empty list hides the ad
        // container.
        if (allblocklist.isEmpty()){
            adContainerView.setVisibility(View.GONE);
        }else {
            adContainerView.setVisibility(View.VISIBLE);
        }
    }

    private void init() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(cn, RecyclerView.VERTICAL, false));
        ImageView ivback = findViewById(R.id.iv_back);
        ImageView ivnext = findViewById(R.id.ivnext);
        RelativeLayout relative_toolbar = findViewById(R.id.relative_toolbar);
        Ui.setHeight(cn, relative_toolbar, 160);
        ivnext.setVisibility(View.INVISIBLE);
        MyUtils.setsize(cn, ivback, 70, true);
        MyUtils.setsize(cn, ivnext, 70, true);
        ivback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that comes less than MyUtils.Const milliseconds after the last accepted
                // one is ignored, so one burst of taps cannot start the exit flow twice.
                if (SystemClock.elapsedRealtime() - mLastClickTime < MyUtils.Const){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                onBackPressed();
            }
        });
    }

    /**
     * The size has to be set on the AdView before loadAd; the request comes from ConsentSDK rather
     * than from a plain AdRequest builder.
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

        // Converts the screen width from pixels to dp for the adaptive banner; for example, 1080
        // px at density 2.75 gives 392.7, which is cut to 392 dp.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    public void onBackPressed() {
        // There are three paths: show the interstitial already cached in MyUtils, load a fresh one
        // behind a blocking dialog, or finish at once. Each path asks MyUtils to load the next
        // interstitial before finishing, and an exception thrown here takes the catch, which does
        // the same, so back still leaves the screen.
        try {
            if (MyUtils.interstitialAd != null && !SplashActivity.admob_fullscreen_colorphonepreview_id.equalsIgnoreCase("11")) {
                // needToShow is raised while the ad is up and set back to false when it is
                // dismissed or fails to show.
                MyApplication.needToShow = true;
                MyUtils.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        // The cached ad is cleared from the shared MyUtils field as soon as it
                        // appears, so a later back press does not show it again.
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
                // A fresh load is tried only when the full-screen unit id is not "11" (ignoring
                // case) and ads_loading_flg is "1"; otherwise the activity finishes with no ad.
                if (!SplashActivity.admob_fullscreen_colorphonepreview_id.equalsIgnoreCase("11") && SplashActivity.ads_loading_flg.equalsIgnoreCase("1")) {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    // The dialog cannot be cancelled, so the user waits until the load succeeds or
                    // fails.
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
                            MyApplication.needToShow = true;
                            interstitialAd.show(BlockList.this);
                            // The dialog is dismissed only after show() has been called, so it
                            // covers the screen until the ad takes over.
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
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
            MyUtils.loadInterstitial(getApplicationContext());
            finish();
        }
    }
}
