/*
 * Lets the user trim a video to a time range and crop it to a rectangle, then opens
 * ALLAVIO_ColorPhonePreviewActivity with the result. onCreate looks up the views, reads the
 * video's stored size and rotation, and sizes the crop overlay to the video's on-screen shape. The
 * slice seek bar's thumbs set the start and stop kept in VideoPlayerState, and StateObserver polls
 * playback so a preview stops at the right thumb. When the user taps create, setRealPosition maps
 * the overlay edges into video pixels, and CropTask runs an FFmpeg command built from those edges
 * and the trimmed range off the UI thread. VideoPlayerState survives configuration changes through
 * onRetainNonConfigurationInstance.
 */
package allavio.videoringtone.incomingcall.VideoCutter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.bumptech.glide.Glide;

import java.io.File;

import allavio.videoringtone.incomingcall.R;
import allavio.videoringtone.incomingcall.VideoCutter.cropper.ALLAVIO_CropImageView;
import allavio.videoringtone.incomingcall.activity.ALLAVIO_ColorPhonePreviewActivity;
import allavio.videoringtone.incomingcall.my_utils.Ui;
import allavio.videoringtone.incomingcall.vUtils.MyUtils;

public class ALLAVIO_VideoCutterActivity extends Activity {
    private ImageView videoControlBtn;
    private VideoView videoView;

    private TextView textViewLeft;
    private TextView textViewRight;
    private ALLAVIO_VideoSliceSeekBarH videoSliceSeekBar;

    private ImageView ivScreen;
    private ALLAVIO_CropImageView cropView;
    private ProgressBar progress_bar;
    private ImageView iv_crop;
    private LinearLayout linear_crop;
    /**
     * Preferences file MyPref; continue_crop and CropTask reopen it before each write.
     */
    SharedPreferences share;
    SharedPreferences.Editor editor;
    private Context mContext;
    /**
     * Holds the trim range and playback position; initData replaces it with the retained instance
     * after a configuration change.
     */
    private ALLAVIO_VideoCutterActivity.VideoPlayerState videoPlayerState =
            new ALLAVIO_VideoCutterActivity.VideoPlayerState();
    private ALLAVIO_VideoCutterActivity.StateObserver videoStateObserver = new ALLAVIO_VideoCutterActivity.StateObserver();

    private String sourcePath;
    private String video_name;
    private RelativeLayout rlcontainer;

    /**
     * Crop corners in video pixels, filled by CropTask from the temp edges; FFmpeg gets the
     * left-top corner plus the width and height these corners span.
     */
    private int rightTopX;
    private int rightTopY;

    private int leftTopX;
    private int leftTopY;

    private int rightBottomX;
    private int rightBottomY;

    private int leftBottomX;
    private int leftBottomY;
    private TextView tv_videoName;
    private ImageView btn_back;
    private RelativeLayout layoutToolbar;
    private RelativeLayout relative_controls;
    private ImageView btn_createvideo;
    /**
     * Rotation from the video metadata; 90 or 270 means the stored width and height appear swapped
     * on screen.
     */
    private int rotatiobDegree;
    /**
     * Crop edges in video pixels, set by setRealPosition on the UI thread before CropTask reads
     * them.
     */
    private int tempRight;
    private int tempLeft;
    private int tempTop;
    private int tempBottom;
    private int screenWidth;
    /**
     * Stored frame size in pixels, as reported by MediaMetadataRetriever before rotation is
     * applied.
     */
    private int oVWidth;
    private int oVHeight;

