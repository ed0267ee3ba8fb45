/*
 * Runs SplashActivity against a local HTTP stub that serves the ad ids. It checks that the ids are
 * saved to the bdcPref preferences and to the static fields on SplashActivity before StartActivity
 * is started. The cases are a served id file, a file with unknown names, blank values and repeated
 * names, no network, and a server answering 500. waitForHome alternates real sleeps, so the HTTP
 * thread can answer, with main-looper idling that runs the splash's timers.
 */
package allavio.videoringtone.incomingcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import stubserver.StubServer;

/** The launcher's splash refreshes the ad ids from R.string.urllink (127.0.0.1:8089) and opens home. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    /**
     * Kept in a field so tearDown can stop it and free the port for the next test. It stays null
     * in tests that start no StubServer.
     */
    private StubServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Resets static ids on SplashActivity, which would otherwise keep values an earlier test
        // loaded from the server.
        SplashActivity.appopen_splash = "11";
        SplashActivity.pubid = "11";
        SplashActivity.nativeid_start = "11";
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void launchStoresServerIdsAndOpensHome() throws Exception {
        // Serves the fixture files under stubs/server/data on the port the app's urllink resource
        // points at.
        server = StubServer.start(new File("stubs/server/data"), 8089);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        assertNotNull(((ImageView) splash.findViewById(R.id.i2)).getDrawable());
        assertNotNull(((ImageView) splash.findViewById(R.id.gif)).getDrawable());

        // appopen_splash from the server is an ad id, so the splash waits out its 15 s ad timer.
        assertNotNull("StartActivity opens", waitForHome(30));
        assertTrue(splash.isFinishing());
        // Exactly one request is allowed, so the splash fetches the ids once per launch.
        assertEquals(Arrays.asList("GET /adids"), server.requests);
        SharedPreferences pref = app.getSharedPreferences("bdcPref", Context.MODE_PRIVATE);
        assertEquals("pub-test", pref.getString("pubid", null));
        assertEquals("ca-app-pub-test/interstitial-home", pref.getString("home_intertial", null));
        // nativeid_start is checked on the static field rather than in preferences.
        assertEquals("ca-app-pub-test/native-start", SplashActivity.nativeid_start);
    }

    @Test
    public void parsingIgnoresUnknownNamesAndEmptyValuesLaterWinsAndKeepsCachedValues() throws Exception {
        File data = tmp.newFolder();
        // Lines are name=value. pubid appears as pub-first and then pub-second, and the second is
        // kept. home_intertial is home-1 and then blank, and home-1 survives the blank. unknown_id
        // must not be stored at all.
        Files.write(new File(data, "adids.txt").toPath(), Arrays.asList(
                "pubid=pub-first", "unknown_id=x", "home_intertial=home-1", "home_intertial=", "pubid=pub-second"), StandardCharsets.UTF_8);
        server = StubServer.start(data, 8089);
        SharedPreferences pref = app.getSharedPreferences("bdcPref", Context.MODE_PRIVATE);
        // Neither of these names appears in the served file, so both cached values must still be
        // there after the fetch.
        pref.edit().putString("nativeid_start", "native-cached").putString("appopen_splash", "11").commit();

        Robolectric.buildActivity(SplashActivity.class).setup();

        // appopen_splash stays the cached "11", so home opens without the ad timer.
        assertNotNull(waitForHome(5));
        assertEquals("pub-second", pref.getString("pubid", null));
        assertEquals("home-1", pref.getString("home_intertial", null));
        assertEquals("native-cached", pref.getString("nativeid_start", null));
        assertEquals("11", pref.getString("appopen_splash", null));
        assertFalse(pref.contains("unknown_id"));
    }

    @Test
    public void offlineStartUsesCachedIdsAndGoesStraightOn() {
        app.getSharedPreferences("bdcPref", Context.MODE_PRIVATE).edit().putString("pubid", "pub-cached").commit();
        // A null active network stands for no connection. The splash must then take pubid from the
        // cache without any request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        Robolectric.buildActivity(SplashActivity.class).setup();

        // Nothing is idled or awaited here, so StartActivity must already have been started during
        // setup.
        assertEquals(StartActivity.class.getName(), nextAppActivity().getComponent().getClassName());
        assertEquals("pub-cached", SplashActivity.pubid);
    }

    @Test
    public void serverErrorStillOpensHome() throws Exception {
        // A plain JDK HttpServer replaces the stub so the endpoint can answer 500 with no body; -1
        // as the length means no response body.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        failing.createContext("/adids", ex -> {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        failing.start();
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            assertNotNull(waitForHome(5));
            // pubid was never cached in this test, so its absence shows nothing was written on the
            // error response.
            assertFalse(app.getSharedPreferences("bdcPref", Context.MODE_PRIVATE).contains("pubid"));
        } finally {
            failing.stop(0);
        }
    }

    /** The next activity the app started inside itself (the write-settings screen is skipped). */
    private Intent nextAppActivity() {
        Intent next;
        // Drops started intents whose component is null. It returns the first explicit intent, or
        // null once the queue is empty.
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    /** Lets the OkHttp thread answer and the splash's timer run until StartActivity is started. */
    private Intent waitForHome(int seconds) throws InterruptedException {
        // Each round sleeps 20 ms of real time and advances the main looper by 500 ms of virtual
        // time. So seconds × 10 rounds cover seconds × 5 s of virtual time: 30 gives 150 s, well
        // past the 15 s ad timer, and 5 gives 25 s.
        for (int i = 0; i < seconds * 10; i++) {
            Intent next = nextAppActivity();
            if (next != null) {
                // Any other explicit start fails the test at once instead of being skipped.
                assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
                return next;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        return null;
    }
}
