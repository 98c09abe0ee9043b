/*
 * Fetches airport transfer options with a bearer token built from the stored user token, and
 * screens the response by status code. A timeout goes straight to the callback. For any other
 * status, success or failure, the code read from the ConnectionHelper companion decides the
 * outcome. A 401 starts the user-token refresh process with backProcess and skips the callback,
 * and any other code passes the result through unchanged.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetAirportTransferOptions
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOptionsRequest
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOptionsResult

class GetAirportTransferOptionsBusinessLogic(private val manager: StartManager, private val request: GetAirportTransferOptionsRequest) {
    fun start(
            context: Context,
            preferences: SharedPreferences,
            nextProcess: Constans.PROCESS_NAME,
            backProcess: Constans.PROCESS_NAME?,
            callback: (ConnectionHelper.Companion.Result<GetAirportTransferOptionsResult>) -> Unit
    ) {
        LogUtils().d()
        val accessToken = Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")
        val getAirportTransferOptions: GetAirportTransferOptions = GetAirportTransferOptions({
            LogUtils().dCommunicationContent("response", it);
            // レスポンスコード確認
            if (it.status == ConnectionHelper.Companion.Result.Status.TIMEOUT) {
                callback(it)
            } else {
                // The code comes from the ConnectionHelper companion rather than from the result,
                // and it is checked whatever the status, so a 401 is diverted to token refresh
                // even when the status is not FAILED.
                val code = ConnectionHelper.responseCode
                LogUtils().d("responseCode: " + code)
                when(code) {
                    401 -> {
                        LogUtils().d("HTTPエラー: " + code)
                        manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                    }
                    else -> {
                        LogUtils().d("HTTPResponseCode: " + code)
                        // Non-401 codes, including error codes, are forwarded with the original
                        // result, so the caller must inspect the status and data itself.
                        callback(it)
                    }
                }
            }
        })
        getAirportTransferOptions.start(request, accessToken)
    }
}
