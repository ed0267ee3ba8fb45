/*
 * Reports whether the device runs Android 8.0 (API 26) or newer.
 */
package allavio.videoringtone.incomingcall.newservice

import android.os.Build

object SdkHelper {
    fun isOreoPlus() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
}
