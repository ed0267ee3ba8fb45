/*
 * Reads files bundled in the app's assets folder. It can list the entries under an asset folder as
 * openable paths, count them, or decode one asset into a Bitmap or a Drawable. Each method reaches
 * the assets through the AssetManager of the Context it is given. Each method catches its own
 * errors and returns an empty list, 0 or null instead of throwing.
 */
package allavio.videoringtone.incomingcall.my_utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ALLAVIO_AssetsUtils {


    public static ArrayList<String> listOfFiles(Context context, String path) {
        ArrayList<String> files = new ArrayList<>();

        // An IOException is swallowed, so a failed listing gives the same empty list as an empty
        // folder.
        try {
            String[] list = context.getAssets().list(path);
            for (int i = 0; i < list.length; i++) {
                // list() returns bare entry names, so the folder is put in front to give a path
                // that getBitmap and getDrawable can open: path "gif" with entry "gif_0.gif"
                // becomes "gif/gif_0.gif".
                files.add(path + File.separator + list[i]);
            }
        } catch (IOException e) {
        }
        return files;
    }


    public static int listSize(Context context, String path) {
        int filesSize = 0;

        try {
            String[] list = context.getAssets().list(path);
            // Only the entry count is needed here, so no paths are built.
            filesSize = list.length;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return filesSize;
    }

    public static Bitmap getBitmap(Context context, String urlString) {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(urlString);
            // A missing asset makes open() throw and yields null through the catch, and data that
            // is not a decodable image also gives null from decodeStream, so callers see null
            // either way.
            return BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            return null;
        } finally {
            // The finally block runs after the return value has been computed, so the stream is
            // closed only once decoding has used it; the null check covers the case where open()
            // itself failed.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static Drawable getDrawable(Context context, String urlString) {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(urlString);
            // The source name passed is null because it is optional.
            return Drawable.createFromStream(inputStream, null);
        } catch (Exception e) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
