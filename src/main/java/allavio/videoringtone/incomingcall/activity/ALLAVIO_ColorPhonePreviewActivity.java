/*
 * Shows a full-screen mock incoming-call screen that loops a chosen video theme, with accept and
 * reject button images from assets, and lets the user make that video's audio the phone ringtone.
 * onCreate reads the intent extras "from", "path", "position" and "ispreview", resolves PATH to
 * either a raw resource URI or the given file path, and starts playback; onPause and onResume
 * pause and resume the VideoView through isPause. Activation, by the button or a single tap on the
 * video, saves the theme in ALLAVIO_SPUtils. On a background thread it then extracts the audio
 * into temp.mp3, registers it in MediaStore, sets it as the default ringtone and returns position
 * as the result. Unless the color-screen flag is set, the music stream volume is changed on entry
 * and restored in onDestroy, and leaving may pass through an interstitial ad.
 */
package allavio.videoringtone.incomingcall.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import allavio.videoringtone.incomingcall.MyApplication;
import allavio.videoringtone.incomingcall.R;
import allavio.videoringtone.incomingcall.SplashActivity;
import allavio.videoringtone.incomingcall.Utility.AudioExtractor;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_AssetsUtils;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_Constants;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_DisplayUtils;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_SPUtils;
import allavio.videoringtone.incomingcall.my_utils.Ui;
import allavio.videoringtone.incomingcall.vUtils.MyUtils;

public class ALLAVIO_ColorPhonePreviewActivity extends Activity {

    private ImageView ivBg, ivBack, ivAccept, ivReject, ivActive;
    private CircleImageView ivProfile;
    private TextView tvName, tvNumber;
    SharedPreferences.Editor editor;
    private VideoView vvBg;
    private ImageView iv_thumb;
    private ProgressBar progress_bar;
    AudioManager audioManager;
    private ALLAVIO_SPUtils sp;
    /**
     * Set only when onPause actually paused the video, so onResume restarts playback only in that
     * case.
     */
    boolean isPause = false;
    private GestureDetector gestureDetector;
    /**
     * Holds either an android.resource URI built by getVideoPath for raw themes or the file path
     * from the intent; it is also stored as SELECTED_THEME_PATH and fed to the audio extractor.
     */
    private String PATH = null;
    /**
     * Copy of the "from" extra; the value "raw" selects the resource branch in onCreate and
     * setVideoURI in playVideo.
     */
    private String From = null;
    private Context mContext;
    private LinearLayout linearTop;
    /**
     * Sent back in the result intent only after a successful activation.
     */
    private int position;
    private boolean isRaw = true;
    Uri uri;
    /**
     * File name of the "path" extra with ".png" removed, saved as SELECTED_THEME; for example
     * "/x/theme_05.png" gives "theme_05".
     */
    String video_name;
    SharedPreferences share;

    /**
     * Forwards every touch on the video to gestureDetector, so MyGestureListener sees the events;
     * the returned value tells the view whether the event was consumed.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            //Send the MotionEvent to the gestureDetector
            return gestureDetector.onTouchEvent(event);
        }
    };

    private int oldVol = 10;
    private int vol = 10;
    /**
     * Shared by the back and activate buttons, so a click on either blocks both for MyUtils.Const
     * milliseconds.
     */
    private long mLastClickTime = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ALLAVIO_DisplayUtils.hideStatusBar(this);
        setContentView(R.layout.allavio_activity_preview);

        mContext = this;
        sp = new ALLAVIO_SPUtils(this);

        ui();

        share = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        editor = share.edit();

        // In preview mode the activate button is hidden and the color-screen flag is reloaded from
        // preferences, with the current static value as the default.
        if (getIntent().getBooleanExtra("ispreview", false)) {
            ivActive.setVisibility(View.INVISIBLE);

            ALLAVIO_Constants.isColorScreen = sp.read("IS_COLOR_SCREEN", ALLAVIO_Constants.isColorScreen);
        }

        if (!ALLAVIO_Constants.isColorScreen) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // The current level is kept so onDestroy can restore it.
            oldVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Default level when no "VOLUME" was saved; with a maximum of 15, integer math gives
            // 15 * 70 / 100 = 10.
            int audioValue = (maxVolume * 70 / 100);

