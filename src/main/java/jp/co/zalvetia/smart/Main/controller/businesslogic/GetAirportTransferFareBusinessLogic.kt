/*
 * Fetches an airport transfer fare for the given request with a bearer token built from the stored
 * user token. The ConnectionHelper2 result carries its own response code. A timeout is returned at
 * once, and a 401 starts the user-token refresh process with backProcess and skips the callback.
 * Every other code, error or not, reaches the callback with the result as received.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetAirportTransferFare
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferFareRequest
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferFareResult

class GetAirportTransferFareBusinessLogic(private val manager: StartManager, private val request: GetAirportTransferFareRequest) {
    fun start(
            context: Context,
            preferences: SharedPreferences,
            nextProcess: Constans.PROCESS_NAME,
            backProcess: Constans.PROCESS_NAME?,
            callback: (ConnectionHelper2.Companion.Result<GetAirportTransferFareResult>) -> Unit
    ) {
        val accessToken = Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")
        val fareForAirPortTransfer: GetAirportTransferFare = GetAirportTransferFare({
            // Inside this lambda javaClass resolves on the enclosing
            // GetAirportTransferFareBusinessLogic instance, so the log is tagged with that class
            // name.
            LogUtils().dCommunicationContent("response", it, javaClass.simpleName);
            if (it.status == ConnectionHelper2.Companion.Result.Status.TIMEOUT) {
                callback(it)
            } else {
                val code = it.responseCode;
                LogUtils().d("responseCode: " + code)
                // For example, code 401 calls startProcess and the caller hears nothing, while 500
                // is logged and passed to the callback just like 200.
                when(code) {
                    401 -> {
                        LogUtils().d("HTTPエラー: " + code)
                        manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                    }
                    else -> {
                        LogUtils().d("HTTPResponseCode: " + code)
                        callback(it)
                    }
                }
            }
        })
        fareForAirPortTransfer.start(request, accessToken)
    }
}
