/*
 * Builds the app's folder path under the shared Pictures directory, named by the app_name string,
 * and makes timestamp-based file names for videos and screenshots. makeRootDir creates the folder
 * that getRootDirPath returns, so call it before writing there.
 */
package allavio.videoringtone.incomingcall.newservice.utils

import android.content.Context
import android.os.Environment
import java.io.File
import allavio.videoringtone.incomingcall.R

class FileUtils {
    companion object {

        fun makeRootDir(mContext: Context) {
            val filesDir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + File.separator + mContext.getString(
                    R.string.app_name
                )
            )
            if (!filesDir.exists()) {
                // mkdir creates only the last folder, so this relies on Pictures already existing.
                filesDir.mkdir()
            }
        }

        fun getRootDirPath(mContext: Context): File {
            return File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + File.separator + mContext.getString(
                    R.string.app_name
                )
            )
        }

        fun getFileName(): String {
            // A clock value of 1234 gives "1234.mp4"; calls within the same millisecond get the
            // same name.
            return System.currentTimeMillis().toString() + ".mp4"
        }
        fun getFileNameForSS(): String {
            return System.currentTimeMillis().toString() + ".png"
        }
    }
}
