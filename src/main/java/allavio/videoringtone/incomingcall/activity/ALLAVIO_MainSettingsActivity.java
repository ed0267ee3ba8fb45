/*
 * Settings screen that lets the user switch two stored on/off options, set a saved ringtone
 * volume, and open the buttons, block list, privacy, share, rate and more-apps screens or actions,
 * with an adaptive banner ad. onCreate starts the ads, creates the ALLAVIO_SPUtils store, binds
 * views in ui() and then sizes them in uiDesign(); each later step reads fields set by an earlier
 * one. Each toggle and the volume is written to the store first and then redrawn from it, so the
 * icons and label show the stored value. The views given this activity as listener share one
 * onClick switch, while the volume arrow, block list row, seek bar and dialog toggle have their
 * own listeners.
 */
package allavio.videoringtone.incomingcall.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

import allavio.videoringtone.incomingcall.R;
import allavio.videoringtone.incomingcall.SplashActivity;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_AppUtils;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_SPUtils;
import allavio.videoringtone.incomingcall.my_utils.Ui;
import allavio.videoringtone.incomingcall.vUtils.MyUtils;

public class ALLAVIO_MainSettingsActivity extends Activity implements View.OnClickListener {

    private ImageView ivBack;
    private ImageView ivFlashCall;
    private LinearLayout linearFlash,laydialog,linearCallButtons,linearblock,linearMoreApp;
    AudioManager audioManager;
    LinearLayout linear_vol,layvolseek;
    SeekBar seekVol;
    TextView setvol;
    ImageView btnvol;
    ImageView btndialog;
    /**
     * Upper and current volume steps; 15 is only a starting value until manageVolLabel replaces
     * maxVol with the music stream maximum and curVol with the stored level.
     */
    private int maxVol = 15;
    private int curVol = 15;
    private Context mContext;
    private TextView tvTitle;
    /**
     * Preference store behind every toggle and the volume label; it must exist before ui() runs,
     * because ui() draws both toggles from it.
     */
    private ALLAVIO_SPUtils sp;
    AdView adView;
    private FrameLayout adContainerView;
    /**
     * Time of the last accepted block list click in SystemClock.elapsedRealtime milliseconds; the
     * starting 0 lets the first click through.
     */
    private long mLastClickTime = 0;
    private RelativeLayout relativeToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.allavio_activity_settings);
        mContext = this;

        // Ad setup starts with an empty completion callback, and the banner below is requested
        // right away without waiting for it.
        MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        adContainerView = findViewById(R.id.ad_view_container);

        // Create a new ad view.
        adView = new AdView(this);
        // The banner view is built in code and placed in the layout's container, with its unit id
        // taken from a static field on SplashActivity.
        adView.setAdUnitId(SplashActivity.admob_banner_setting_id );
        adContainerView.addView(adView);

        loadBanner();

        // Created before ui(), because ui() calls checkSp and setdialogonoff, which both read the
        // store.
        sp = new ALLAVIO_SPUtils(mContext);
        ui();


        // ui design code
        uiDesign();


        // volume controls are shown only outside color screen mode
        if (!sp.read("IS_COLOR_SCREEN", false)) {
            linear_vol.setVisibility(View.VISIBLE);
            // The audio service is fetched only in this branch, and manageVolLabel reads the
            // stream maximum from it.
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            manageVolLabel();
        }else
        {
           linear_vol.setVisibility(View.GONE);
        }

        // Each seek bar move stores the new level under VOLUME and redraws from storage;
        // manageVolLabel then sets the progress to that same value, so no further change is
        // reported.
        seekVol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                curVol = progress;
                sp.save("VOLUME", curVol);
                manageVolLabel();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });



        // Flips the stored IS_DIALOG flag, then redraws the toggle image from the new stored
        // value.
        btndialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    boolean isDialog = sp.readBoolean("IS_DIALOG");
                    sp.save("IS_DIALOG", !isDialog);
                    setdialogonoff();
            }
        });

    }

    /**
     * Sizes the toolbar, rows and icons by passing fixed numbers to Ui and MyUtils, and attaches
     * the share, rate, privacy, volume arrow and block list listeners.
     */
    private void uiDesign()
    {
        Ui.setHeight(mContext, relativeToolbar, 160);

        ImageView ivShare = findViewById(R.id.ivnext);
        MyUtils.setsize(mContext, ivBack, 70,  true);
        MyUtils.setsize(mContext, ivShare, 70,  true);

        ImageView iconflash=findViewById(R.id.iconflash);
        MyUtils.setsize(mContext, linearFlash, 1000,  190);
        MyUtils.setsize(mContext, laydialog, 1000,  190);
        MyUtils.setsize(mContext, ivFlashCall, 122,  56);
        MyUtils.setsize(mContext, btndialog, 122,  56);
        MyUtils.setsize(mContext, iconflash, 110,  true);


        ImageView iconbutton=findViewById(R.id.iconbutton);
        MyUtils.setsize(mContext, linearCallButtons, 1000,  190);
        MyUtils.setsize(mContext, iconbutton, 110,  true);

        ImageView iconVol=findViewById(R.id.iconvol);
        MyUtils.setsize(mContext, iconVol, 110,  true);
        MyUtils.setwidth(mContext, linear_vol, 1000);

        ImageView iconmegapp=findViewById(R.id.iconmoreapp);
        MyUtils.setsize(mContext, linearMoreApp, 1000,  190);
        MyUtils.setsize(mContext, iconmegapp, 110,  true);

        ImageView iconShare=findViewById(R.id.iconshare);
        iconShare.setOnClickListener(this);
        MyUtils.setsize(mContext, iconShare, 110,  true);

        ImageView iconDialog=findViewById(R.id.icondialog);
        MyUtils.setsize(mContext, iconDialog, 110,  true);

        ImageView iconRate=findViewById(R.id.iconrate);
        iconRate.setOnClickListener(this);
        MyUtils.setsize(mContext, iconRate, 110,  true);

        ImageView iconBlock=findViewById(R.id.iconblock);
        MyUtils.setsize(mContext, linearblock, 1000,  190);
        MyUtils.setsize(mContext, iconBlock, 110, true);

        ImageView iconpp=findViewById(R.id.iconpp);
        iconpp.setOnClickListener(this);
        MyUtils.setsize(mContext, iconpp, 110,  true);

        // Shows or hides the volume seek bar row and swaps the arrow image to match the new state.
        btnvol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(layvolseek.getVisibility() == View.VISIBLE){
                    layvolseek.setVisibility(View.GONE);
                    btnvol.setImageResource(R.drawable.down_arrow);
                }
                else{
                    layvolseek.setVisibility(View.VISIBLE);
                    btnvol.setImageResource(R.drawable.up_arrow);
                }
            }
        });

        linearblock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops a click that comes within MyUtils.Const milliseconds of the last accepted
                // one, so a quick double tap opens BlockList only once.
                if (SystemClock.elapsedRealtime() - mLastClickTime < MyUtils.Const){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                startActivity(new Intent(mContext, BlockList.class));
            }
        });

    }

    /**
     * Finds the views, routes back, flash toggle, call buttons and more-apps clicks to this
     * activity's onClick, then draws both toggles from the stored values.
     */
    private void ui() {
        relativeToolbar = findViewById(R.id.relative_toolbar);
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        linearFlash = findViewById(R.id.linear_flash);
        laydialog = findViewById(R.id.laydialog);
        ivFlashCall = findViewById(R.id.iv_flash_call);
        linearCallButtons = findViewById(R.id.linear_call_buttons);
        linearMoreApp = findViewById(R.id.linear_more_app);
        linear_vol=findViewById(R.id.linear_vol);
        setvol=findViewById(R.id.setvol);
        btnvol=findViewById(R.id.btnvol);
        layvolseek=findViewById(R.id.layvolseek);
        seekVol=findViewById(R.id.seekvol);
        linearblock=findViewById(R.id.linearblock);
        btndialog = findViewById(R.id.btndialog);

        ivBack.setOnClickListener(this);
        ivFlashCall.setOnClickListener(this);
        linearCallButtons.setOnClickListener(this);
        linearMoreApp.setOnClickListener(this);

        checkSp();

        setdialogonoff();
    }


    /**
     * Shows the on or off image for the stored IS_FLASH_CALL flag.
     */
    public void checkSp()
    {

        ivFlashCall.setImageResource(sp.readBoolean("IS_FLASH_CALL") ? R.drawable.son_toggle : R.drawable.soff_toogle);
    }

    public void setdialogonoff()
    {
        btndialog.setImageResource(sp.readBoolean("IS_DIALOG") ? R.drawable.son_toggle : R.drawable.soff_toogle);
    }




    /**
     * Shared handler that dispatches on the view id for every view given this activity as its
     * listener.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;

            case R.id.iv_flash_call:
                // The inverted flag is saved first, so checkSp redraws from the value that was
                // actually stored.
                sp.save("IS_FLASH_CALL", !sp.readBoolean("IS_FLASH_CALL"));
                checkSp();
                break;

            case R.id.linear_call_buttons:
                startActivity(new Intent(mContext, ButtonsActivity.class));
                break;

            case R.id.linear_more_app:
                ALLAVIO_AppUtils.moreApp(mContext);
                break;


            case R.id.iconshare:
                ALLAVIO_AppUtils.shareApp(mContext);
                break;

            case R.id.iconrate:
                ALLAVIO_AppUtils.rateApp(mContext);
                break;

            case R.id.iconpp:
                // The privacy screen loads a remote page, so it is opened only with a connected
                // network; otherwise a long toast asks the user to connect.
                boolean isnet = isNetworkAvailable();
                if(isnet)
                {
                    startActivity(new Intent(mContext, ALLAVIO_PrivacyPolicyActivity.class));
                }
                else
                {
                    Toast.makeText(mContext,"Please Connect To Internet",Toast.LENGTH_LONG).show();
                }

                break;

        }
    }


    // VOLUME SETTING

    public void onVolDown(View v) {
        changeVol(false);
    }

    /**
     * onVolDown and onVolUp take a View, the signature a layout onClick attribute calls, and each
     * moves the level by one step.
     */
    public void onVolUp(View v) {
        changeVol(true);
    }

    /**
     * Moves curVol one step inside 0 to maxVol, stores it and redraws; at 15 of 15 an up press
     * leaves 15, and at 0 a down press leaves 0.
     */
    void changeVol(Boolean isUp) {
        if (isUp) {
            if (curVol < maxVol) curVol++;
        } else {
            if (curVol > 0) curVol--;
        }
        sp.save("VOLUME", curVol);

        manageVolLabel();
    }


    /**
     * Reads the music stream maximum, uses 70 percent of it as the default when no VOLUME is
     * stored, then shows the stored level; with a maximum of 15 the default is 15 * 70 / 100 = 10
     * in integer math.
     */
    void manageVolLabel() {
        maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int shouldVol = maxVol * 70 / 100;
        curVol = sp.read("VOLUME", shouldVol);
        setvol.setText(curVol+"");
        // The maximum is set before the progress so a stored level above the old maximum is not
        // clamped down.
        seekVol.setMax(maxVol);
        seekVol.setProgress(curVol);
    }



    /**
     * Applies the width-based size first, then requests an ad with the request ConsentSDK builds
     * for this activity.
     */
    private void loadBanner() {

        AdSize adSize = getAdSize();
        // Set the adaptive ad size to the ad view.
        adView.setAdSize(adSize);

        // Start loading the ad in the background.
        AdRequest adRequest = ConsentSDK.getAdRequest(this);
        adView.loadAd(adRequest);
    }

    /**
     * Converts the display width from pixels to density-independent units; 1080 pixels at density
     * 3.0 gives 360, and the cast drops any fraction.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);

        // Get Adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    public void onBackPressed()
    {
        // Resets the shared MyUtils.isFromScreen value to 0 before the screen closes.
        MyUtils.isFromScreen = 0;
        super.onBackPressed();
        finish();
    }

    /**
     * True only when an active network exists and reports itself connected; a null active network
     * counts as no connection.
     */
    private boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
