/*
 * Shows a full-screen splash with a GIF, then loads a set of string settings: first from the
 * private "bdcPref" preferences, then, when a network is up, from a remote text resource fetched
 * with OkHttp, which it parses and saves back. Control runs from getOnlineIds to next, which may
 * show a consent dialog, then to goToMain, which starts loading an app-open ad and either
 * navigates at once or runs a 15-second countdown that shows the ad when ready, and finally to
 * navigate, which opens StartActivity. The settings live in public static fields, so they outlive
 * this activity and other classes can read them. next must run only after they are loaded, because
 * initConsentSDK reads pubid.
 */
package allavio.videoringtone.incomingcall;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ayoubfletcher.consentsdk.ConsentSDK;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import pl.droidsonroids.gif.GifImageView;

import allavio.videoringtone.incomingcall.vUtils.MyUtils;

/**
 * The Application must be a MyApplication, because goToMain and the countdown cast
 * getApplication() to it.
 */
public class SplashActivity extends Activity {

    GifImageView gif;


    /**
     * These starting values last only until getOnlineIds runs. It replaces each one with its
     * cached preference, or "11" when none is stored, so the "1" seeds here never survive past
     * onCreate.
     */
    public static String ads_loading_flg = "1";
    public static String ads_loading_flg_activity = "1";

    public static String admob_banner_setting_id = "11";
    public static String admob_banner_blocklist_id = "11";
    public static String admob_fullscreen_blocklist_id = "11";
    public static String preload_intertial = "11";
    public static String home_intertial = "11";
    public static String admob_fullscreen_colorphonepreview_id = "11";
    public static String admob_fullscreen_buttons_id = "11";
    public static String mycreationFlagOnline = "1";
    public static String startAdFlagOnline = "1";
    public static String sharebackFlagOnline = "1";
    public static String nativeid_start = "11";
    public static String appopen_splash = "11";
    public static String admob_banner_buttons_id = "11";
    public static String appopen = "11";
    public static String pubid = "11";

