/*
 * Maps the two action strings below to CallManager: accept answers the current call audio-only,
 * and decline rejects a ringing call or else disconnects it.
 */
package allavio.videoringtone.incomingcall.newservice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The accept and decline buttons of the call notification built by CallActivity2.
 */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action, or none, is ignored, and with no current call both branches do
        // nothing.
        when (intent.action) {
            ACCEPT_CALL -> CallManager.accept()
            DECLINE_CALL -> CallManager.reject()
        }
    }

    companion object {
        const val ACCEPT_CALL = "com.example.dialerapp.action.accept_call"
        const val DECLINE_CALL = "com.example.dialerapp.action.decline_call"
    }
}