            vol = sp.read("VOLUME", audioValue);

            // Flag 0 means no UI sound and no volume panel while the level changes.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
        }

        ArrayList<String> imgList = new ArrayList<>();

        // The button set number is zero-padded to two digits, so CALLER_BUTTONS 3 reads the folder
        // "call_button/03".
        String directoryType = "call_button/" + String.format("%02d", sp.read("CALLER_BUTTONS", 0));

        ArrayList<String> mainCallButton = ALLAVIO_AssetsUtils.listOfFiles(mContext, directoryType);

        // The first two files in the folder become the accept and reject images; if the folder
        // holds fewer than two, the exception is swallowed and the layout's own images stay.
        try {
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage("assets://" + mainCallButton.get(0), ivAccept);
            imageLoader.displayImage("assets://" + mainCallButton.get(1), ivReject);
        } catch (Exception ignored) {
        }

        video_name = share.getString("uri_path", "");
        share = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        editor = share.edit();
        editor.commit();

        // onCreate needs the "from" extra, because equals is called on it directly.
        From = getIntent().getStringExtra("from");
        if (From.equals("raw")) {
            isRaw = true;
            String name = getIntent().getStringExtra("path");
            video_name = new File(name).getName().replace(".png", "");
            position = getIntent().getIntExtra("position", 0);
            PATH = getVideoPath(video_name);
        } else {
            String name = getIntent().getStringExtra("path");
            video_name = new File(name).getName().replace(".png", "");
            position = getIntent().getIntExtra("position", 0);
            // Non-raw themes are played straight from the given path, while video_name is still
            // derived from that path's file name.
            PATH = getIntent().getStringExtra("path");
            isRaw = false;
        }

        // The detector is built before the listener is attached, so the first touch already has a
        // detector to receive it.
        gestureDetector = new GestureDetector(mContext, new MyGestureListener());
        vvBg.setOnTouchListener(touchListener);

        uiDesign();
        myClickListener();

        ivActive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores clicks that come sooner than MyUtils.Const milliseconds after the last
                // accepted one.
                if (SystemClock.elapsedRealtime() - mLastClickTime < MyUtils.Const) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                setVideoRingTone();
            }
        });

        // The video view is shown and the static background hidden before playback begins.
        vvBg.setVisibility(View.VISIBLE);
        ivBg.setVisibility(View.GONE);
        playVideo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isPause) {
            vvBg.start();
        }
        isPause = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isPause is set only if the view could actually pause.
        if (vvBg.canPause()) {
            vvBg.pause();
            isPause = true;
        }
    }

    /**
     * The back button is debounced like the activate button and goes through onBackPressed, so the
     * ad flow applies to it too.
     */
    private void myClickListener() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < MyUtils.Const) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                onBackPressed();
            }
        });
    }

    private void ui() {
        ivBg = findViewById(R.id.iv_bg);
        ivBack = findViewById(R.id.iv_back);
        ivProfile = findViewById(R.id.iv_profile);
        tvName = findViewById(R.id.tv_name);
        tvNumber = findViewById(R.id.tv_number);
        vvBg = findViewById(R.id.vv_bg);
        ivReject = findViewById(R.id.iv_reject);
        ivAccept = findViewById(R.id.iv_accept);
        ivActive = findViewById(R.id.iv_active);
        linearTop = findViewById(R.id.linear_top);
        iv_thumb = findViewById(R.id.iv_thumb);
        progress_bar = findViewById(R.id.progress_bar);

        // Both caller text views share one font loaded from the app's assets.
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Avant.ttf");
        tvName.setTypeface(face);
        tvNumber.setTypeface(face);
    }

    private void uiDesign() {
        Ui.setMarginTop(mContext, linearTop, 220);
        MyUtils.setsize(mContext, linearTop, 1080, 364, true);
        MyUtils.setsize(mContext, ivBack, 70, true);
        MyUtils.setsize(mContext, ivProfile, 320, true);
        Ui.setHeightWidth(mContext, ivActive, 554, 142);
        Ui.setMarginBottom(mContext, ivActive, 40);
        MyUtils.setsize(mContext, ivAccept, 180, true);
        MyUtils.setsize(mContext, ivReject, 180, true);
    }

    public String getVideoPath(String name) {
        return "android.resource://" + getPackageName() + "/raw/" + name;
    }

    private void playVideo() {
        Log.d("PATHHHH", PATH);

        uri = Uri.parse(PATH);
        // Raw themes need a URI source; file themes are given as a plain path.
        if (From.equalsIgnoreCase("raw")) {
            vvBg.setVideoURI(uri);
        } else {
            vvBg.setVideoPath(PATH);
        }

        // The thumbnail and spinner stay visible until the player is ready, which hides the
        // loading delay.
        vvBg.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                iv_thumb.setVisibility(View.GONE);
                progress_bar.setVisibility(View.GONE);
            }
        });

        // Restarting on completion makes the preview loop without end.
        vvBg.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                vvBg.start();
            }
        });

        // After an error the activate button is hidden, so a theme that cannot be played cannot be
        // activated. Returning true marks the error as handled, so VideoView shows no dialog of
        // its own.
        vvBg.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                ivActive.setVisibility(View.INVISIBLE);
                Toast.makeText(mContext, "Can't play this video", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        vvBg.start();
    }

    /**
     * Maps a 0 to 100 volume to a gain on a logarithmic curve; for volume 70, remaining is 30, ln
     * 30 / ln 100 is about 0.739, and both channels get about 0.261. At volume 100 remaining is 0
     * and the gain is 1.
     */
    private void setVolume(MediaPlayer player, int volume) {
        int remaining = 100 - volume;
        float log1 = (float) ((remaining > 0 ? Math.log(remaining) : 0.0) / Math.log(100));
        player.setVolume(1 - log1, 1 - log1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The volume is restored under the same condition used when it was changed, so
        // audioManager has been set on this path; any failure is ignored.
        if (!ALLAVIO_Constants.isColorScreen) {
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, oldVol, 0);
            } catch (Exception ignored) {
            }
        }

        // Stops playback only if the video is still running when the activity ends.
        if (vvBg.isPlaying()) {
            vvBg.stopPlayback();
        }
    }

    private void setVideoRingTone() {
        // The theme name is saved before the ringtone work starts, so the selection persists even
        // if that work fails.
        sp.save("SELECTED_THEME", video_name);
        saveColorRingTone();
    }

    public void saveColorRingTone() {
        // Both preference writes happen on the UI thread before the background task runs.
        sp.save("IS_COLOR_SCREEN", ALLAVIO_Constants.isColorScreen);
        sp.save("SELECTED_THEME_PATH", PATH);

        // The button is hidden at once and nothing here shows it again, which prevents a second
        // activation from this screen.
        ivActive.setVisibility(View.INVISIBLE);
        // A new single-thread executor is made for each activation; shutdown right after execute
        // still lets the queued task finish and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            Log.i("TAG1234", "saveColorRingTone: start");
            // Each activation writes the same temp.mp3 in the public Music folder, replacing the
            // previous extraction.
            File audioFile = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MUSIC), "temp" + ".mp3");
            // An IOException ends the activation here, so no ringtone is set from an old
            // temp.mp3 and no success is reported.
            try {
                new AudioExtractor().genVideoUsingMuxer(
                        PATH,
                        audioFile.getAbsolutePath(), -1, -1, true, false);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            // If the MediaStore step fails, no result is set and no toast is shown.
            if (!setAsRingtoneAndroid(audioFile)) {
                return;
            }

            // The caller gets RESULT_OK with the position only on this success path.
            Intent intent = new Intent();
            intent.putExtra("position", position);
            setResult(RESULT_OK, intent);

            // Toasts must be shown on the UI thread, so the message is posted back from the
            // worker.
            runOnUiThread(() -> {
                Toast.makeText(mContext, R.string.activte, Toast.LENGTH_SHORT).show();
            });
            Log.i("TAG1234", "saveColorRingTone: stop");
        });
        executor.shutdown();

    }


    private boolean setAsRingtoneAndroid(File output) {
        // Metadata for the new audio entry: title "temp.mp3", MIME type from the "mp3" extension,
        // file size, the app name as artist, and the ringtone flag.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, output.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp3"));
        values.put(MediaStore.MediaColumns.SIZE, output.length());
        values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);

        // Only Android 10 (Q) and later insert the file and set the ringtone. On older versions
        // this method writes nothing. A failed insert or copy returns false and keeps the old
        // default ringtone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri downloadedUri = getContentResolver().insert(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            // The whole file is read into one array sized to its length, so this copy depends on
            // the file fitting in memory and in an int-sized array.
            try (OutputStream os = getContentResolver().openOutputStream(downloadedUri)) {
                long length = output.length();
                byte[] bytesArray = new byte[(int) length];
                FileInputStream input = null;
                try {
                    input = new FileInputStream(output);
                    BufferedInputStream inputStream = new BufferedInputStream(input);
                    inputStream.read(bytesArray, 0, bytesArray.length);
                    inputStream.close();
                    os.write(bytesArray);
                    os.close();
                    os.flush();

                } catch (IOException e) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
            // The default ringtone points at the newly inserted entry, so every activation adds a
            // new MediaStore row.
            RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, downloadedUri);
        }
        return true;
    }

    /**
     * Turns touches on the video into actions; only a confirmed single tap does anything beyond
     * logging.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            Log.d("TAG", "onDown: ");
            // Returning true from onDown is required, because GestureDetector otherwise drops the
            // rest of the gesture and no tap would be confirmed.
            return true;
        }

        // a single tap activates the previewed theme
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // Runs the same activation as the activate button.
            setVideoRingTone();

            Log.i("TAG", "onSingleTapConfirmed: ");
            return true;
        }

        public void onLongPress(MotionEvent e) {
            Log.i("TAG", "onLongPress: ");
        }

        /**
         * Double taps are consumed, so they are not also treated as single taps.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("TAG", "onDoubleTap: ");
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.i("TAG", "onScroll: ");
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            float diffX = e2.getX() - e1.getX();

            // Fling and scroll are consumed without any action.
            return true;
        }
    }


    /**
     * Leaving takes one of three paths: show a preloaded shared interstitial, load one on demand
     * behind a progress dialog, or finish at once; each path ends by requesting a new preload and
     * calling finish.
     */
    @Override
    public void onBackPressed() {
        try {
            // The preloaded ad is used unless the placement id is the string "11"; needToShow
            // stays true while the ad is on screen and is cleared when it closes or fails.
            if (MyUtils.interstitialAd != null && !SplashActivity.admob_fullscreen_colorphonepreview_id.equalsIgnoreCase("11")) {
                MyApplication.needToShow = true;
                MyUtils.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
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

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // The shared ad is cleared once shown, so it is never shown twice; a new
                        // one is requested after it is dismissed.
                        MyUtils.interstitialAd = null;
                    }
                });
                MyUtils.interstitialAd.show(this);
            } else if (!SplashActivity.admob_fullscreen_colorphonepreview_id.equalsIgnoreCase("11") && SplashActivity.ads_loading_flg.equalsIgnoreCase("1")) {

                // This path runs only when the ad id is not "11" and ads_loading_flg is "1"; the
                // dialog cannot be cancelled and blocks input while the ad loads.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Showing Ads...");
                progressDialog.show();

                InterstitialAd.load(this, SplashActivity.admob_fullscreen_colorphonepreview_id, ConsentSDK.getAdRequest(this), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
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

                            @Override
                            public void onAdShowedFullScreenContent() {
                            }
                        });
                        // The flag is set just before showing, matching the preloaded path.
                        MyApplication.needToShow = true;
                        interstitialAd.show(ALLAVIO_ColorPhonePreviewActivity.this);

                        // The dialog is dismissed after show is called, and only if it is still on
                        // screen.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // If loading fails, the dialog is closed, a preload is requested and the
                        // screen finishes without an ad.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        MyUtils.loadInterstitial(getApplicationContext());
                        finish();
                    }
                });
            } else {
                // With ads turned off, the screen finishes right away after requesting a preload.
                MyUtils.loadInterstitial(getApplicationContext());
                finish();
            }
        } catch (Exception e) {
            // Any exception in the ad flow falls back to a plain finish, so the user can always
            // leave.
            MyUtils.loadInterstitial(getApplicationContext());
            finish();
        }
    }

}
