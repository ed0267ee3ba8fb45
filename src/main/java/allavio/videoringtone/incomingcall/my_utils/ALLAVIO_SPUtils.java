/*
 * Gives typed access to one private SharedPreferences file named "pref". The public save and read
 * overloads for boolean, String, int, long, float and Bitmap all delegate to an inner helper. That
 * helper opens the file on every call and commits every write synchronously. The helper lives in a
 * static field that each constructor call replaces, so every instance uses the Context most
 * recently passed in. Key names are instance fields, so callers reach them through an instance, as
 * in sp.IS_CALLER.
 */
package allavio.videoringtone.incomingcall.my_utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ALLAVIO_SPUtils {

    /**
     * The key constants are final but not static, so an instance is needed just to name a key.
     */
    public final String SELECTED_THEME = "SELECTED_THEME";
    public final String SELECTED_THEME_PATH = "SELECTED_THEME_PATH";
    public final String IS_FIRST = "IS_FIRST";
    public final String IS_CALLER = "IS_CALLER";
    public final String IS_FLASH_CALL = "IS_FLASH_CALL";
    public final String IS_DIALOG = "IS_DIALOG";
    public final String IS_FLASH_NOTIFICATION = "IS_FLASH_NOTIFICATION";
    public final String IS_COLOR_SCREEN = "IS_COLOR_SCREEN";


    public final String CALLER_BUTTONS = "CALLER_BUTTONS";

    public final String VOLUME = "VOLUME";

    /**
     * Defaults for the one-argument readers: readLong and readInt give 0, readFloat gives 1,
     * readBoolean gives true and readString gives null when the key was never saved.
     */
    private final long DEFAULT_LONG = 0;
    private final int DEFAULT_INTEGER = 0;
    private final float DEFAULT_FLOAT = 1;
    /**
     * Because this is true, readBoolean on a flag that was never saved returns true; read(key,
     * false) should be used where an unset flag must mean off, as the IS_CALL_ACTIVE reads do.
     */
    private final boolean DEFAULT_BOOLEAN = true;
    private final String DEFAULT_STRING = null;

    /**
     * Static field: constructing any instance overwrites it for all existing instances too.
     */
    public static SharedPreferences sp;

    public ALLAVIO_SPUtils(Context context) {
        sp = new SharedPreferences(context);
    }

    //for Save
    public void save(String key, boolean value) {
        sp.save(key, value);
    }

    //for read
    public boolean readBoolean(String key) {
        return sp.read(key, DEFAULT_BOOLEAN);
    }

    /**
     * The two-argument read overloads are chosen by the static type of the default, so read(k, 0)
     * reads an int and read(k, 0L) reads a long.
     */
    public boolean read(String key, boolean defaultValue) {
        return sp.read(key, defaultValue);
    }

    //for Save
    public void save(String key, String value) {
        sp.save(key, value);
    }

    //for read
    public String readString(String key) {
        // Returns null, not "", for a missing key.
        return sp.read(key, DEFAULT_STRING);
    }

    public String read(String key, String defaultValue) {
        return sp.read(key, defaultValue);
    }

    //for Save
    public void save(String key, int value) {
        sp.save(key, value);
    }

    //for read
    public int readInt(String key) {
        return sp.read(key, DEFAULT_INTEGER);
    }

    public int read(String key, int defaultValue) {
        return sp.read(key, defaultValue);
    }


    //for Save
    public void save(String key, long value) {
        sp.save(key, value);
    }

    //for read
    public long readLong(String key) {
        return sp.read(key, DEFAULT_LONG);
    }

    public long read(String key, long defaultValue) {
        return sp.read(key, defaultValue);
    }


    //for Save
    public void save(String key, float value) {
        sp.save(key, value);
    }

    //for read
    public float readFloat(String key) {
        return sp.read(key, DEFAULT_FLOAT);
    }

    public float read(String key, float defaultValue) {
        return sp.read(key, defaultValue);
    }

    public void save(String key, Bitmap bmp) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // JPEG at quality 100 still has no alpha channel, so transparent pixels do not survive a
        // save and read.
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        // Base64 turns every 3 bytes into 4 characters, so a 3000-byte JPEG is stored as 4000
        // characters, plus the line breaks that Base64.DEFAULT inserts; read() decodes with the
        // same flag, which accepts them.
        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
        sp.save(key, encoded);
    }

    /**
     * The one-argument read is the Bitmap reader: a missing key reads as "" and gives null, and
     * bytes that do not decode as an image also give null from decodeByteArray.
     */
    public Bitmap read(String key) {
        Bitmap bitmap = null;
        String encodedBitmap = sp.read(key, "");
        if (!encodedBitmap.equalsIgnoreCase("")) {
            byte[] encodeByte = Base64.decode(encodedBitmap, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        }
        return bitmap;
    }

    /**
     * The phone-state listener sets this to true when a call goes off-hook and to false when it
     * returns to idle.
     */
    public String IS_CALL_ACTIVE = "IS_CALL_ACTIVE";

    /**
     * This inner class shadows android.content.SharedPreferences, which is why the platform type
     * is fully qualified inside it.
     */
    private class SharedPreferences {
        /**
         * Every getter and setter uses this one file name with MODE_PRIVATE, so all keys share a
         * single file.
         */
        private String MyPREFERENCES = "pref";
        private Context mContext;

        private SharedPreferences(Context mContext) {
            this.mContext = mContext;
        }

        //for Save//
        private void save(String key, int value) {
            android.content.SharedPreferences sp = mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
            android.content.SharedPreferences.Editor editor = sp.edit();
            editor.putInt(key, value);
            // commit() writes to disk before returning, so the value is persisted when save
            // returns, at the cost of blocking the calling thread.
            editor.commit();
        }

        private void save(String key, long value) {
            android.content.SharedPreferences sp = mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
            android.content.SharedPreferences.Editor editor = sp.edit();
            editor.putLong(key, value);
            editor.commit();
        }

        private void save(String key, float value) {
            android.content.SharedPreferences sp = mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
            android.content.SharedPreferences.Editor editor = sp.edit();
            editor.putFloat(key, value);
            editor.commit();
        }

        private void save(String key, String value) {
            android.content.SharedPreferences sp = mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
            android.content.SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, value);
            editor.commit();
        }

        private void save(String key, boolean value) {
            android.content.SharedPreferences sp = mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
            android.content.SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }

        //for Read//
        private String read(String key, String defaultValue) {
            android.content.SharedPreferences sp = mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
            // Each getter expects the key to have been saved with the same type; SharedPreferences
            // throws ClassCastException if it holds another type.
            String storedPreference = sp.getString(key, defaultValue);
            return storedPreference;
        }

        private int read(String key, int defaultValue) {
            android.content.SharedPreferences sp = mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
            int storedPreference = sp.getInt(key, defaultValue);
            return storedPreference;
        }

        private long read(String key, long defaultValue) {
            android.content.SharedPreferences sp = mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
            long storedPreference = sp.getLong(key, defaultValue);
            return storedPreference;
        }

        private float read(String key, float defaultValue) {
            android.content.SharedPreferences sp = mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
            float storedPreference = sp.getFloat(key, defaultValue);
            return storedPreference;
        }

        private boolean read(String key, boolean defaultValue) {
            android.content.SharedPreferences sp = mContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
            boolean storedPreference = sp.getBoolean(key, defaultValue);
            return storedPreference;
        }
    }
}
