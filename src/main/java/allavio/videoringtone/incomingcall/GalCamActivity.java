package allavio.videoringtone.incomingcall;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import allavio.videoringtone.incomingcall.VideoCutter.ALLAVIO_VideoCutterActivity;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_FileUtils;
import allavio.videoringtone.incomingcall.vUtils.MyUtils;

/**
 * Lets the user take a video from the gallery or record one with the camera, then hands it to the
 * cutter with the same extras as StartActivity's REQ_GAL/REQ_CAMERA branch and closes. A cancelled
 * pick stays here so another can be made.
 */
public class GalCamActivity extends AppCompatActivity {
    private static final int REQ_CAMERA = 12;
    private static final int REQ_GAL = 13;
    private Context mContext;
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gal_cam);
        mContext = this;
        findViewById(R.id.btngallery).setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < MyUtils.Const) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // Without a gallery app the document picker offers the videos instead.
            if (!open(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), REQ_GAL)) {
                open(new Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), REQ_GAL);
            }
        });
        findViewById(R.id.btncamera).setOnClickListener(view -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < MyUtils.Const) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // Throws SecurityException while the CAMERA permission asked for on home is denied.
            if (!open(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), REQ_CAMERA)) {
                Toast.makeText(mContext, "Camera not available", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private boolean open(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((REQ_CAMERA == requestCode || REQ_GAL == requestCode) && resultCode == RESULT_OK && data != null) {
            final Uri u = data.getData();
            final String path = u == null ? null : ALLAVIO_FileUtils.getPath(mContext, u);
            if (path == null || !new File(path).exists()) {
                Toast.makeText(mContext, "File not exist", Toast.LENGTH_SHORT).show();
                return;
            }
            // VideoPath and VideoName both receive the full path, as on home.
            Intent intent = new Intent(this, ALLAVIO_VideoCutterActivity.class);
            intent.putExtra("VideoPath", path);
            intent.putExtra("VideoName", path);
            intent.putExtra("type", "local");
            startActivity(intent);
            finish();
        }
    }
}
