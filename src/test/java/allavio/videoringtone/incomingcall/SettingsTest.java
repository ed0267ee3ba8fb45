/*
 * Exercises the main settings screen: switches and volume controls write to ALLAVIO_SPUtils, and
 * each row launches its own screen or an outside intent. Each check taps a view, then reads either
 * the stored value or the next activity the application shadow recorded, so a row that starts
 * nothing yields null. A fresh screen is built for every test after the clock has moved five
 * seconds, which keeps each test's first tap clear of the tap debounce.
 */
package allavio.videoringtone.incomingcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import allavio.videoringtone.incomingcall.activity.ALLAVIO_MainSettingsActivity;
import allavio.videoringtone.incomingcall.activity.ALLAVIO_PrivacyPolicyActivity;
import allavio.videoringtone.incomingcall.activity.BlockList;
import allavio.videoringtone.incomingcall.activity.ButtonsActivity;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_SPUtils;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Shared preferences written by the screen are read back through this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity screen;

    @Before
    public void open() {
        // A device has been up for a while; debounced taps are measured against 0.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        screen = Robolectric.buildActivity(ALLAVIO_MainSettingsActivity.class).setup().get();
    }

    @Test
    public void togglesAndVolumeAreStoredAndRowsOpenTheirScreens() {
        ALLAVIO_SPUtils sp = new ALLAVIO_SPUtils(app);
        tap(R.id.iv_flash_call);
        tap(R.id.btndialog);
        // One tap on each switch leaves both flags false; a second tap on the dialog switch sets
        // it true, so each tap flips the stored value.
        assertFalse(sp.readBoolean("IS_FLASH_CALL"));
        assertFalse(sp.readBoolean("IS_DIALOG"));
        tap(R.id.btndialog);
        assertTrue(sp.readBoolean("IS_DIALOG"));

        // 70% of the music stream's 15 steps until something is stored.
        assertEquals("10", volumeLabel());
        // 15 × 0.7 = 10.5, which the label shows as 10.
        tap(R.id.btnvol);
        volumeButton(2).performClick();
        // Child 2 of layvolseek raises the stored volume by one (10 to 11); child 0 lowers it by
        // one each time (11 to 10 to 9).
        assertEquals(11, sp.read("VOLUME", 0));
        volumeButton(0).performClick();
        volumeButton(0).performClick();
        assertEquals(9, sp.read("VOLUME", 0));
        ((SeekBar) screen.findViewById(R.id.seekvol)).setProgress(4);
        // Moving the seek bar stores its progress and updates the label, so bar and buttons work
        // on one stored value.
        assertEquals(4, sp.read("VOLUME", 0));
        assertEquals("4", volumeLabel());

        // Each row starts one intent: two screens of this app, a store search, a share chooser,
        // this package's store listing and the privacy policy.
        assertEquals(BlockList.class.getName(), next(R.id.linearblock).getComponent().getClassName());
        assertEquals(ButtonsActivity.class.getName(), next(R.id.linear_call_buttons).getComponent().getClassName());
        assertEquals("market://search?q=pub:allavio", next(R.id.linear_more_app).getDataString());
        assertEquals(Intent.ACTION_CHOOSER, next(R.id.iconshare).getAction());
        assertEquals("market://details?id=" + app.getPackageName(), next(R.id.iconrate).getDataString());
        assertEquals(ALLAVIO_PrivacyPolicyActivity.class.getName(), next(R.id.iconpp).getComponent().getClassName());
        for (int icon : new int[]{R.id.iconflash, R.id.icondialog, R.id.iconbutton, R.id.iconvol, R.id.iconblock, R.id.iconmoreapp, R.id.ivnext}) {
            // The entry name is the failure message, so a missing drawable names its icon.
            assertNotNull(screen.getResources().getResourceEntryName(icon), ((ImageView) screen.findViewById(icon)).getDrawable());
        }
    }

    @Test
    public void volumeStaysBetweenZeroAndTheStreamMaximum() {
        SeekBar bar = screen.findViewById(R.id.seekvol);
        // At the maximum of 15 the up button leaves the value at 15; at 0 the down button stores
        // 0, read with a fallback of -1 so an absent value would fail.
        bar.setProgress(15);
        volumeButton(2).performClick();
        assertEquals("15", volumeLabel());
        bar.setProgress(0);
        volumeButton(0).performClick();
        assertEquals(0, new ALLAVIO_SPUtils(app).read("VOLUME", -1));
    }

    @Test
    public void privacyPolicyNeedsANetwork() {
        // A null active network makes the privacy row start nothing and show a toast instead.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(next(R.id.iconpp));
        assertEquals("Please Connect To Internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blockRowIgnoresASecondTapWithinASecond() {
        assertTrue(next(R.id.linearblock) != null);
        // Worked timing: the first tap opens the list; a tap 500 ms later is ignored; a tap 1100
        // ms after the first, only 600 ms after the ignored one, opens it again, so an ignored tap
        // does not restart the wait.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        assertNull(next(R.id.linearblock));
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        assertTrue(next(R.id.linearblock) != null);
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
    }

    private Intent next(int id) {
        tap(id);
        // getNextStartedActivity removes the intent it returns, so each call sees only what the
        // latest tap started, or null.
        return shadowOf(app).getNextStartedActivity();
    }

    private View volumeButton(int index) {
        // Index into layvolseek's children: the tests use 0 to lower and 2 to raise the volume.
        return ((ViewGroup) screen.findViewById(R.id.layvolseek)).getChildAt(index);
    }

    private String volumeLabel() {
        return ((TextView) screen.findViewById(R.id.setvol)).getText().toString();
    }
}
