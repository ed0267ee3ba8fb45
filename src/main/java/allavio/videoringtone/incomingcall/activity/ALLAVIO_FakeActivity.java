package allavio.videoringtone.incomingcall.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by ALLAVIO_FakeColorService when the task is removed, only to bring the app's process
 * forward again. It shows nothing and closes at once.
 */
public class ALLAVIO_FakeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