    /**
     * The editor is kept as a field so the OkHttp callback, which runs off the main thread, can
     * write the parsed values into "bdcPref".
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor myEdit;
    private ConsentSDK consentSDK;
    /**
     * Holds the whole seconds left on the splash countdown, rounded up. It is updated on every
     * tick and set to 0 in onFinish.
     */
    private long secondsRemaining;
    /**
     * Set true just before each navigation the countdown triggers.
     */
    boolean isLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);


        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        gif = findViewById(R.id.gif);
        ImageView i1 = findViewById(R.id.i1);
        ImageView i2 = findViewById(R.id.i2);
        MyUtils.setsize(SplashActivity.this, i1, 300, true);
        MyUtils.setsize(SplashActivity.this, i2, 790, 112);
        // The GIF is sized from a 1080x1920 reference at 250x250. For example, a 720x1280 screen
        // gives 720*250/1080 = 166 px wide and 1280*250/1920 = 166 px high, with integer division
        // dropping the fraction.
        RelativeLayout.LayoutParams vp = new RelativeLayout.LayoutParams((getResources().getDisplayMetrics().widthPixels * 250) / 1080, (getResources().getDisplayMetrics().heightPixels * 250) / 1920);
        vp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        gif.setLayoutParams(vp);

        // On API 23 and later, if the app may not write system settings, this opens the system
        // screen to grant it. startActivity does not wait, so the splash flow below carries on
        // either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
            } else {

                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);

            }
        }


        // All further navigation starts from here, through next() on every path.
        getOnlineIds();

    }

    private void getOnlineIds() {

        sharedPreferences = getSharedPreferences("bdcPref",
                MODE_PRIVATE);
        myEdit = sharedPreferences.edit();

        // Cached values from the last successful fetch are loaded first, so offline or failed
        // launches still use them. Keys never saved come back as "11".
        ads_loading_flg = sharedPreferences.getString("ads_loading_flg", "11");
        ads_loading_flg_activity = sharedPreferences.getString("ads_loading_flg_activity", "11");
        admob_banner_setting_id = sharedPreferences.getString("admob_banner_setting_id", "11");
        admob_banner_blocklist_id = sharedPreferences.getString("admob_banner_blocklist_id", "11");
        admob_fullscreen_blocklist_id = sharedPreferences.getString("admob_fullscreen_blocklist_id", "11");
        preload_intertial = sharedPreferences.getString("preload_intertial", "11");
        home_intertial = sharedPreferences.getString("home_intertial", "11");
        admob_fullscreen_colorphonepreview_id = sharedPreferences.getString("admob_fullscreen_colorphonepreview_id", "11");
        admob_fullscreen_buttons_id = sharedPreferences.getString("admob_fullscreen_buttons_id", "11");
        mycreationFlagOnline = sharedPreferences.getString("mycreationFlagOnline", "11");
        startAdFlagOnline = sharedPreferences.getString("startAdFlagOnline", "11");
        sharebackFlagOnline = sharedPreferences.getString("sharebackFlagOnline", "11");
        nativeid_start = sharedPreferences.getString("nativeid_start", "11");
        appopen_splash = sharedPreferences.getString("appopen_splash", "11");
        admob_banner_buttons_id = sharedPreferences.getString("admob_banner_buttons_id", "11");
        appopen = sharedPreferences.getString("appopen", "11");
        pubid = sharedPreferences.getString("pubid", "11");

        // Without an active connection the request is skipped and the cached values are used as
        // they are.
        if (isNetworkAvailable()) {

            try {
                OkHttpClient client = new OkHttpClient();

                String url = getResources().getString(R.string.urllink);

                final Request request = new Request.Builder()
                        .url(url)
                        .build();
                // enqueue returns at once and runs the callback on an OkHttp worker thread, so
                // onCreate finishes before any response arrives.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // next() touches UI and starts dialogs or activities, so it is posted to
                        // the main thread instead of running on the worker thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                next();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A non-2xx reply is handled like a network failure: the body is closed
                        // and onFailure proceeds with the cached values, without saving anything.
                        if (!response.isSuccessful()) {
                            response.close();
                            onFailure(call, new IOException("Unexpected code " + response));
                        } else {

                            Headers responseHeaders = response.headers();
                            for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                                System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));
                            }
                            // The body can be read only once, so the whole text is taken here
                            // before parsing.
                            final String responsecome = response.body().string().trim().trim();

                            // Entries are separated by '#', each as name$value
                            String[] entries = responsecome.trim().split("#");
                            // Names that match no case, and entries with no value after '$', are
                            // ignored. If a name appears twice, the later entry wins.
                            for (int i = 0; i < entries.length; i++) {
                                // For example, "home_intertial$ x " splits into two parts, giving
                                // the name "home_intertial" and the value "x". A bare "foo" gives
                                // one part and is skipped.
                                if (entries[i].split("\\$").length < 2) {
                                    continue;
                                }

                                String variablename = entries[i].split("\\$")[0].trim();
                                switch (variablename) {
                                    case "ads_loading_flg":
                                        // Only the text between the first and second '$' is kept,
                                        // so "pubid$abc$x" sets pubid to "abc".
                                        ads_loading_flg = entries[i].split("\\$")[1].trim();
                                        break;
                                    case "ads_loading_flg_activity":
                                        ads_loading_flg_activity = entries[i].split("\\$")[1].trim();
                                        break;
                                    case "admob_banner_setting_id":
                                        admob_banner_setting_id = entries[i].split("\\$")[1].trim();
                                        break;
                                    case "admob_banner_blocklist_id":
                                        admob_banner_blocklist_id = entries[i].split("\\$")[1].trim();
                                        break;
                                    case "admob_fullscreen_blocklist_id":
                                        admob_fullscreen_blocklist_id = entries[i].split("\\$")[1].trim();
                                        break;
                                    case "preload_intertial":
                                        preload_intertial = entries[i].split("\\$")[1].trim();
                                        break;
                                    case "home_intertial":
                                        home_intertial = entries[i].split("\\$")[1].trim();
                                        break;
                                    case "admob_fullscreen_colorphonepreview_id":
                                        admob_fullscreen_colorphonepreview_id = entries[i].split("\\$")[1].trim();
                                        break;
                                    case "admob_fullscreen_buttons_id":
                                        admob_fullscreen_buttons_id = entries[i].split("\\$")[1].trim();
                                        break;
                                    case "mycreationFlagOnline":
                                        mycreationFlagOnline = entries[i].split("\\$")[1].trim();
                                        break;
                                    case "startAdFlagOnline":
                                        startAdFlagOnline = entries[i].split("\\$")[1].trim();
                                        break;
                                    case "sharebackFlagOnline":
                                        sharebackFlagOnline = entries[i].split("\\$")[1].trim();
                                        break;
                                    case "nativeid_start":
                                        nativeid_start = entries[i].split("\\$")[1].trim();
                                        break;
                                    case "appopen_splash":
                                        appopen_splash = entries[i].split("\\$")[1].trim();
                                        break;
                                    case "admob_banner_buttons_id":
                                        admob_banner_buttons_id = entries[i].split("\\$")[1].trim();
                                        break;
                                    case "appopen":
                                        appopen = entries[i].split("\\$")[1].trim();
                                        break;
                                    case "pubid":
                                        pubid = entries[i].split("\\$")[1].trim();
                                        break;
                                }

                            }

                            // All 17 values are written back, including any the response did not
                            // mention, so the next launch starts from the merged set.
                            myEdit.putString("ads_loading_flg", ads_loading_flg);
                            myEdit.putString("ads_loading_flg_activity", ads_loading_flg_activity);
                            myEdit.putString("admob_banner_setting_id", admob_banner_setting_id);
                            myEdit.putString("admob_banner_blocklist_id", admob_banner_blocklist_id);
                            myEdit.putString("admob_fullscreen_blocklist_id", admob_fullscreen_blocklist_id);
                            myEdit.putString("mycreationFlagOnline", mycreationFlagOnline);
                            myEdit.putString("sharebackFlagOnline", sharebackFlagOnline);
                            myEdit.putString("home_intertial", home_intertial);
                            myEdit.putString("admob_fullscreen_colorphonepreview_id", admob_fullscreen_colorphonepreview_id);
                            myEdit.putString("admob_fullscreen_buttons_id", admob_fullscreen_buttons_id);
                            myEdit.putString("preload_intertial", preload_intertial);
                            myEdit.putString("startAdFlagOnline", startAdFlagOnline);
                            myEdit.putString("nativeid_start", nativeid_start);
                            myEdit.putString("admob_banner_buttons_id", admob_banner_buttons_id);
                            myEdit.putString("appopen", appopen);
                            myEdit.putString("appopen_splash", appopen_splash);
                            myEdit.putString("pubid", pubid);

                            // commit() writes synchronously, which is acceptable here because this
                            // is the worker thread. The write completes before next() is posted.
                            myEdit.commit();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    next();
                                }
                            });

                        }

                    }
                });
            }catch (Exception e){
                // A synchronous failure while building or enqueueing the request, such as a
                // malformed URL string, falls back to the cached values on the current thread.
                next();
            }

        } else {
            // Offline path, which proceeds straight to consent and navigation.
            next();
        }


    }

    void next() {

        // The consent builder is rebuilt here rather than in onCreate, so it receives pubid after
        // any remote update.
        initConsentSDK(getApplicationContext());
        // The dialog is shown only if consent was never recorded, the device is online, and
        // ConsentSDK reports the user inside the EEA. Otherwise the flow goes straight on.
        if (!isConsentDone() && isNetworkAvailable() && ConsentSDK.isUserLocationWithinEea(getApplicationContext())) {
            consentSDK.checkConsent(new ConsentSDK.ConsentCallback() {
                @Override
                public void onResult(boolean isRequestLocationInEeaOrUnknown) {
                    // Consent is marked done whatever the result, so the dialog is not shown again
                    // on later launches.
                    setPref();
                    // Closes the builder's static dialog before leaving the splash.
                    ConsentSDK.Builder.dialog.dismiss();
                    goToMain();
                }
            });
        } else {
            goToMain();
        }

    }


    public void goToMain() {

        // Starts loading the app-open ad early, so the countdown has time to find it available.
        if (!((MyApplication) getApplication()).appOpenAdManager.isAdAvailable()) {
            ((MyApplication) getApplication()).appOpenAdManager.loadAd(SplashActivity.this);
        }

        // When appopen_splash equals "11", ignoring case, there is no wait and no ad. Any other
        // value runs the 15-second countdown.
        if (!appopen_splash.equalsIgnoreCase("11")) {
            createTimer(15);
        } else {
            navigate();
        }
    }



    /**
     * Reports true only when an active network exists and is connected. A null NetworkInfo, as in
     * airplane mode, counts as offline.
     */
    private boolean isNetworkAvailable() {

        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        boolean isAvailable = false;
        if (networkInfo != null && networkInfo.isConnected()) {
            isAvailable = true;
        }
        return isAvailable;
    }

    private void initConsentSDK(Context context) {
        consentSDK = new ConsentSDK.Builder(SplashActivity.this)
                .addCustomLogTag("CUSTOM_TAG") // Add custom tag.
                .addPublisherId(pubid) // Add the admob publisher id.
                .build();
    }

    void setPref() {

        // Shares the "consentpreff" file and "isDone" key with isConsentDone. apply() writes in
        // the background, while the in-memory value changes at once.
        SharedPreferences.Editor editor = getSharedPreferences("consentpreff", MODE_PRIVATE).edit();
        editor.putBoolean("isDone", true);
        editor.apply();

    }

    boolean isConsentDone() {
        SharedPreferences accesspref = getSharedPreferences("consentpreff", MODE_PRIVATE);
        return accesspref.getBoolean("isDone", false);
    }


    /**
     * Counts down seconds*1000 ms with a tick every 1000 ms. Each tick can end the splash early,
     * and onFinish handles the full timeout.
     */
    private void createTimer(final long seconds) {
        final CountDownTimer countDownTimer =
                new CountDownTimer(seconds * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Rounds up to whole seconds. For example, with 13999 ms left this gives
                        // 13 + 1 = 14.
                        secondsRemaining = ((millisUntilFinished / 1000) + 1);

                        // The first tick comes with about 15000 ms left, giving 15 or more, which
                        // is not below seconds. The checks below therefore start on the next tick,
                        // about one second in. Losing the network then ends the splash without an
                        // ad.
                        if (secondsRemaining < seconds && !isNetworkAvailable()) {
                            isLoaded = true;
                            MyApplication.needToShow = false;
                            navigate();
                            this.cancel();
                        } else if (secondsRemaining < seconds && ((MyApplication) getApplication()).appOpenAdManager.isAdAvailable()) {

                            Application application = getApplication();

                            // If the application is not an instance of MyApplication,
                            // go on to the StartActivity without showing the app open ad.
                            if (!(application instanceof MyApplication)) {
                                isLoaded = true;
                                MyApplication.needToShow = false;
                                navigate();
                                this.cancel();
                            } else {
                                // Show the app open ad.
                                ((MyApplication) application)
                                        .showAdIfAvailable(
                                                SplashActivity.this,
                                                new MyApplication.OnShowAdCompleteListener() {
                                                    @Override
                                                    public void onShowAdComplete() {
                                                        MyApplication.needToShow = false;
                                                        isLoaded = true;
                                                        navigate();
                                                    }
                                                });
                                // The timer is stopped right after the show starts, so onFinish
                                // cannot run a second show. Navigation is left to the completion
                                // listener.
                                this.cancel();
                            }

                        }
                    }

                    @Override
                    public void onFinish() {
                        // Reached after the full 15 seconds with neither an early exit nor an ad
                        // shown. The ad is attempted once more, and navigation again happens in
                        // the listener.
                        secondsRemaining = 0;
                        Application application = getApplication();
                        if (!(application instanceof MyApplication)) {
                            MyApplication.needToShow = false;
                            isLoaded = true;
                            navigate();
                        } else {

                            ((MyApplication) application)
                                    .showAdIfAvailable(
                                            SplashActivity.this,
                                            new MyApplication.OnShowAdCompleteListener() {
                                                @Override
                                                public void onShowAdComplete() {
                                                    MyApplication.needToShow = false;
                                                    isLoaded = true;
                                                    navigate();
                                                }
                                            });
                        }

                    }
                };
        countDownTimer.start();
    }

    public void navigate() {
        // finish() removes the splash from the back stack, so pressing Back from StartActivity
        // does not return here.
        startActivity(new Intent(this, StartActivity.class));
        finish();
    }

}
