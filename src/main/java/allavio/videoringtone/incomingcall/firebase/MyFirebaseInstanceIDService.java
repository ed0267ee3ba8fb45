/*
 * Receives refreshed Firebase instance ID tokens and keeps the latest in this service instance's
 * fcmToken field; the log records only that a token arrived, not its value.
 */
package allavio.videoringtone.incomingcall.firebase;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseIIDService";
    private String fcmToken;

    @Override
    public void onTokenRefresh() {
        //Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        Log.d(TAG, "Refreshed token received");
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String refreshedToken) {

        Log.d("token", "token stored");

        fcmToken = refreshedToken;
    }

}
