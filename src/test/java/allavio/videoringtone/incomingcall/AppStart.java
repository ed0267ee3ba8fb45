/*
 * Drives the app screen by screen. Each started intent inside the package is built into a real
 * activity, run for half a second of looper time and drawn into a PNG, and then waitForNext polls
 * for the next activity the app starts. Intents for other packages are only logged before waiting
 * again, and the loop stops after ten screens or when nothing starts within the wait.
 */
package allavio.videoringtone.incomingcall;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import allavio.videoringtone.incomingcall.firebase.FirebaseUtils;

/**
 * The start command (README): opens the manifest's launcher activity under Robolectric and follows the
 * app's own flow, printing each screen that comes to the front and saving its screenshot under
 * target/screens/. It expects the stand-in server of stubs/server on 127.0.0.1:8089. Not part of the
 * test suite: run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        // A song_url system property overrides the default address, so the video list request can
        // go to another server.
        FirebaseUtils.song_url = System.getProperty("song_url", "http://127.0.0.1:8089/getvideostatus.php");
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity front = null;
        // The ten-screen cap stops a flow that loops between activities from running forever.
        for (int screen = 1; intent != null && screen <= 10; screen++) {
            if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
                System.out.println("screen " + screen + ": outside the app, " + intent);
                intent = waitForNext(20);
                continue;
            }
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            front = Robolectric.buildActivity(type, intent).setup().get();
            // Half a second of looper time lets posted work and short timers run before the
            // screenshot is taken.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            File png = screenshot(front, screen);
            System.out.println("screen " + screen + ": " + type.getSimpleName() + " -> " + png);
            intent = waitForNext(30);
        }
        // front holds the last screen built inside the app, so a flow that ends elsewhere, or
        // builds no screen and leaves front null, fails here.
        assertTrue("the flow ends on the home screen", front instanceof StartActivity);
    }

    /** Lets network threads answer and timers run (in looper time) until the app starts another screen. */
    private static Intent waitForNext(int seconds) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Each round sleeps 50 ms of real time so network threads can answer, then advances the
        // looper by 500 ms; for example 20 gives 200 rounds, 10 s of sleep and 100 s of looper
        // time.
        for (int i = 0; i < seconds * 10; i++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // Returning null ends the loop in start.
        return null;
    }

    private static File screenshot(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1x1, because createBitmap rejects a zero width or
        // height from a view that has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The two-digit screen number comes first so the files sort in flow order, for example
        // 03_StartActivity.png.
        File png = new File(dir, String.format("%02d_%s.png", screen, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
