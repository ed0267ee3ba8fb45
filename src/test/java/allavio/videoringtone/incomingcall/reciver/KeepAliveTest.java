/*
 * Sends BOOT_COMPLETED to the app's own receiver and checks what happens next. When
 * ALLAVIO_FakeColorService is not listed among running services, a start for it must be requested.
 * When it is listed, nothing may start. The first test then runs the service and removes its task.
 * It expects a scheduled alarm that targets the service, a start of ALLAVIO_FakeActivity, and
 * repeated broadcasts to ALLAVIO_FakeCallReceiver.
 */
package allavio.videoringtone.incomingcall.reciver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.List;

import allavio.videoringtone.incomingcall.activity.ALLAVIO_FakeActivity;
import allavio.videoringtone.incomingcall.service.ALLAVIO_FakeColorService;

/** The boot broadcast starts the keep-alive service, which reschedules itself when its task is removed. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends BOOT_COMPLETED as the system does; the manifest's receiver takes it. */
    private void boot() {
        // setPackage limits delivery to this app's receivers, and idling the main looper lets the
        // receiver run before the test reads the results.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsServiceAndTaskRemovalSchedulesRestart() throws Exception {
        boot();
        // The started service's intent is reused below, so the service runs with exactly what the
        // receiver sent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ALLAVIO_FakeColorService.class.getName(), started.getComponent().getClassName());

        ALLAVIO_FakeColorService service = Robolectric.buildService(ALLAVIO_FakeColorService.class, started)
                .create().startCommand(0, 1).get();
        // Removing the task must schedule an alarm whose PendingIntent points back at the same
        // service.
        service.onTaskRemoved(new Intent());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(ALLAVIO_FakeColorService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(ALLAVIO_FakeActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The newest broadcast must target ALLAVIO_FakeCallReceiver.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(ALLAVIO_FakeCallReceiver.class.getName(), last.getComponent().getClassName());
        // Intent does not override equals, so frequency counts sends of this same Intent object,
        // which must be exactly 100.
        assertEquals(100, Collections.frequency(broadcasts, last));
    }

    @Test
    public void bootLeavesRunningServiceAlone() throws Exception {
        // Lists the service as already running, so the boot receiver must request no start at all.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ALLAVIO_FakeColorService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        boot();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
