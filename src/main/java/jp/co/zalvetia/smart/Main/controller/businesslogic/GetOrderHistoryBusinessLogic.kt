/*
 * Sends an order-history request authorised with the stored user token and decides which results
 * the caller sees. A FAILED result with HTTP 401 starts the token-refresh process through the
 * manager and is not passed on. Every other failure, and every result whose status is not FAILED,
 * reaches the callback unchanged. start is the only entry point. The request given to the
 * constructor is sent as is, and backProcess is handed on to the refresh process.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetOrderHistory
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetOrderHistoryRequest
import jp.co.zalvetia.smart.Main.model.api.GetOrderHistoryResult

class GetOrderHistoryBusinessLogic(private val manager: StartManager, private var request: GetOrderHistoryRequest){

    fun start(context: Context, preferences: SharedPreferences, nextProcess: Constans.PROCESS_NAME?, backProcess: Constans.PROCESS_NAME?, callback: (ConnectionHelper2.Companion.Result<GetOrderHistoryResult>) -> Unit ) {
        LogUtils().d()
        // If no token is stored, getString falls back to an empty string, so the header holds only
        // the bearer prefix.
        val authorization =  Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")
        GetOrderHistory(context,
                // 結果コールバック
                { result ->
                    LogUtils().dCommunicationContent("response", result)
                    // Only FAILED results have their response code examined, so a 401 that arrives
                    // under any other status goes straight to the callback.
                    when (result.status) {
                        ConnectionHelper2.Companion.Result.Status.FAILED -> {

                            val responseCode = result.responseCode
                            when (responseCode) {
                                401 -> {// user token が無効の場合
                                    LogUtils().d("HTTPエラー: " + responseCode)
                                    // The callback is never invoked on this path, so the caller
                                    // gets no result for this request. The manager receives
                                    // USER_TOKEN_REFLESH together with backProcess unchanged.
                                    manager.startProcess(jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                                }
                                else -> {// それ以外の HTTPエラーはそのままコールバック
                                    LogUtils().d("HTTPエラー401以外: " + responseCode)
                                    // Example: a FAILED result with code 500 lands here and is
                                    // delivered to the caller as is.
                                    callback(result)
                                }
                            }
                        }
                        else -> callback(result)// 正常 common も処理
                    }
                }).start(request, authorization)
    }
}
