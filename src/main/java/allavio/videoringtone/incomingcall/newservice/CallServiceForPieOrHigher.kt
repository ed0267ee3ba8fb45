package allavio.videoringtone.incomingcall.newservice

import android.telecom.Call

import allavio.videoringtone.incomingcall.service.CallService

/**
 * Reaches the calls of the running CallService, the app's one in-call service. secondCall is the
 * waiting call CallService puts aside; the call screen swaps it with the current call through
 * firstCall.
 */
object CallServiceForPieOrHigher {
    var firstCall: Call? = null

    @JvmStatic
    var secondCall: Call? = null

    fun getCallServiceForPieOrHigher(): CallService = CallService.callService
}
