/*
 * Makes a video with ffmpeg, takes it through the gallery picker into the cutter, sets a slice and
 * a crop box with simulated drags, and checks the exported file with ffprobe. The cutter helper
 * registers the clip's size and length with the shadow metadata retriever and media player. It
 * then fires the VideoView's prepared callback by hand, so the cutter sees a prepared video. Other
 * tests cover continuing without a cut, thumbs that meet, a clip without metadata, crop areas for
 * rotated clips, and a cancelled or missing gallery pick. The export is awaited on real time.
 */
package allavio.videoringtone.incomingcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;

import allavio.videoringtone.incomingcall.VideoCutter.ALLAVIO_VideoCutterActivity;
import allavio.videoringtone.incomingcall.activity.ALLAVIO_ColorPhonePreviewActivity;

/** The user's own video, picked, cut and cropped. */
@RunWith(RobolectricTestRunner.class)
public class OwnVideoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void deviceUptime() {
        // Debounced taps are measured against 0, which a device's uptime is well past.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    }

    @Test
    public void pickedVideoIsCutCroppedAndPreviewed() throws Exception {
        // Four seconds long, so the slice from 1 s to 3 s lies inside the clip.
        File video = video(4);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Activity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Clears what home started when it opened, so next() sees the GalCamActivity start caused
        // by the pick button.
        shadowOf(app).clearNextStartedActivities();
        home.findViewById(R.id.btnpick).performClick();
        Activity galCam = Robolectric.buildActivity(GalCamActivity.class, next(GalCamActivity.class)).setup().get();
        galCam.findViewById(R.id.btngallery).performClick();
        Intent pick = shadowOf(galCam).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(app).clearNextStartedActivities();
        // A file URI to the generated clip comes back as the picked item. The picker must then
        // finish and start the cutter.
        shadowOf(galCam).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        assertTrue(galCam.isFinishing());

        Activity cutter = cutter(next(ALLAVIO_VideoCutterActivity.class), video, 4);
        // The slice 1 s .. 3 s on the two-thumb bar.
        View bar = cutter.findViewById(R.id.seek_bar);
        // r is 10 dp in pixels, taken as the inset at each end of the bar, so the usable track
        // runs from r to width minus r. On a 4 s clip, r plus usable/4 maps to 1 s and r plus 3 ×
        // usable/4 maps to 3 s.
        float r = 10 * app.getResources().getDisplayMetrics().density, usable = bar.getWidth() - 2 * r;
        drag(bar, r, r + usable / 4, bar.getHeight() / 2f);
        drag(bar, bar.getWidth() - r, r + usable * 3 / 4, bar.getHeight() / 2f);
        assertEquals("00:01", ((TextView) cutter.findViewById(R.id.left_pointer)).getText().toString());
        assertEquals("00:03", ((TextView) cutter.findViewById(R.id.right_pointer)).getText().toString());
        // The 8:16 box, moved to the left edge of the frame.
        View crop = cutter.findViewById(R.id.cropperView);
        // Dragging from the box's centre to x = 0 pushes the box as far left as it can go.
        drag(crop, crop.getWidth() / 2f, 0, crop.getHeight() / 2f);

        cutter.findViewById(R.id.btn_createvideo).performClick();
        Intent preview = null;
        // Polls up to 200 times with a 50 ms real sleep and a looper idle each, so about 10 s,
        // until the preview is started.
        for (int i = 0; i < 200 && preview == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            preview = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("the cropped video is previewed", preview);
        assertEquals(ALLAVIO_ColorPhonePreviewActivity.class.getName(), preview.getComponent().getClassName());
        File out = new File(preview.getStringExtra("path"));
        // The output is written to the public Pictures directory, in a folder named by the
        // app_name string.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                app.getString(R.string.app_name)), out.getParentFile());
        String[] probe = probe(out).split(",");
        int width = Integer.parseInt(probe[0]), height = Integer.parseInt(probe[1]);
        // Width over height near 0.5 matches the 8:16 box, and a duration near 2 s matches the 1
        // to 3 s slice. The tolerances allow for encoder rounding.
        assertEquals(0.5, width / (double) height, 0.02);
        assertEquals(2.0, Double.parseDouble(probe[2]), 0.2);
        assertTrue(cutter.isFinishing());
    }

    @Test
    public void continueCropPreviewsTheUncutVideo() throws Exception {
        File video = video(2);
        Activity cutter = cutter(cutterIntent(video), video, 2);
        // With no cut, both the preview path and the uri_path saved in MyPref are the original
        // file's path.
        cutter.findViewById(R.id.iv_crop).performClick();
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(ALLAVIO_ColorPhonePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(video.getPath(), preview.getStringExtra("path"));
        assertEquals(video.getPath(), app.getSharedPreferences("MyPref", 0).getString("uri_path", null));
        assertTrue(cutter.isFinishing());
    }

    @Test
    public void sliceThumbsMeetButDoNotCross() throws Exception {
        File video = video(2);
        Activity cutter = cutter(cutterIntent(video), video, 2);
        View bar = cutter.findViewById(R.id.seek_bar);
        // First the right thumb is dragged from the bar's end to its middle, then the left thumb
        // from 0 to the far right. The left thumb stops at the right one, so on a 2 s clip both
        // labels read 00:01.
        drag(bar, bar.getWidth(), bar.getWidth() / 2f, bar.getHeight() / 2f);
        drag(bar, 0, bar.getWidth(), bar.getHeight() / 2f);
        String right = ((TextView) cutter.findViewById(R.id.right_pointer)).getText().toString();
        assertEquals("00:01", right);
        assertEquals(right, ((TextView) cutter.findViewById(R.id.left_pointer)).getText().toString());
    }

    @Test
    public void videoWithoutMetadataClosesTheCutter() throws Exception {
        // cutter() is not used here, so no metadata is registered for the path and the cutter
        // rejects the clip when it is created.
        File video = video(1);
        Activity cutter = Robolectric.buildActivity(ALLAVIO_VideoCutterActivity.class, cutterIntent(video)).setup().get();
        assertEquals("Please Select another Video", ShadowToast.getTextOfLatestToast());
        assertTrue(cutter.isFinishing());
    }

    /** Rule: a clip stored rotated by 90 degrees gets a crop area of the shape it displays in, small or not. */
    @Test
    public void rotatedVideoCropAreaHasItsDisplayedShape() throws Exception {
        int side = ALLAVIO_VideoCutterActivity.getScreenWidth();
        // The 90-degree rotation swaps the stored sides. Wide is stored as 3/4 × 1/2 of the screen
        // side and shows as 1/2 wide by 3/4 tall, so it is scaled to height = side and width =
        // side × 2/3. Tall shows as 3/4 by 1/2, so it gets width = side and height = side × 2/3.
        ViewGroup.LayoutParams wide = rotatedCropArea("wide.mp4", side * 3 / 4, side / 2);
        assertEquals(side * 2 / 3, wide.width);
        assertEquals(side, wide.height);
        ViewGroup.LayoutParams tall = rotatedCropArea("tall.mp4", side / 2, side * 3 / 4);
        assertEquals(side, tall.width);
        assertEquals(side * 2 / 3, tall.height);
    }

    private ViewGroup.LayoutParams rotatedCropArea(String name, int width, int height) {
        // The file is never created; only the metadata registered for this path on the shadow
        // retriever matters.
        String path = new File(tmp.getRoot(), name).getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        Intent intent = new Intent(app, ALLAVIO_VideoCutterActivity.class).putExtra("VideoPath", path);
        Activity cutter = Robolectric.buildActivity(ALLAVIO_VideoCutterActivity.class, intent).setup().get();
        return cutter.findViewById(R.id.cropperView).getLayoutParams();
    }

    @Test
    public void galleryCancelOrMissingFileStaysOnThePicker() throws Exception {
        Activity galCam = Robolectric.buildActivity(GalCamActivity.class).setup().get();
        galCam.findViewById(R.id.btngallery).performClick();
        Intent pick = shadowOf(galCam).getNextStartedActivityForResult().intent;
        shadowOf(app).clearNextStartedActivities();
        // Sends a cancel, then a result pointing at a file that does not exist. Neither may start
        // an activity or finish the picker, and the second must show the toast.
        shadowOf(galCam).receiveResult(pick, Activity.RESULT_CANCELED, null);
        shadowOf(galCam).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(tmp.getRoot(), "gone.mp4"))));
        assertEquals("File not exist", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(galCam.isFinishing());
    }

