/*
 * Tests the two Firebase services. deliver() builds a RemoteMessage from a Bundle shaped like
 * Firebase's delivery and hands it to a set-up MyFirebaseMessagingService. The result is read back
 * from the shadow NotificationManager. The token test starts MyFirebaseInstanceIDService with the
 * instance-id event action, then compares its private fcmToken field with FirebaseInstanceId's
 * token.
 */
package allavio.videoringtone.incomingcall.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.List;

import allavio.videoringtone.incomingcall.StartActivity;

/** A push message posts a notification; a token refresh keeps the new token. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Delivers a message as Firebase hands it on: a notification payload (when title is given) plus data. */
    private List<Notification> deliver(String title, String body) {
        // The "message" entry is always present, so every delivered message has a data part even
        // when it has no notification payload.
        Bundle bundle = new Bundle();
        bundle.putString("from", "1234567890");
        bundle.putString("message", "data part");
        if (title != null) {
            // "gcm.n.e" set to "1" marks the bundle as carrying a notification payload, whose
            // title and body are read from the gcm.notification keys.
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.notification.title", title);
            bundle.putString("gcm.notification.body", body);
        }
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
        // The shadow keeps every notification posted in the current test, so the list grows across
        // calls; in the second test the empty result therefore covers both deliveries.
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        return notifications.getAllNotifications();
    }

    @Test
    public void pushMessagePostsNotificationThatOpensHome() throws Exception {
        List<Notification> posted = deliver("New themes", "Ten new video themes");

        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("New themes", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ten new video themes", notification.extras.getString(Notification.EXTRA_TEXT));
        // Sending the content intent must start StartActivity.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void messageWithoutTitleOrFromServerPostsNothing() {
        assertTrue(deliver(null, null).isEmpty());
        // A message titled "from_server" is also expected to post no notification.
        assertTrue(deliver("from_server", "silent refresh").isEmpty());
    }

    @Test
    public void tokenRefreshKeepsTheNewToken() throws Exception {
        // startCommand(0, 1) delivers the start intent with no flags and start id 1, after
        // create().
        MyFirebaseInstanceIDService service = Robolectric.buildService(MyFirebaseInstanceIDService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1).get();

        // The token is kept in a private field, so it is read by reflection.
        Field kept = MyFirebaseInstanceIDService.class.getDeclaredField("fcmToken");
        kept.setAccessible(true);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), kept.get(service));
    }
}
