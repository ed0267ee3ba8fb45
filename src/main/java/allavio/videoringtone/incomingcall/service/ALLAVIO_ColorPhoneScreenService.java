/*
 * Shows a full-screen overlay for an incoming call over other apps, with a looping background
 * video, the chosen accept and reject button images, and the caller's number, name and photo.
 * onCreate makes the service foreground on Oreo and later, adds the overlay, then sizes its views.
 * Each onStartCommand fills in the number and starts a background contact lookup, whose callback
 * writes the name and photo on the main thread. Accept sends a headset-hook key event to telecom's
 * media session, reject calls the telephony service through reflection, and both stop the service.
 * onDestroy then removes the overlay, stops the video and stops the flash blinking driven by the
 * shared handler and flashOnOff runnable.
 */
package allavio.videoringtone.incomingcall.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.app.NotificationCompat;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

import allavio.videoringtone.incomingcall.R;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_AssetsUtils;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_Constants;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_FlashUtils;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_SPUtils;
import allavio.videoringtone.incomingcall.my_utils.Ui;

public class ALLAVIO_ColorPhoneScreenService extends Service {

    /**
     * Created while the service is built on the main thread, so flashOnOff runs there too.
     * playVideo, answerCall, rejectCall and onDestroy all post or remove the same runnable through
     * this one handler.
     */
    final Handler handler = new Handler();
    private String LOG_TAG = "ColorPhoneService";
    private WindowManager mWindowManager;
    private View mFloatingView;
    private VideoView vvBg;
    private ImageView ivBg, ivBack, iv_thumb;
    private ProgressBar progress_bar;
    private ImageView ivAccept, ivReject;
    private CircleImageView ivProfile;
    private TextView tvName, tvNumber;
    private ImageView ivActive;
    private ALLAVIO_SPUtils sp;
    /**
     * Re-read from preferences on every playVideo call, so it always holds the source that was
     * loaded last.
     */
    private String PATH = null;
    private LinearLayout linearTop;
    /**
     * Blinks the flash by reposting itself: 150 ms on, then 300 ms off, so one blink takes 450 ms.
     * It keeps going until removeCallbacks is called. If the flash calls throw, nothing is
     * reposted and the blinking stops.
     */
    private final Runnable flashOnOff = new Runnable() {
        @Override
        public void run() {
            try {
                if (!ALLAVIO_FlashUtils.isFlashOn()) {
                    ALLAVIO_FlashUtils.turnOnFlash();
                    handler.postDelayed(flashOnOff, 150L);
                } else {
                    ALLAVIO_FlashUtils.turnOffFlash();
                    handler.postDelayed(flashOnOff, 300L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns the DISPLAY_NAME of the first PhoneLookup row for the number. If the cursor is null
     * or has no rows, it returns "Unknown Number". GetContactName runs it off the main thread.
     */
    public static String getContactName(Context context, String phoneNumber) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        String contactName = "Unknown Number";
        if (cursor == null) {
            return contactName;
        }
        if (cursor.moveToFirst()) {
            contactName = cursor.getString(0);
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return contactName;
    }

    /**
     * The while loop overwrites id on each row, so the _ID of the last matching row is used. When
     * nothing matched, id stays null, and new Long(null) throws NumberFormatException, which falls
     * back to the thumbnail. A contact with no photo gives a null stream and the same thumbnail.
     */
    public static Bitmap getContactPhoto(Context context, String phoneNumber) {
        ContentResolver cr = context.getContentResolver();
        Bitmap img = null;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String id = null;
        Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
            }
            cursor.close();
        }

        // Decoded before the lookup so both fallback branches below can share one bitmap.
        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.thumb_dial);
        try {
            InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(id)));
            if (inputStream != null) {
                img = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } else {
                img = thumb;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            // no matching contact id, fall back to the default thumbnail
            img = thumb;
        }
        return img;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(LOG_TAG, "onStartCommand");
        // A sticky restart after the system killed the service brings no intent and no number,
        // so the overlay is taken down.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String incomingNumber = intent.getStringExtra("incomingNumber");
        tvNumber.setText(incomingNumber);

        // The callback runs on the main thread after the lookup, so it may touch the overlay
        // views. A null name leaves tvName as it was. The bitmap is applied whatever it is.
        new GetContactName(ALLAVIO_ColorPhoneScreenService.this, incomingNumber, new GetContactName.onTaskFinished() {
            @Override
            public void finished(String name, Bitmap bitmap) {
                if (name != null) {
                    tvName.setText(name);
                }
                ivProfile.setImageBitmap(bitmap);


            }
        }).execute();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(LOG_TAG, "onCreate");
        sp = new ALLAVIO_SPUtils(this);
        // Order matters: the overlay must exist before uiDesign, which sizes its views.
        // onStartCommand, which always runs after onCreate, depends on tvNumber found here.
        startServiceOreoCondition();
        addColorScreenView();
        uiDesign();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void addColorScreenView() {
        Log.e(LOG_TAG, "addColorScreenView method");
        mFloatingView = LayoutInflater.from(this).inflate(R.layout.allavio_activity_preview, null);
        int LAYOUT_FLAG;
        // From Oreo on, overlays must use TYPE_APPLICATION_OVERLAY. Older versions use
        // TYPE_SYSTEM_ERROR. Both need the draw-over-other-apps permission before addView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        // FLAG_NOT_FOCUSABLE leaves key input, such as the back key, to the window underneath
        // while the overlay still takes touches. FLAG_LAYOUT_IN_SCREEN lets it span the whole
        // screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSPARENT);
        params.gravity = Gravity.TOP;

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mWindowManager.addView(mFloatingView, params);
        ivBg = mFloatingView.findViewById(R.id.iv_bg);
        ivBack = mFloatingView.findViewById(R.id.iv_back);
        ivProfile = mFloatingView.findViewById(R.id.iv_profile);
        tvName = mFloatingView.findViewById(R.id.tv_name);
        tvNumber = mFloatingView.findViewById(R.id.tv_number);
        vvBg = mFloatingView.findViewById(R.id.vv_bg);
        ivReject = mFloatingView.findViewById(R.id.iv_reject);
        ivAccept = mFloatingView.findViewById(R.id.iv_accept);
        ivActive = mFloatingView.findViewById(R.id.iv_active);
        linearTop = mFloatingView.findViewById(R.id.linear_top);
        iv_thumb = mFloatingView.findViewById(R.id.iv_thumb);
        progress_bar = mFloatingView.findViewById(R.id.progress_bar);

        ivBack.setVisibility(View.GONE);
        ivActive.setVisibility(View.GONE);

        // The button set folder comes from the saved "CALLER_BUTTONS" index, padded to two digits,
        // with 0 as the default. For example, 3 gives "call_button/03". The first listed file
        // becomes the accept image and the second the reject image, so the folder must hold at
        // least two files.
        ArrayList<String> listFiles = ALLAVIO_AssetsUtils.listOfFiles(ALLAVIO_ColorPhoneScreenService.this, "call_button/" + String.format("%02d", sp.read("CALLER_BUTTONS", 0)));

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage("assets://" + listFiles.get(0), ivAccept);
        imageLoader.displayImage("assets://" + listFiles.get(1), ivReject);

        // The video is the background, so the still image view is hidden.
        vvBg.setVisibility(View.VISIBLE);
        ivBg.setVisibility(View.GONE);

        playVideo();
        ivAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                answerCall();
            }
        });
        ivReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rejectCall();
            }
        });
    }

    private void playVideo() {


        // A saved theme path wins. Without one, the bundled default video is used.
        PATH = sp.readString("SELECTED_THEME_PATH");

        if (PATH == null) {
            PATH = ALLAVIO_Constants.DEFAULT_VIDEO(this);
        }
        Uri uri = Uri.parse(PATH);
        vvBg.setVideoURI(uri);
        // Plays at full volume unless the ringer is silent, in which case it mutes. Vibrate mode
        // matches no case and keeps full volume.
        vvBg.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                setVolume(mediaPlayer, 100);
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                switch (audioManager.getRingerMode()) {
                    case AudioManager.RINGER_MODE_SILENT:
                        setVolume(mediaPlayer, 0);
                        Log.i("MyApp", "Silent mode");
                        break;
                }
            }
        });


        // Restarting on completion loops the video. The ringer mode is checked again on every
        // loop, so switching to silent mid-ring mutes the next pass.
        vvBg.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                setVolume(mediaPlayer, 100);

                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                switch (audioManager.getRingerMode()) {
                    case AudioManager.RINGER_MODE_SILENT:
                        setVolume(mediaPlayer, 0);
                        Log.i("MyApp", "Silent mode");
                        break;
                }
                vvBg.start();
            }
        });
        // Returning true marks the error handled, so VideoView shows no error dialog. Playback is
        // retried by loading the path again only when the media server died; a missing or
        // unplayable file would fail the same way on every retry.
        vvBg.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) playVideo();
                return true;
            }
        });
        vvBg.start();
        // Blinking starts 3500 ms after playback starts, only when the device has a flash and
        // "IS_FLASH_CALL" is set.
        if (ALLAVIO_FlashUtils.hasSupport(this)) {
            if (sp.readBoolean("IS_FLASH_CALL")) {
                handler.postDelayed(flashOnOff, 3500L);
            }
        } else {
            Log.d(LOG_TAG, ALLAVIO_FlashUtils.error);  // shows the error message if there was some error
        }


    }

    /**
     * Worked value: val 50 gives remaining 50 and 1 - ln 50 / ln 100 = 1 - 3.912 / 4.605 ≈ 0.15.
     * Because ln 1 is 0, val 99 also gives 1.0.
     */
    private void setVolume(MediaPlayer mediaPlayer, int val) {
        // logarithmic volume curve: 100 -> full volume, 0 -> silent
        int remaining = 100 - val;
        float volume = (float) (1.0 - (remaining > 0 ? Math.log(remaining) : 0.0) / Math.log(100.0));
        mediaPlayer.setVolume(volume, volume);
    }


    /**
     * Answers by sending KEYCODE_HEADSETHOOK with ACTION_UP to telecom's media session.
     * getActiveSessions needs notification access for ALLAVIO_NotificationService and throws
     * SecurityException without it. The service stops whether or not a session was found.
     */
    void answerCall() {
        MediaSessionManager mManager = (MediaSessionManager) getApplicationContext().getSystemService(Context.MEDIA_SESSION_SERVICE);

        try {
            // The blinking is stopped and the flash released before the call is answered, so it
            // doesn't keep flashing during the conversation.
            if (ALLAVIO_FlashUtils.hasSupport(this) && sp.readBoolean("IS_FLASH_CALL")) {
                if (handler != null) {
                    handler.removeCallbacks(flashOnOff);
                }
                ALLAVIO_FlashUtils.turnOffFlash();
                ALLAVIO_FlashUtils.destroy();
            }
            for (MediaController controller : mManager.getActiveSessions(new ComponentName(getApplicationContext(), ALLAVIO_NotificationService.class))) {
                // Only the session owned by the telecom package gets the key event. Sessions of
                // other media players are skipped.
                if ("com.android.server.telecom".equals(controller.getPackageName())) {
                    controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                    Log.e(LOG_TAG, "HEADSETHOOK sent to telecom server");
                    break;
                }
            }
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "Permission error. Access to notification not granted to the app.");
        }
        stopSelf();
    }

    /**
     * Stops the blinking, then looks up getITelephony on the runtime class of TelephonyManager and
     * calls silenceRinger, then endCall, on the returned object. Any failure, such as a missing
     * method, denied access or a null object, is caught and logged, and the service stops anyway.
     */
    public void rejectCall() {
        try {
            if (ALLAVIO_FlashUtils.hasSupport(this) && sp.readBoolean("IS_FLASH_CALL")) {
                if (handler != null) {
                    handler.removeCallbacks(flashOnOff);
                }
                ALLAVIO_FlashUtils.turnOffFlash();
                ALLAVIO_FlashUtils.destroy();
            }
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Resolves to the object's own runtime class. getDeclaredMethod finds only methods
            // declared on that exact class, not inherited ones.
            Class c = Class.forName(tm.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            Object telephonyService = m.invoke(tm);
            c = Class.forName(telephonyService.getClass().getName());
            Method silenceRingerMethod = c.getDeclaredMethod("silenceRinger");
            Method endCallMethod = c.getDeclaredMethod("endCall");
            silenceRingerMethod.invoke(telephonyService);
            endCallMethod.invoke(telephonyService);
        } catch (Exception e) {
            Log.d(LOG_TAG, "ALLAVIO_MyPhoneStateReceiver **" + e.toString());
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(LOG_TAG, "onDestroy");
        if (vvBg.isPlaying()) {
            vvBg.stopPlayback();
        }
        // Removes the foreground notification started in startServiceOreoCondition.
        stopForeground(true);
        if (mFloatingView != null) {
            mWindowManager.removeView(mFloatingView);
        }
        // Repeats the flash cleanup so blinking ends on every stop path, including stops that
        // don't go through the accept or reject buttons.
        if (ALLAVIO_FlashUtils.hasSupport(this) && sp.readBoolean("IS_FLASH_CALL")) {
            if (handler != null) {
                handler.removeCallbacks(flashOnOff);
            }
            ALLAVIO_FlashUtils.turnOffFlash();
            ALLAVIO_FlashUtils.destroy();
        }
    }

    /**
     * On Oreo and later, the service is kept running in the foreground under notification id 101
     * on a channel with IMPORTANCE_NONE. Before Oreo nothing is done.
     */
    private void startServiceOreoCondition() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "Fake Service";
            String channelName = "My Background Fake Service";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .build();
            startForeground(101, notification);
        }
    }

    private void uiDesign() {

        //top layout

        Ui.setMarginTop(this, linearTop, 220);
        //back
        Ui.setHeightWidth(this, ivBack, 160, 160);
        // Sizes go through the Ui helpers in their own units. The accept and reject buttons share
        // a size of 210 by 210 and differ only in the first margin argument, 0 against 110.
        Ui.setHeightWidth(this, ivProfile, 370, 370);
        Ui.setHeightWidth(this, ivActive, 589, 140);
        Ui.setMarginBottom(this, ivActive, 40);

        Ui.setHeightWidth(this, ivAccept, 210, 210);
        Ui.setMargins(this, ivAccept, 0, 0, 92, 280);

        Ui.setHeightWidth(this, ivReject, 210, 210);
        Ui.setMargins(this, ivReject, 110, 0, 92, 280);

    }

    /**
     * Fetches the photo and then the name in the background. The photo is kept in a field so
     * onPostExecute, on the main thread, can hand both to the callback.
     */
    public static class GetContactName extends AsyncTask<Void, Void, String> {

        private Context mContext;
        private String number;
        private onTaskFinished taskFinished;
        private Bitmap bitmap;

        public GetContactName(Context context, String num, onTaskFinished onTaskFinished) {
            mContext = context;
            number = num;
            taskFinished = onTaskFinished;
        }

        @Override
        protected String doInBackground(Void... voids) {
            bitmap = getContactPhoto(mContext, number);
            return getContactName(mContext, number);
        }

        @Override
        protected void onPostExecute(String name) {
            super.onPostExecute(name);
            taskFinished.finished(name, bitmap);
        }

        public interface onTaskFinished {
            void finished(String name, Bitmap bitmap);
        }
    }
}
