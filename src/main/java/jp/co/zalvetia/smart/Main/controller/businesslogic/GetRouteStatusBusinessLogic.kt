/*
 * Sends a route-status request using the ConnectionHelper result type, with a bearer header built
 * from the stored user token, and logs each response. A FAILED result whose response code is 401
 * starts the token-refresh process through the manager and skips the callback. Other failures, and
 * all results that are not FAILED, are passed to the callback unchanged. The API object is created
 * without a context.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetRouteStatus
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetRouteStatusRequest
import jp.co.zalvetia.smart.Main.model.api.GetRouteStatusResult

class GetRouteStatusBusinessLogic (private val manager: StartManager, private val request: GetRouteStatusRequest){

    fun start(context: Context, preferences: SharedPreferences, nextProcess: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?, callback: (ConnectionHelper.Companion.Result<GetRouteStatusResult>) -> Unit ) {

        LogUtils().d()
        // With no stored token, the empty default leaves only the bearer prefix in the header.
        val authorization = Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")
        GetRouteStatus(
                // 結果コールバック
                { result ->
                    LogUtils().dCommunicationContent("response", result)
                    when (result.status) {
                        ConnectionHelper.Companion.Result.Status.FAILED -> {// エラー
                            // The code comes from ConnectionHelper's companion property rather
                            // than from result. The branch therefore follows whatever that shared
                            // field holds when this callback runs.
                            val responseCode = ConnectionHelper.responseCode
                            when (responseCode) {
                                401 -> {// user token が無効の場合
                                    LogUtils().d("HTTPエラー: " + responseCode)
                                    // No callback is made here. backProcess is handed to the
                                    // manager unchanged.
                                    manager.startProcess(jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                                }
                                else -> {// それ以外の HTTPエラーはそのままコールバック
                                    LogUtils().d("HTTPエラー401以外: " + responseCode)
                                    // Example: a FAILED result with code 503 reaches the caller
                                    // through this branch.
                                    callback(result)
                                }
                            }
                        }
                        else -> callback(result)
                    }
                }).start(request, authorization)
    }

}
