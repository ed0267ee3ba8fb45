package allavio.videoringtone.incomingcall.newservice

import android.telecom.Call
import android.telecom.InCallService
import android.telecom.VideoProfile

import allavio.videoringtone.incomingcall.service.CallService

/**
 * The call the call screen works on. CallService hands it over when a call is added or the
 * waiting call is taken; the in-call service is CallService itself.
 */
object CallManager {
    private var currentCall: Call? = null

    @JvmStatic
    fun getCall(): Call? = currentCall

    @JvmStatic
    fun setCall(call: Call?) {
        currentCall = call
    }

    fun getInCallService(): InCallService? = CallService.callService

    fun registerCallback(callback: Call.Callback) {
        currentCall?.registerCallback(callback)
    }

    fun unregisterCallback(callback: Call.Callback) {
        currentCall?.unregisterCallback(callback)
    }

    /**
     * With no call the state reads as disconnected.
     */
    fun getState(): Int = currentCall?.state ?: Call.STATE_DISCONNECTED

    fun accept() {
        currentCall?.answer(VideoProfile.STATE_AUDIO_ONLY)
    }

    /**
     * A ringing call is rejected without a text reply; any other is disconnected.
     */
    fun reject() {
        val call = currentCall ?: return
        if (call.state == Call.STATE_RINGING) {
            call.reject(false, null)
        } else {
            call.disconnect()
        }
    }

    fun keypad(char: Char) {
        currentCall?.playDtmfTone(char)
        currentCall?.stopDtmfTone()
    }
}
