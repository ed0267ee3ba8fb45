/*
 * Handles incoming Firebase messages by logging them. When a message carries a notification title
 * other than FROM_SERVER, it posts a high-priority system notification that opens StartActivity
 * when tapped. Helpers pick a random integer in a range and download an image as a Bitmap.
 */
package allavio.videoringtone.incomingcall.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import allavio.videoringtone.incomingcall.R;
import allavio.videoringtone.incomingcall.StartActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FirebaseMessageService";
    private String title;
    Bitmap bitmap;
    String channel_id;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        //Checking payload
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Data-only messages have no notification part, so the title is null and nothing is shown.
        this.title = remoteMessage.getNotification() != null ? remoteMessage.getNotification().getTitle() : null;

        // A title equal to FROM_SERVER, in any letter case, marks a message that is logged but
        // never shown.
        if (this.title != null && !this.title.equalsIgnoreCase("FROM_SERVER")) {

            // getNotification is non-null here, since the title was read from it.
            showNotification(MyFirebaseMessagingService.this,this.title, remoteMessage.getNotification().getBody());
        }

        String message = remoteMessage.getData().get("message");
        String imageUri = remoteMessage.getData().get("image");
        String click_action = remoteMessage.getData().get("AnotherActivity");
    }
    private void sendNotification(String title, Bitmap bitmap, String body) {

    }

    public void showNotification(Context context, String title, String body) {
        try {
            Intent notificationIntent = new Intent(context, StartActivity.class);
            // The request code and flags are both 0, so every notification shares one
            // PendingIntent for StartActivity.
            PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


            Notification.Builder builder = null;

            // Android O and later require a channel; earlier versions take the priority from the
            // builder instead.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "baby_profile_2";
                String channelName = "Baby Profile2";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                builder = new Notification.Builder(context, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setChannelId(channelId)
                        .setContentIntent(intent)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setContentText(body);
                if (notificationManager != null) {
                    // Creating a channel whose id already exists only updates it, so calling this
                    // for every message adds no duplicates.
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            } else {
                builder = new Notification.Builder(context)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setContentIntent(intent)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setContentText(body);
            }

            if (notificationManager != null) {
                Notification notification = builder.build();

                notification.flags |= Notification.FLAG_AUTO_CANCEL;


                // The time in milliseconds, cut to an int, gives each notification its own id, so
                // new ones stack instead of replacing earlier ones.
                int id = (int) System.currentTimeMillis();
                notificationManager.notify(id, builder.build());
            }

        } catch (Exception e) {
            // Any failure is logged and swallowed, so a bad message does not crash the service.
            Log.d("HHH", e.toString());
        }
    }

    /**
     * Returns a value from minimum up to but not including maximum: for (10, 5), Math.random()*5
     * truncates to 0..4, and adding 5 gives 5..9; equal bounds always give minimum.
     */
    public int getRandomInteger(int maximum, int minimum) {
        return ((int) (Math.random() * (maximum - minimum))) + minimum;
    }

    /**
     * Blocking download, so it must run off the main thread; any exception or undecodable image
     * yields null.
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