    /** A 320x240 clip with sound, made by Debian's ffmpeg. */
    private File video(int seconds) throws Exception {
        File file = new File(tmp.getRoot(), "clip.mp4");
        // testsrc and sine are ffmpeg's built-in generators, here at 15 fps. -shortest trims the
        // output to the shorter stream, and -y overwrites clip.mp4, so each call replaces the
        // previous clip.
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=320x240:rate=15:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=duration=" + seconds, "-c:v", "mpeg4", "-c:a", "aac", "-shortest",
                file.getPath()).inheritIO().start();
        // Fails the test if ffmpeg exits with a non-zero status.
        assertEquals(0, p.waitFor());
        return file;
    }

    private static String probe(File file) throws Exception {
        // Prints width, height and duration of the first video stream as one CSV line without the
        // section name; the caller splits it on commas.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                "-show_entries", "stream=width,height,duration", "-of", "csv=p=0", file.getPath()).start();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            return in.readLine();
        }
    }

    private Intent cutterIntent(File video) {
        return new Intent(app, ALLAVIO_VideoCutterActivity.class).putExtra("VideoPath", video.getPath())
                .putExtra("VideoName", video.getPath()).putExtra("type", "local");
    }

    /** Opens the cutter with what the device's media framework would report for the clip. */
    private Activity cutter(Intent intent, File video, int seconds) throws Exception {
        String path = video.getPath();
        // Registers 320 by 240 with rotation 0 to match the generated clip, and a length of
        // seconds × 1000 ms for the media player shadow.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        Activity cutter = Robolectric.buildActivity(ALLAVIO_VideoCutterActivity.class, intent).setup().get();
        VideoView videoView = cutter.findViewById(R.id.videoview);
        assertEquals(path, shadowOf(videoView).getVideoPath());
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        // The prepared callback is fired by hand with a player prepared on the same path, so the
        // cutter receives the duration registered above.
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        return cutter;
    }

    private Intent next(Class<?> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void drag(View view, float fromX, float toX, float y) {
        // All three events share one timestamp: DOWN at fromX, a single MOVE to toX, then UP
        // there, with y held constant.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, y, 0));
    }
}

