/*
 * Fetches the detail of a hire ordering history entry through GetHireOrderingHistoryDetail, using
 * a Bearer token from SharedPreferences. Unlike the other classes here, it logs the request before
 * sending and each response as it arrives. A timeout goes straight to the callback. A 401 starts
 * USER_TOKEN_REFLESH with backProcess and never calls back. Any other status, such as 200 or 404,
 * reaches the caller.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetHireOrderingHistoryDetail
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetHireOrderingHistoryDetailRequest
import jp.co.zalvetia.smart.Main.model.api.GetHireOrderingHistoryDetailResult

class GetHireOrderingHistoryDetailBusinessLogic(val manager: StartManager, private var request: GetHireOrderingHistoryDetailRequest) {

    fun start(context: Context, preferences: SharedPreferences, nextProcess: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?, callback: (ConnectionHelper.Companion.Result<GetHireOrderingHistoryDetailResult>) -> Unit) {
        LogUtils().d()
        val token = Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")
        // The request is logged before the handler is built and before the call is made.
        LogUtils().dCommunicationContent("request", request)
        val api = GetHireOrderingHistoryDetail { result ->
            LogUtils().dCommunicationContent("response", result)
            if (result.status == ConnectionHelper.Companion.Result.Status.TIMEOUT) {
                callback(result)
            } else {
                // The code is read from ConnectionHelper's companion, a single value for the
                // process, rather than from result.
                val responseCode = ConnectionHelper.responseCode
                LogUtils().d("responseCode: " + responseCode)
                if(responseCode == 401){
                    LogUtils().d("HTTPエラー: " + responseCode)
                    manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH,backProcess)
                } else {
                    LogUtils().d("HTTPResponseCode: " + responseCode)
                    callback(result)
                }
            }
        }
        api.start(request, token)
    }

}
