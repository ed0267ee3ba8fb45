package allavio.videoringtone.incomingcall;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by back on home: yes closes every screen of the app, no returns to home.
 */
public class Exit extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exit);
        findViewById(R.id.btnyes).setOnClickListener(view -> finishAffinity());
        findViewById(R.id.btnno).setOnClickListener(view -> finish());
    }
}
