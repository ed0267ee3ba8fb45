/*
 * Tests ALLAVIO_ColorPhoneScreenService, which is started with the ringing number as the
 * "incomingNumber" extra. It draws a window found through the shadow WindowManager as the view
 * that holds vv_bg. The tests check the theme video, the caller's name and photo from a registered
 * contacts provider, and the accept image. They also check the flash blink timing driven on the
 * main looper, and that answering, rejecting or a restart without an intent stop the service and
 * remove the window. setUp resets ALLAVIO_FlashUtils' statics so no torch state carries over
 * between tests.
 */
package allavio.videoringtone.incomingcall.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import allavio.videoringtone.incomingcall.R;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_Constants;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_FlashUtils;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_SPUtils;

/** The color-screen overlay service, started with the ringing number. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorPhoneScreenServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ALLAVIO_SPUtils sp;

    /** The device's contacts: one contact, "Ann Caller", with a photo, found for any number. */
    public static class Contacts extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; the first test fills it before
         * registering the provider.
         */
        static byte[] photo;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String column = projection[i];
                row[i] = column.equals(ContactsContract.Contacts.Photo.PHOTO) ? photo
                        : column.equals(ContactsContract.PhoneLookup._ID) ? "7" : "Ann Caller";
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
        // The flash statics live across tests, so each test starts with the torch off and no
        // camera held.
        ALLAVIO_FlashUtils.isFlashOn = false;
        ALLAVIO_FlashUtils.camera = null;
        sp = new ALLAVIO_SPUtils(app);
        sp.save("CALLER_BUTTONS", 1);
    }

    /**
     * Creates the service and delivers one start with flags 0 and start id 1.
     */
    private ServiceController<ALLAVIO_ColorPhoneScreenService> start(String number) {
        return Robolectric.buildService(ALLAVIO_ColorPhoneScreenService.class,
                new Intent(app, ALLAVIO_ColorPhoneScreenService.class).putExtra("incomingNumber", number)).create().startCommand(0, 1);
    }

    private View overlay(Context service) {
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.findViewById(R.id.vv_bg) != null) return view;
        }
        return null;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Bitmap asset(String name) throws Exception {
        return BitmapFactory.decodeStream(app.getAssets().open(name));
    }

    /**
     * Compares pixels with sameAs, so it only matches a BitmapDrawable whose bitmap has the same
     * content as the asset.
     */
    private static boolean shows(ImageView view, Bitmap bitmap) {
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(bitmap);
    }

    @Test
    public void overlayShowsCallerThemeAndButtonsAndAnswerStopsIt() throws Exception {
        // The contact photo is the bytes of thumb/00.png, so the profile image can later be
        // compared with that same asset.
        try (InputStream in = app.getAssets().open("call_button/thumb/00.png")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            Contacts.photo = out.toByteArray();
        }
        // Registering under ContactsContract.AUTHORITY sends the service's contact lookups to the
        // Contacts provider above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ServiceController<ALLAVIO_ColorPhoneScreenService> controller = start("5551234");

        View overlay = overlay(controller.get());
        assertTrue("overlay added", overlay != null);
        ShadowVideoView video = Shadow.extract(overlay.findViewById(R.id.vv_bg));
        assertEquals(ALLAVIO_Constants.DEFAULT_VIDEO(app), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals("5551234", ((TextView) overlay.findViewById(R.id.tv_number)).getText().toString());
        TextView name = overlay.findViewById(R.id.tv_name);
        // The name arrives later than the start, so the test polls until "Ann Caller" shows.
        waitFor(() -> name.getText().toString().equals("Ann Caller"));
        assertTrue(shows(overlay.findViewById(R.id.iv_profile), asset("call_button/thumb/00.png")));
        ImageView accept = overlay.findViewById(R.id.iv_accept);
        Bitmap chosen = asset("call_button/01/accept.png");
        waitFor(() -> shows(accept, chosen));

        // Accepting must stop the service, and destroying it must take the window down.
        accept.performClick();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertNull(overlay(controller.get()));
    }

    @Test
    public void flashBlinksForAnUnknownCallerUntilRejected() throws Exception {
        // The flash feature and the preference are both turned on, and a number the provider does
        // not know shows as "Unknown Number".
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        sp.save("IS_FLASH_CALL", true);
        ServiceController<ALLAVIO_ColorPhoneScreenService> controller = start("5550000");
        View overlay = overlay(controller.get());
        TextView name = overlay.findViewById(R.id.tv_name);
        waitFor(() -> name.getText().toString().equals("Unknown Number"));

        // The torch is on by 3500 ms, off 150 ms later and on again 300 ms after that, which is
        // the blink pattern the test pins down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(ALLAVIO_FlashUtils.isFlashOn());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, ALLAVIO_FlashUtils.camera.getParameters().getFlashMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertFalse(ALLAVIO_FlashUtils.isFlashOn());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(ALLAVIO_FlashUtils.isFlashOn());

        // Rejecting stops the service, turns the torch off and releases the camera; two more
        // seconds without it coming back on show that no blink step is left queued.
        overlay.findViewById(R.id.iv_reject).performClick();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(ALLAVIO_FlashUtils.isFlashOn());
        assertNull(ALLAVIO_FlashUtils.camera);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse("blinking stopped", ALLAVIO_FlashUtils.isFlashOn());
    }

    /** The camera while another app holds it: opening it fails until that app lets go. */
    @Implements(Camera.class)
    public static class HeldCamera extends ShadowCamera {
        static boolean held;

        @Implementation
        protected static Camera open() {
            if (held) throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open();
        }
    }

    @Test
    @Config(shadows = HeldCamera.class)
    public void flashBlinksOnceAnotherAppLetsGoOfTheCamera() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        sp.save("IS_FLASH_CALL", true);
        // While the camera is held the torch stays off, and within 150 ms of release it comes on,
        // so the service keeps retrying the open.
        HeldCamera.held = true;
        start("5550000");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertFalse(ALLAVIO_FlashUtils.isFlashOn());

        HeldCamera.held = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(ALLAVIO_FlashUtils.isFlashOn());
    }

    @Test
    public void aThemeVideoThatCannotPlayKeepsOneBlinkChain() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        sp.save("IS_FLASH_CALL", true);
        // A theme path whose file is gone; the service must still blink the flash after the video
        // reports an error.
        sp.save("SELECTED_THEME_PATH", "/sdcard/Pictures/deleted.mp4");
        ServiceController<ALLAVIO_ColorPhoneScreenService> controller = start("5550000");
        ShadowVideoView video = Shadow.extract(overlay(controller.get()).findViewById(R.id.vv_bg));
        // What VideoView reports when the file is gone.
        video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);

        // The timing must match the plain case, on at 3500 ms and off 150 ms later, with one blink
        // sequence running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(ALLAVIO_FlashUtils.isFlashOn());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertFalse(ALLAVIO_FlashUtils.isFlashOn());
    }

    @Test
    public void aStickyRestartWithoutIntentTakesTheOverlayDown() {
        ServiceController<ALLAVIO_ColorPhoneScreenService> controller =
                Robolectric.buildService(ALLAVIO_ColorPhoneScreenService.class).create();
        // A null intent is what a sticky restart delivers; with no number to show, the service
        // must stop itself, and the window must be gone once it is destroyed.
        controller.get().onStartCommand(null, 0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertNull(overlay(controller.get()));
    }
}