    /**
     * Builds Pictures/<app_name>/<app_name>_temp<millis>.mp4 and creates the app folder if it is
     * absent, one level only. The millisecond timestamp gives each call its own file name, so
     * successive crops do not share an output.
     */
    public static String getOutputPath(Context context) {
        String pathTag = context.getResources().getString(R.string.app_name);
        String mVideoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) +
                File.separator + pathTag;
        File mVideoFolder = new File(mVideoPath);
        if (!mVideoFolder.exists())
            mVideoFolder.mkdir();
        mVideoPath = mVideoPath + File.separator + pathTag + "_temp" + System.currentTimeMillis() + ".mp4";
        return mVideoPath;
    }

    /**
     * Full display width in pixels; it is the side of the square preview area and the limit used
     * when sizing the crop overlay.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    private CropTask cropTask;
    /**
     * Shared by the back button, the create button and continue_crop. A tap that comes within
     * MyUtils.Const ms of the last accepted tap is ignored.
     */
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.allavio_activity_video_cutter);
        mContext = ALLAVIO_VideoCutterActivity.this;
        // initViews must run first because every later step uses the views it looks up. initData
        // may call finish on an unreadable video, but finish only schedules closing, so
        // initActions still runs.
        initViews();
        share = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        editor = share.edit();
        initDesign();
        initData();
        initActions();
        // One task per activity instance; an AsyncTask can execute only once, and onPostExecute
        // finishes the activity on either outcome.
        cropTask = new CropTask();
    }

    private void initDesign() {

        Ui.setHeight(mContext, layoutToolbar, 160);

        MyUtils.setsize(mContext, btn_back, 70, true);
        MyUtils.setsize(mContext, btn_createvideo, 70, true);

        Ui.setHeight(mContext, relative_controls, 170);
        Ui.setHeightWidth(mContext, videoControlBtn, 100, 100);
        Ui.setHeight(mContext, linear_crop, 205);
        Ui.setHeightWidth(mContext, iv_crop, 680, 137);
        Ui.setMarginTop(mContext, iv_crop, 30);
        LinearLayout layseek = findViewById(R.id.layseek);
        MyUtils.setsize(mContext, layseek, 1080, 182);
    }

    private void initViews() {

        iv_crop = findViewById(R.id.iv_crop);
        linear_crop = findViewById(R.id.linear_crop);

        layoutToolbar = findViewById(R.id.layoutToolbar);
        relative_controls = findViewById(R.id.relative_controls);


        rlcontainer = findViewById(R.id.rl_container);

        // Makes the preview container a screenWidth square; initData later fits the crop overlay
        // inside this square.
        LinearLayout.LayoutParams paramsRl = (LinearLayout.LayoutParams) rlcontainer.getLayoutParams();
        screenWidth = getScreenWidth();
        paramsRl.width = screenWidth;
        paramsRl.height = screenWidth;
        rlcontainer.setLayoutParams(paramsRl);


        cropView = findViewById(R.id.cropperView);
        tv_videoName = findViewById(R.id.tv_videoName);

        btn_back = findViewById(R.id.btn_back);
        textViewLeft = findViewById(R.id.left_pointer);
        textViewRight = findViewById(R.id.right_pointer);
        videoSliceSeekBar = findViewById(R.id.seek_bar);
        btn_createvideo = findViewById(R.id.btn_createvideo);
        ivScreen = findViewById(R.id.ivScreen);
        videoControlBtn = findViewById(R.id.buttonply);
        videoView = findViewById(R.id.videoview);
        progress_bar = findViewById(R.id.progress_bar);
        iv_crop = findViewById(R.id.iv_crop);

        // Keeps the crop frame at a fixed aspect ratio given as 8 by 16.
        cropView.setFixedAspectRatio(true);
        cropView.setAspectRatio(8, 16);
        // Selected means the play control is showing, that is, the video is not running.
        videoControlBtn.setSelected(true);

    }

    private void initData() {
        sourcePath = getIntent().getStringExtra("VideoPath");


        video_name = getIntent().getStringExtra("VideoName");
        tv_videoName.setText(video_name);


        // Non-null only after a configuration change, when onRetainNonConfigurationInstance handed
        // over the previous VideoPlayerState with its range and position.
        Object object = getLastNonConfigurationInstance();

        if (object != null) {
            videoPlayerState = (VideoPlayerState) object;
        } else {
            videoPlayerState.setFilename(sourcePath);
        }

        videoView.setVideoPath(sourcePath);

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

        try {
            // A missing key makes extractMetadata return null, and parseInt then throws, so any
            // unreadable video ends in the catch below.
            mediaMetadataRetriever.setDataSource(sourcePath);
            oVWidth = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            oVHeight = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // The rotation key is read only on API levels above JELLY_BEAN; older devices treat
            // every video as unrotated.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                rotatiobDegree =
                        Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            } else {
                rotatiobDegree = 0;
            }


        } catch (Exception ex) {
            MyUtils.Toast(mContext, "Please Select another Video");
            ALLAVIO_VideoCutterActivity.this.finish();
            return;
        } finally {
            try {
                // Runs on every path, including the early return; an exception from release is
                // ignored.
                mediaMetadataRetriever.release();
            } catch (Exception ignored) {
            }
        }

        RelativeLayout.LayoutParams cropViewParams = (RelativeLayout.LayoutParams) cropView.getLayoutParams();
        // Fits the overlay to the video's displayed shape inside the square. For 90 and 270 the
        // stored width becomes the displayed height, so these branches swap roles. A stored
        // 1920x1080 clip rotated 90 on a 1080-pixel screen gets height 1080 and width
        // 1080/(1920/1080) = 607.
        if (rotatiobDegree == 90 || rotatiobDegree == 270) {
            if (oVWidth >= oVHeight) {

                if (oVWidth >= screenWidth) {


                    cropViewParams.height = screenWidth;
                    cropViewParams.width = (int) (screenWidth / ((float) oVWidth / (float) oVHeight));
                } else {

                    cropViewParams.height = screenWidth;
                    cropViewParams.width = (int) (oVHeight * ((float) screenWidth / (float) oVWidth));
                }
            } else {

                if (oVHeight >= screenWidth) {

                    cropViewParams.width = screenWidth;
                    cropViewParams.height = (int) (screenWidth / ((float) oVHeight / (float) oVWidth));
                } else {

                    cropViewParams.height = (int) (oVWidth * ((float) screenWidth / (float) oVHeight));
                    cropViewParams.width = screenWidth;
                }
            }


        } else {
            // Unrotated landscape: a 1920x1080 clip gets width 1080 and height 607. A smaller
            // 640x360 clip is scaled up, 360*(1080/640) = 607, so both fill the width.
            if (oVWidth >= oVHeight) {

                if (oVWidth >= screenWidth) {


                    cropViewParams.width = screenWidth;
                    cropViewParams.height = (int) (screenWidth / ((float) oVWidth / (float) oVHeight));
                } else {

                    cropViewParams.width = screenWidth;
                    cropViewParams.height = (int) (oVHeight * ((float) screenWidth / (float) oVWidth));
                }
            } else {

                // Portrait: the height is pinned to screenWidth and the width shrinks, so a
                // 1080x1920 clip gives 607 by 1080.
                if (oVHeight >= screenWidth) {

                    cropViewParams.width = (int) (screenWidth / ((float) oVHeight / (float) oVWidth));
                    cropViewParams.height =  screenWidth;
                } else {

                    cropViewParams.width = (int) (oVWidth * ((float) screenWidth / (float) oVHeight));
                    cropViewParams.height =  screenWidth;
                }
            }
        }

        cropView.setLayoutParams(cropViewParams);
        // A transparent bitmap of the overlay's size lets the crop view draw its frame in view
        // pixels. ivScreen shows the image Glide loads from the same path.
        Bitmap mutableBitmap = Bitmap.createBitmap(cropViewParams.width, cropViewParams.height, Bitmap.Config.ARGB_8888);
        cropView.setImageBitmap(mutableBitmap);
        Glide.with(mContext).load(sourcePath).into(ivScreen);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Once the duration is known, the thumbs span the whole clip in milliseconds, with
                // no minimum gap between them.
                videoSliceSeekBar.setMaxValue(mp.getDuration());
                videoSliceSeekBar.setLeftProgress(0);
                videoSliceSeekBar.setRightProgress(mp.getDuration());
                videoSliceSeekBar.setProgressMinDiff(0);
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Returns to the play state when playback reaches the end.
                videoControlBtn.setSelected(true);
            }
        });
    }

    private void initActions() {

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - mLastClickTime < MyUtils.Const) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                ALLAVIO_VideoCutterActivity.this.onBackPressed();
            }
        });

        btn_createvideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - mLastClickTime < MyUtils.Const) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // Stops the preview before cropping. setRealPosition must run now, on the UI
                // thread, because CropTask reads the temp edges it sets.
                if (videoView != null && videoView.isPlaying()) {
                    videoView.pause();
                }

                setRealPosition();
                // A second tap while the task runs only shows a toast.
                if (cropTask.getStatus() == AsyncTask.Status.RUNNING) {
                    Toast.makeText(mContext, "Cropping is already in progress..", Toast.LENGTH_SHORT).show();
                } else {
                    cropTask.execute();
                }

            }
        });

        videoControlBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon and the thumbnail follow the state before the toggle: if the video was
                // playing it is about to pause, so the thumbnail comes back.
                if (videoView != null && videoView.isPlaying()) {
                    ivScreen.setVisibility(View.VISIBLE);

                    videoControlBtn.setSelected(true);
                } else {
                    videoControlBtn.setSelected(false);
                    ivScreen.setVisibility(View.GONE);

                }
                performVideoViewClick();
            }
        });

        videoSliceSeekBar.setSeekBarChangeListener(new ALLAVIO_VideoSliceSeekBarH.SeekBarChangeListener() {
            @Override
            public void SeekBarValueChanged(int leftThumb, int rightThumb) {
                // When getSelectedThumb returns 1, the video seeks to the left progress, so its
                // frame shows while that thumb moves.
                if (videoSliceSeekBar.getSelectedThumb() == 1) {
                    videoView.seekTo(videoSliceSeekBar.getLeftProgress());
                }

                textViewLeft.setText(getTimeForTrackFormat(leftThumb, true));
                textViewRight.setText(getTimeForTrackFormat(rightThumb, true));

                // VideoPlayerState's start and stop come from here; CropTask reads them in
                // milliseconds.
                videoPlayerState.setStart(leftThumb);
                videoPlayerState.setStop(rightThumb);
            }
        });
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return videoPlayerState;
    }

    /**
     * Toggles playback. Starting always seeks to the left thumb, so a preview plays only the
     * selected slice, and StateObserver then moves the progress marker and stops at the right
     * thumb. Pausing unblocks the slice and removes the marker.
     */
    private void performVideoViewClick() {
        if (videoView.isPlaying()) {
            videoView.pause();
            videoSliceSeekBar.setSliceBlocked(false);
            videoSliceSeekBar.removeVideoStatusThumb();
        } else {
            videoView.seekTo(videoSliceSeekBar.getLeftProgress());
            videoView.start();

            videoSliceSeekBar.videoPlayingProgress(videoSliceSeekBar.getLeftProgress());
            videoStateObserver.startVideoProgressObserving();
        }
    }

    /**
     * Skips cropping: opens the preview with the untouched source path, stores that path under
     * uri_path with from=path in MyPref, then closes this screen. It is debounced like the
     * buttons.
     */
    public void continue_crop(View view) {

        if (SystemClock.elapsedRealtime() - mLastClickTime < MyUtils.Const) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        Intent intent = new Intent(mContext, ALLAVIO_ColorPhonePreviewActivity.class);
        intent.putExtra("from", "path");
        intent.putExtra("path", sourcePath);
        mContext.startActivity(intent);

        share = mContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        editor = share.edit();
        editor.putString("uri_path", sourcePath);
        editor.putString("from", "path");
        editor.commit();
        finish();
    }


    /**
     * Runs FFmpeg off the UI thread while the progress bar shows, then opens the preview on
     * success.
     */
    private class CropTask extends AsyncTask<Void, Void, Boolean> {
        private String destinationPath;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress_bar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Builds the four corners from the edges setRealPosition stored. Width is right minus
            // left and height is bottom minus top, both in video pixels.
            leftTopX = tempLeft;
            leftTopY = tempTop;
            rightTopX = tempRight;
            rightTopY = tempTop;
            leftBottomX = tempLeft;
            leftBottomY = tempBottom;
            rightBottomX = tempRight;
            rightBottomY = tempBottom;
            int width_output = rightTopX - leftTopX;
            int height_output = leftBottomY - leftTopY;

            // Start and length reach FFmpeg as whole seconds, truncated: a range of 12,750 to
            // 30,000 ms gives start 12 and duration 17.
            String startPos = String.valueOf(videoPlayerState.getStart() / 1000);
            String duration = String.valueOf(videoPlayerState.getDuration() / 1000);
            destinationPath = getOutputPath(mContext);
            int rc;
            try {
                // The crop filter gets width and height each reduced by one, x shifted by +1 and y
                // by -1. Edges 177,88 to 785,1000 give crop=w=607:h=911:x=178:y=87.
                args = make(startPos, duration, sourcePath, destinationPath, (width_output - 1) + "", (height_output - 1) + "", (leftTopX + 1) + "", (leftTopY - 1) + "");
                // FFmpeg.execute blocks until the command ends and returns its code; only success
                // yields true, while cancel and every other code count as failure.
                rc = FFmpeg.execute(args);
                if (rc == Config.RETURN_CODE_SUCCESS) {
                    Log.e("AAA", "Success Crop");
                    return true;

                } else if (rc == Config.RETURN_CODE_CANCEL) {
                    Log.e("AAA", "Fail Crop");
                    return false;
                } else {
                    Log.e("AAA", "Fail Crop");
                    return false;
                }
            } catch (Exception mE) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {

            // Finishes the activity on both outcomes, after starting the preview on success or
            // showing a toast on failure. On success MyPref records sourcePath under uri_path, as
            // continue_crop does.
            progress_bar.setVisibility(View.GONE);
            if (isSuccess) {
                Intent intent = new Intent(mContext, ALLAVIO_ColorPhonePreviewActivity.class);
                intent.putExtra("from", "path");
                intent.putExtra("path", destinationPath);
                mContext.startActivity(intent);

                share = mContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                editor = share.edit();
                editor.putString("uri_path", sourcePath);
                editor.putString("from", "path");
                editor.commit();
            } else {
                MyUtils.Toast(mContext, "Crop Fail");
            }
            ALLAVIO_VideoCutterActivity.this.finish();
        }

        String[] args;

        public void destroyProcess(Process process) {
            if (process != null) {
                process.destroy();
            }
        }

        /**
         * exitValue throws IllegalThreadStateException while the process still runs, which maps to
         * false; a null process counts as completed.
         */
        public boolean isProcessCompleted(Process process) {
            if (process == null) {
                return true;
            }
            try {
                process.exitValue();
                return true;
            } catch (IllegalThreadStateException ex) {
            }
            return false;
        }

        /**
         * Path of a file named ffmpeg in the app's private files directory.
         */
        public String getFFmpeg(Context mContext) {
            return mContext.getFilesDir().getAbsolutePath() + File.separator + "ffmpeg";
        }

        /**
         * Argument list for mobile-ffmpeg. -y overwrites the output, -ss and -t before -i select
         * the input range, and -vf crop cuts the rectangle. The output is MPEG-4 video at 15 fps
         * and 2500k with the audio stream copied. The second -ss 0 and -t before the output path
         * limit the output to the same length.
         */
        public String[] make(String startPos, String duration, String sourcePath, String destinationPath, String width_output, String height_output, String leftTopX, String leftTopY) {
            String[] args = {
                    "-y",
                    "-ss", startPos,
                    "-t", duration,
                    "-i", sourcePath,
                    "-strict", "experimental",
                    "-vf", "crop=w=" + width_output + ":h=" + height_output + ":x=" + leftTopX + ":y=" + leftTopY,
                    "-r", "15",
                    "-ab", "128k",
                    "-vcodec", "mpeg4",
                    "-acodec", "copy",
                    "-b:v", "2500k",
                    "-sample_fmt", "s16",
                    "-ss", "0",
                    "-t", duration,
                    destinationPath
            };
            return args;
        }
    }

    /**
     * Scales the static left, right, top and bottom values of ALLAVIO_CropImageView from overlay
     * pixels to video pixels, by video size over overlay size. For a 1920x1080 clip in a 1080x607
     * overlay, left 100 becomes 100*1920/1080 = 177 and top 50 becomes 50*1080/607 = 88. With
     * rotation 90 or 270, the stored height scales x and the stored width scales y, matching the
     * swapped overlay.
     */
    private void setRealPosition() {
        if (rotatiobDegree == 90 || rotatiobDegree == 270) {
            float ratioX = (float) oVHeight;
            float ratioY = (float) oVWidth;
            float width = (float) cropView.getWidth();
            float height = (float) cropView.getHeight();
            this.tempLeft = (int) (ALLAVIO_CropImageView.left * ratioX / width);
            this.tempRight = (int) (ALLAVIO_CropImageView.right * ratioX / width);
            this.tempTop = (int) (ALLAVIO_CropImageView.top * ratioY / height);
            this.tempBottom = (int) (ALLAVIO_CropImageView.bottom * ratioY / height);
        } else {
            float ratioX = (float) oVWidth;
            float ratioY = (float) oVHeight;
            float width = (float) cropView.getWidth();
            float height = (float) cropView.getHeight();
            this.tempLeft = (int) (ALLAVIO_CropImageView.left * ratioX / width);
            this.tempRight = (int) (ALLAVIO_CropImageView.right * ratioX / width);
            this.tempTop = (int) (ALLAVIO_CropImageView.top * ratioY / height);
            this.tempBottom = (int) (ALLAVIO_CropImageView.bottom * ratioY / height);
        }
    }


    /**
     * Formats milliseconds as minutes:seconds: 125,000 gives 02:05 for the seek bar and 2:05
     * otherwise. Minutes wrap at 60, but the zero pad is tested on the unwrapped minutes, so
     * 3,725,000 ms (62 minutes) shows 2:05.
     */
    public String getTimeForTrackFormat(int timeInMills, boolean isSeekbar) {
        String finalTimerString = "";
        String secondsString;
        int minutes = timeInMills / (1000 * 60);
        int seconds = (timeInMills % (1000 * 60)) / 1000;
        if (isSeekbar) {

            if (minutes < 10) {
                finalTimerString += "0" + minutes % 60 + ":";
            } else {
                finalTimerString += minutes % 60 + ":";
            }
        } else {

            finalTimerString += String.valueOf(minutes % 60) + ":";
        }
        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }

        finalTimerString = finalTimerString + secondsString;


        return finalTimerString;
    }


    @Override
    protected void onResume() {
        // Returns to the position saved in onPause, or to the retained one after a configuration
        // change; on a first start it is 0.
        videoView.seekTo(videoPlayerState.getCurrentTime());
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved so that onResume and a retained state can return to the same frame.
        videoPlayerState.setCurrentTime(videoView.getCurrentPosition());
    }

    /**
     * Polls playback on the main thread every 50 ms to move the seek bar's progress marker and to
     * stop at the right thumb.
     */
    private class StateObserver extends Handler {

        /**
         * Keeps at most one poll message pending; it is set when a message is sent and cleared
         * when one is handled.
         */
        private boolean alreadyStarted = false;

        private Runnable observerWork = new Runnable() {
            @Override
            public void run() {
                startVideoProgressObserving();
            }
        };

        private void startVideoProgressObserving() {
            if (!alreadyStarted) {
                alreadyStarted = true;
                sendEmptyMessage(0);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            alreadyStarted = false;
            videoSliceSeekBar.videoPlayingProgress(videoView.getCurrentPosition());
            // Keeps polling while the video plays and has not reached the right thumb. Otherwise
            // it pauses, restores the play icon and thumbnail, and clears the progress marker.
            if (videoView.isPlaying() && videoView.getCurrentPosition() < videoSliceSeekBar.getRightProgress()) {
                postDelayed(observerWork, 50);
            } else {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    videoControlBtn.setBackgroundResource(R.drawable.crop_play);
                    videoControlBtn.setSelected(true);
                    ivScreen.setVisibility(View.VISIBLE);
                }
                videoSliceSeekBar.setSliceBlocked(false);
                videoSliceSeekBar.removeVideoStatusThumb();
            }
        }
    }

    /**
     * Trim range and playback position in milliseconds; it outlives the activity across
     * configuration changes.
     */
    public class VideoPlayerState {
        private String filename;
        private int start = 0;
        private int stop = 0;
        private int currentTime = 0;
        private String messageText;

        public String getMessageText() {
            return messageText;
        }

        public void setMessageText(String messageText) {
            this.messageText = messageText;
        }

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public int getStart() {
            return start;
        }

        public void setStart(int start) {
            this.start = start;
        }

        public int getStop() {
            return stop;
        }

        public void setStop(int stop) {
            this.stop = stop;
        }

        public void reset() {
            stop = 0;
            start = 0;
        }

        /**
         * Trim length in ms; it is zero or negative when stop is not after start, which isValid
         * reports as false.
         */
        public int getDuration() {
            return stop - start;
        }

        public int getCurrentTime() {
            return currentTime;
        }

        public void setCurrentTime(int currentTime) {
            this.currentTime = currentTime;
        }


        public boolean isValid() {
            return stop > start;
        }
    }

}
