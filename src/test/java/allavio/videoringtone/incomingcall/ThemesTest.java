/*
 * Drives the theme screens end to end against a local StubServer that serves the theme list and
 * video files from stubs/server/data. Tests open home or a theme screen, tap grid items and follow
 * the intents into the preview, where activating a theme stores it and sets the ringtone. Network
 * and file work runs on background threads while the main looper stays paused, so waitFor sleeps
 * and drains the looper until a condition holds, and idle moves the looper's clock past tap
 * debounces. The last tests check the list-merging, error, ad and download rules directly.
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
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaFormat;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import allavio.videoringtone.incomingcall.activity.ALLAVIO_ColorPhoneActivity;
import allavio.videoringtone.incomingcall.activity.ALLAVIO_ColorPhonePreviewActivity;
import allavio.videoringtone.incomingcall.activity.TabRingtoneActivityActivity;
import allavio.videoringtone.incomingcall.firebase.DownloadTaskListener;
import allavio.videoringtone.incomingcall.firebase.FirebaseUtils;
import allavio.videoringtone.incomingcall.firebase.LoadResponseTask;
import allavio.videoringtone.incomingcall.firebase.Video;
import allavio.videoringtone.incomingcall.firebase.VideoDownloader;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_Constants;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_SPUtils;
import allavio.videoringtone.incomingcall.vUtils.MyConstant;
import stubserver.StubServer;

/**
 * The theme grids (bundled themes first, then the stand-in server's list), what a
 * tap opens, activating a theme in the preview, and the rules under them.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemesTest {

    /**
     * Started before and stopped after each test; requests records what it received in order, and
     * tests check the first one's parameters.
     */
    private StubServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // The list URL uses whatever port() reports, so no fixed port is needed.
        server = StubServer.start(new File("stubs/server/data"), 0);
        FirebaseUtils.song_url = "http://127.0.0.1:" + server.port() + "/getvideostatus.php";
        // Resets MyConstant's static instance field by reflection so one test's instance is not
        // carried into the next.
        ReflectionHelpers.setStaticField(MyConstant.class, "instance", null);
        // The color test sets this static to true, and statics outlive a test, so it starts false
        // each time.
        ALLAVIO_Constants.isColorScreen = false;
        app = RuntimeEnvironment.getApplication();
        // Granted up front, so the screens run as if the user had already accepted these
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Home's video button; bundled then server themes; a bundled tap previews, an online one downloads. */
    @Test
    public void videoButtonListsThemesAndDownloadsOnlineOne() throws Exception {
        Activity tabs = openFromHome(R.id.btnvideo);
        assertNotNull(((ImageView) tabs.findViewById(R.id.ivnext)).getDrawable());
        RecyclerView grid = tabs.findViewById(R.id.rv_theme);
        // The adapter appears after the list request is answered on a background thread, hence the
        // polling.
        waitFor(() -> grid.getAdapter() != null);
        // The two bundled images come first, then the two clips the server lists.
        assertEquals(Arrays.asList("v0_video.png", "v1_video.png", "rose_red.mp4", "sky_blue.mp4"), names(grid));
        assertTrue(server.requests.get(0).contains("package=" + FirebaseUtils.category_video));
        // A stored theme whose name only begins another's marks neither row, and both stay tappable.
        new ALLAVIO_SPUtils(app).save("SELECTED_THEME", "rose");
        // Rebinding makes the rows re-read the stored theme; "rose" is only a prefix of
        // rose_red.mp4, and row 2 stays unmarked.
        grid.getAdapter().notifyDataSetChanged();
        idle(0);
        assertEquals(View.GONE, activated(grid, 2));
        assertEquals(View.VISIBLE, grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.roundedImageView).getVisibility());

        // A bundled theme opens the preview straight away, naming the asset with from=raw.
        Intent bundled = tap(grid, 0);
        assertEquals(ALLAVIO_ColorPhonePreviewActivity.class.getName(), bundled.getComponent().getClassName());
        assertEquals("raw", bundled.getStringExtra("from"));
        assertEquals("themes_video/v0_video.png", bundled.getStringExtra("path"));

        // Tapping an online theme starts a download and the preview intent arrives later, so
        // tapAndWait keeps polling for it.
        Intent online = tapAndWait(grid, 2);
        File downloaded = new File(MyConstant.getInstance().getVideoFoler(app, FirebaseUtils.category_video), "rose_red.mp4");
        assertEquals(ALLAVIO_ColorPhonePreviewActivity.class.getName(), online.getComponent().getClassName());
        assertEquals("path", online.getStringExtra("from"));
        assertEquals(downloaded.getAbsolutePath(), online.getStringExtra("path"));
        // Equal lengths show the whole file was written into the video folder.
        assertEquals(new File("stubs/server/data/" + FirebaseUtils.category_video + "/rose_red.mp4").length(), downloaded.length());
        // The progress dialog holding setprogress is closed once the download ends, and the row's
        // mark switches to download_done.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress.findViewById(R.id.setprogress));
        assertFalse(progress.isShowing());
        ImageView mark = grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.setdownload);
        assertEquals(R.drawable.download_done, shadowOf(mark.getDrawable()).getCreatedFromResId());
    }

    /** The color button lists the color themes and asks the server for the color-screen category. */
    @Test
    public void colorButtonListsColorThemes() throws Exception {
        Activity tabs = openFromHome(R.id.btncolor);
        RecyclerView grid = tabs.findViewById(R.id.rv_theme);
        waitFor(() -> grid.getAdapter() != null);
        // The color button turns the shared isColorScreen flag on, and the grid lists the color
        // images and the server's color category.
        assertTrue(ALLAVIO_Constants.isColorScreen);
        assertEquals(Arrays.asList("c0_color.png", "c1_color.png", "leaf_green.mp4", "sun_yellow.mp4"), names(grid));
        assertTrue(server.requests.get(0).contains("package=" + FirebaseUtils.category_color_screen));
    }

    /**
     * With no network the grid lists the bundled themes only; the preview's button activates one
     * (stored theme, audio in Music/temp.mp3, default ringtone, position back) and the grid marks it.
     * A single tap on a downloaded theme's video activates that one.
     */
    @Test
    public void previewActivatesThemeAndGridMarksIt() throws Exception {
        // With no active network the grid holds the bundled themes alone and is ready after a
        // single idle, with no polling.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity tabs = openFromHome(R.id.btnvideo);
        RecyclerView grid = tabs.findViewById(R.id.rv_theme);
        idle(0);
        assertEquals(Arrays.asList("v0_video.png", "v1_video.png"), names(grid));

        Intent open = tap(grid, 1);
        // Position 1 is v1_video.png; its preview plays the raw resource of the same base name, so
        // the audio track is registered for that URI.
        String clip = "android.resource://" + app.getPackageName() + "/raw/v1_video";
        addAudio(clip);
        ALLAVIO_ColorPhonePreviewActivity preview = Robolectric.buildActivity(ALLAVIO_ColorPhonePreviewActivity.class, open).setup().get();
        // Runs two seconds of queued work before the click, the same wait used before grid taps.
        idle(2000);
        preview.findViewById(R.id.iv_active).performClick();
        // Activation finishes on a worker and then sets RESULT_OK, so the test polls for that
        // code.
        waitFor(() -> shadowOf(preview).getResultCode() == Activity.RESULT_OK);

        ALLAVIO_SPUtils sp = new ALLAVIO_SPUtils(app);
        // Worked example: themes_video/v1_video.png is stored as v1_video, and the stored path is
        // the raw URI rather than the asset path.
        assertEquals("v1_video", sp.readString("SELECTED_THEME"));
        assertEquals(clip, sp.readString("SELECTED_THEME_PATH"));
        assertFalse(sp.readBoolean("IS_COLOR_SCREEN"));
        File temp = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "temp.mp3");
        // The extracted audio lands in Music/temp.mp3 and the default ringtone now points into
        // MediaStore's external audio table.
        assertTrue(temp.length() > 0);
        String ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString();
        assertTrue(ringtone, ringtone.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
        Intent back = shadowOf(preview).getResultIntent();
        // The result carries the grid position back so the caller can mark that row.
        assertEquals(1, back.getIntExtra("position", -1));

        // Handing that result to the tab screen marks row 1 and leaves row 0 unmarked.
        shadowOf(tabs).receiveResult(open, Activity.RESULT_OK, back);
        idle(0);
        assertEquals(View.GONE, activated(grid, 0));
        assertEquals(View.VISIBLE, activated(grid, 1));

        // The file is not created here; only an audio track is registered for its path.
        File file = new File(MyConstant.getInstance().getVideoFoler(app, FirebaseUtils.category_video), "sky_blue.mp4");
        addAudio(file.getAbsolutePath());
        Intent downloaded = new Intent(app, ALLAVIO_ColorPhonePreviewActivity.class)
                .putExtra("from", "path").putExtra("path", file.getAbsolutePath()).putExtra("position", 3);
        ALLAVIO_ColorPhonePreviewActivity tapped = Robolectric.buildActivity(ALLAVIO_ColorPhonePreviewActivity.class, downloaded).setup().get();
        View video = tapped.findViewById(R.id.vv_bg);
        // A down and an up at the same point make a single tap on the background video, which
        // activates the theme without the iv_active button.
        video.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        // Looper time moves on a second so delayed tap handling on the main thread can run before
        // polling.
        idle(1000);
        waitFor(() -> shadowOf(tapped).getResultCode() == Activity.RESULT_OK);
        // Downloaded themes are stored by file name with extension, unlike bundled ones, and
        // position 3 comes back unchanged.
        assertEquals("sky_blue.mp4", sp.readString("SELECTED_THEME"));
        assertEquals(file.getAbsolutePath(), sp.readString("SELECTED_THEME_PATH"));
        assertEquals(3, shadowOf(tapped).getResultIntent().getIntExtra("position", -1));
    }

    /** The themes grid opened by an intent lists bundled and server themes; the preview's result scrolls back. */
    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void themesGridOpensPreviewAndScrollsBack() throws Exception {
        // The small 320dp square screen set by @Config leaves some of the four rows off screen, so
        // scrolling back to a position can be seen.
        ALLAVIO_ColorPhoneActivity screen = Robolectric.buildActivity(ALLAVIO_ColorPhoneActivity.class,
                new Intent(app, ALLAVIO_ColorPhoneActivity.class)).setup().get();
        RecyclerView grid = screen.findViewById(R.id.rv_theme);
        waitFor(() -> grid.getAdapter() != null);
        // themeList holds plain strings: asset paths for bundled themes and full server URLs for
        // online ones, two of each here.
        List<String> themes = ReflectionHelpers.getField(grid.getAdapter(), "themeList");
        assertEquals("themes_video/v0_video.png", themes.get(0));
        assertEquals("themes_video/v1_video.png", themes.get(1));
        assertEquals("http://127.0.0.1:" + server.port() + "/videos/" + FirebaseUtils.category_video + "/rose_red.mp4", themes.get(2));
        assertEquals(4, themes.size());

        Intent open = tap(grid, 1);
        assertEquals(ALLAVIO_ColorPhonePreviewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("themes_video/v1_video.png", open.getStringExtra("path"));
        // Scrolling to the top first means reaching position 3 can come only from handling the
        // result.
        grid.scrollToPosition(0);
        idle(0);
        // The result carries position 3; the screen asks the server for the list again and then
        // scrolls so row 3 is the last fully visible one.
        shadowOf(screen).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("position", 3));
        waitFor(() -> server.requests.size() >= 2 && grid.getAdapter() != null
                && ((GridLayoutManager) grid.getLayoutManager()).findLastCompletelyVisibleItemPosition() == 3);
    }

    /** Rule: files already downloaded come first as local entries; the rest keep their server URLs. */
    @Test
    public void loadResponseListsDownloadedFilesFirstAsLocal() throws Exception {
        // An upper-case local copy still matches the server's sky_blue.mp4, so the name comparison
        // ignores case.
        File local = new File(MyConstant.getInstance().getVideoFoler(app, FirebaseUtils.category_video), "SKY_BLUE.mp4");
        assertTrue(local.createNewFile());
        List<Video> got = new ArrayList<>();
        // Results arrive only through the listener's finish; the string is simply passed to
        // execute.
        new LoadResponseTask(app, FirebaseUtils.category_video, listener(got)).execute("token");
        waitFor(() -> !got.isEmpty());

        // Worked example: the server lists rose_red and sky_blue; the result is local SKY_BLUE
        // first, with its file path and not online, then rose_red online, and sky_blue is not
        // listed twice.
        assertEquals(local.getAbsolutePath(), got.get(0).getPath());
        assertFalse(got.get(0).isOnline());
        assertEquals("rose_red.mp4", got.get(1).getTitle());
        assertTrue(got.get(1).isOnline());
        assertEquals(2, got.size());
    }

    /** Rule: a server error on the list toasts "Network Error", closes the loading dialog and both grids show the bundled themes. */
    @Test
    public void serverErrorOnListShowsNetworkError() throws Exception {
        // A path the server does not serve makes the list request fail.
        FirebaseUtils.song_url = "http://127.0.0.1:" + server.port() + "/missing.php";
        RecyclerView grid = openFromHome(R.id.btnvideo).findViewById(R.id.rv_theme);
        waitFor(() -> "Network Error".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("v0_video.png", "v1_video.png"), names(grid));

        // ColorPhoneActivity falls back the same way, keeping only the asset paths.
        RecyclerView themes = Robolectric.buildActivity(ALLAVIO_ColorPhoneActivity.class).setup().get().findViewById(R.id.rv_theme);
        waitFor(() -> themes.getAdapter() != null);
        assertEquals(Arrays.asList("themes_video/v0_video.png", "themes_video/v1_video.png"),
                ReflectionHelpers.getField(themes.getAdapter(), "themeList"));
    }

    /** Rule: back in the preview, with an ad to load, finishes only once the ad is done. */
    @Test
    public void previewBackWaitsForTheAd() {
        // The static ad settings are saved here and restored in finally, so other tests see the
        // values they started with.
        String id = SplashActivity.admob_fullscreen_colorphonepreview_id, flag = SplashActivity.ads_loading_flg;
        SplashActivity.admob_fullscreen_colorphonepreview_id = "ca-app-pub-test/preview";
        SplashActivity.ads_loading_flg = "1";
        try {
            ALLAVIO_ColorPhonePreviewActivity preview = Robolectric.buildActivity(ALLAVIO_ColorPhonePreviewActivity.class, theme()).setup().get();
            // Back does not finish at once: a dialog shows while the ad is handled, and the finish
            // comes on the next main-looper pass.
            preview.onBackPressed();
            assertFalse(preview.isFinishing());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            idle(0);
            assertTrue(preview.isFinishing());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            SplashActivity.admob_fullscreen_colorphonepreview_id = id;
            SplashActivity.ads_loading_flg = flag;
        }
    }

    /** Rule: an activation whose audio can't be extracted or stored keeps the ringtone and reports no success. */
    @Test
    public void failedActivationKeepsRingtoneAndReportsNoSuccess() throws Exception {
        File temp = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "temp.mp3");
        temp.getParentFile().mkdirs();
        Files.write(temp.toPath(), new byte[4096]);
        // With 4096 bytes already in temp.mp3 but no audio track registered for the clip,
        // activation still returns RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, activate());
        addAudio("android.resource://" + app.getPackageName() + "/raw/v1_video");
        // The media provider is replaced by one whose insert returns null, so the audio gets no
        // MediaStore entry.
        Robolectric.buildContentProvider(NoInsertProvider.class).create("media");
        assertEquals(Activity.RESULT_CANCELED, activate());
        // Neither failure sets a default ringtone or shows a toast.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(ShadowToast.getLatestToast());
    }

    /** A media store that makes no entry for an insert. */
    public static class NoInsertProvider extends ContentProvider {
        /**
         * Every method does nothing: queries and getType return null, insert returns no URI, and
         * delete and update report zero rows.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static Intent theme() {
        // The bundled v1 theme as the grid would open it: raw source, asset path, position 1.
        return new Intent(RuntimeEnvironment.getApplication(), ALLAVIO_ColorPhonePreviewActivity.class)
                .putExtra("from", "raw").putExtra("path", "themes_video/v1_video.png").putExtra("position", 1);
    }

    /** Activates the bundled v1_video in its preview and gives the result code once the worker is done. */
    private static int activate() throws InterruptedException {
        ALLAVIO_ColorPhonePreviewActivity preview = Robolectric.buildActivity(ALLAVIO_ColorPhonePreviewActivity.class, theme()).setup().get();
        idle(2000);
        preview.findViewById(R.id.iv_active).performClick();
        // A real-time sleep gives the worker thread time to finish; the idle then runs what it
        // posted to the main thread. If setResult is never called, the code stays RESULT_CANCELED,
        // the Activity default.
        Thread.sleep(1000);
        idle(0);
        return shadowOf(preview).getResultCode();
    }

    /** Rule: a file missing on the server ends the download with an error and leaves no file behind. */
    @Test
    public void downloadOfMissingFileReportsErrorAndKeepsNoFile() throws Exception {
        // A bare Activity is enough to host the downloader.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String url = "http://127.0.0.1:" + server.port() + "/videos/" + FirebaseUtils.category_video + "/gone.mp4";
        List<String> events = new ArrayList<>();
        new VideoDownloader(host, new Video("gone.mp4", url, "", true), FirebaseUtils.category_video, new DownloadTaskListener() {
            public void start(String path) { events.add("start"); }
            public void success(String path) { events.add("success"); }
            public void error(String msg) { events.add(msg); }
        }).execute();
        // Exactly two events are expected: start, then the error message; success never fires.
        waitFor(() -> events.size() == 2);
        assertEquals(Arrays.asList("start", "Internet error.."), events);
        // No gone.mp4 remains in the video folder.
        assertFalse(new File(MyConstant.getInstance().getVideoFoler(app, FirebaseUtils.category_video), "gone.mp4").exists());
    }

    private Activity openFromHome(int button) {
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Home gets two seconds of looper time before the click, and its intent must target
        // TabRingtoneActivityActivity.
        idle(2000);
        home.findViewById(button).performClick();
        idle(0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(TabRingtoneActivityActivity.class.getName(), next.getComponent().getClassName());
        // Building the tab screen from that intent keeps any extras home put on it.
        return Robolectric.buildActivity(TabRingtoneActivityActivity.class, next).setup().get();
    }

    /** Taps the grid item's image after the debounce and returns the screen it opens, if any. */
    private Intent tap(RecyclerView grid, int position) {
        // Two seconds clear the grid's tap debounce, and scrolling first makes sure a view holder
        // exists, since findViewHolderForAdapterPosition returns null for rows not laid out.
        idle(2000);
        grid.scrollToPosition(position);
        idle(0);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.roundedImageView).performClick();
        idle(0);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private Intent tapAndWait(RecyclerView grid, int position) throws InterruptedException {
        Intent[] next = {tap(grid, position)};
        // The one-element array lets the lambda keep the intent once found; an intent the first
        // tap already produced is used as is.
        waitFor(() -> next[0] != null || (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    private static List<String> names(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        // themeListvideo holds the adapter's Video items; getName reduces each path to a file name
        // such as v0_video.png.
        for (Video video : ReflectionHelpers.<List<Video>>getField(grid.getAdapter(), "themeListvideo")) {
            names.add(FirebaseUtils.getName(video.getPath()));
        }
        return names;
    }

    private static int activated(RecyclerView grid, int position) {
        // VISIBLE on iv_activated marks the row as the active theme.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_activated).getVisibility();
    }

    /** The clip's audio track as the device's media framework would report it. */
    private static void addAudio(String path) {
        // A stereo 44.1 kHz AAC track with 4096 bytes of sample data, registered for the exact
        // path string the preview will open.
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), audio, new byte[4096]);
    }

    private static LoadResponseTask.ResponseLisetener listener(List<Video> got) {
        // Only finish records anything, so an error leaves the list empty and waitFor times out.
        return new LoadResponseTask.ResponseLisetener() {
            public void start() { }
            public void finish(ArrayList<Video> videos) { got.addAll(videos); }
            public void error(String msg) { }
        };
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of a 50 ms sleep and a looper drain, about ten seconds, before the
        // final check fails with "timed out".
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void idle(long millis) {
        // idleFor moves the paused looper's clock and runs what falls due; the following idle runs
        // anything those tasks posted for the current time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
