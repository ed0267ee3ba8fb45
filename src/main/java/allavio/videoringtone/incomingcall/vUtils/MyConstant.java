package allavio.videoringtone.incomingcall.vUtils;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;

import allavio.videoringtone.incomingcall.firebase.FirebaseUtils;

public class MyConstant {

    private static MyConstant instance;
    private long lastClickTime = 0;

    public static MyConstant getInstance() {
        if (instance == null) {
            instance = new MyConstant();
        }
        return instance;
    }

    /**
     * False for a tap that comes within MyUtils.Const ms of the last accepted one; an accepted
     * tap restarts the window. Shared by every caller.
     */
    public boolean clicked() {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < MyUtils.Const) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    /**
     * The folder the videos of a category are downloaded to, made if missing:
     * VIDEO_DIRECTORY_NAME/category in the app's external files (internal files when there is no
     * external storage).
     */
    public File getVideoFoler(Context context, String category) {
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        File folder = new File(new File(root, FirebaseUtils.VIDEO_DIRECTORY_NAME), category);
        folder.mkdirs();
        return folder;
    }
}
