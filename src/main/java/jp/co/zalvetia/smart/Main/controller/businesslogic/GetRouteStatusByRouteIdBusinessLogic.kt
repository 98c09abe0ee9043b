/*
 * Sends a route-status request for one route, authorised with the stored user token, and routes
 * the result. A FAILED result with response code 401 starts the token-refresh process through the
 * manager and is withheld from the caller. All other failures, and every result that is not
 * FAILED, go to the callback unchanged. request is a public read-only property, so callers can
 * read which request this instance sends.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetRouteStatusByRouteId
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetRouteStatusByRouteIdRequest
import jp.co.zalvetia.smart.Main.model.api.GetRouteStatusByRouteIdResult

class GetRouteStatusByRouteIdBusinessLogic(private val manager: StartManager, val request: GetRouteStatusByRouteIdRequest)  {

    fun start(context: Context, preferences: SharedPreferences, nextProcess: Constans.PROCESS_NAME?, backProcess: Constans.PROCESS_NAME?, callback: (ConnectionHelper2.Companion.Result<GetRouteStatusByRouteIdResult>) -> Unit ) {

        LogUtils().d()
        // If no token is stored, the empty default leaves only the bearer prefix as the header.
        val authorization =  Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")
        GetRouteStatusByRouteId(context,
                // 結果コールバック
                { result ->
                    when (result.status) {
                        // Only failures have their code inspected, so a 401 under any other status
                        // is passed straight to the callback.
                        ConnectionHelper2.Companion.Result.Status.FAILED -> { // エラー
                            val responseCode = result.responseCode
                            when (responseCode) {
                                401 -> {// user token が無効の場合
                                    LogUtils().d("HTTPエラー: " + responseCode)
                                    // The callback is not invoked on this path. backProcess is
                                    // forwarded to the manager unchanged.
                                    manager.startProcess(jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                                }
                                else -> {// それ以外の HTTPエラーはそのままコールバック
                                    LogUtils().d("HTTPエラー401以外: " + responseCode)
                                    // Example: a FAILED result with code 500 is delivered to the
                                    // caller as is.
                                    callback(result)
                                }
                            }
                        }
                        else -> callback(result)// 正常 common も処理
                    }
                }).start(request, authorization)
    }
}
