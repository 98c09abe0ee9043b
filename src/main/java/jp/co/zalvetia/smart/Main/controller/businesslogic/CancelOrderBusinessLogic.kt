/*
 * Sends a cancel-order request and routes its single result. A timeout, or any status other than
 * 401, goes back to the caller's callback. A 401 instead hands control to StartManager's
 * token-refresh process, passing backProcess along, and the callback is never invoked for that
 * attempt.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.CancelOrder
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.CancelOrderRequest
import jp.co.zalvetia.smart.Main.model.api.CancelOrderResult

/**
 * Calls CancelOrder with a Bearer token. On a 401 it starts a token refresh instead of
 * answering the caller.
 */
class CancelOrderBusinessLogic(private val manager: StartManager, private val request: CancelOrderRequest) {

    /**
     * 処理を開始<br>
     *
     */
    fun start(context: Context, preferences: SharedPreferences, nextProcess: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?, callback: (ConnectionHelper2.Companion.Result<CancelOrderResult>) -> Unit) {

        // AccessToken生成
        val accessToken = Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")

        // This handler is registered before api.start sends the request, so it is in place for
        // whatever result CancelOrder reports.
        val api = CancelOrder(context) { result: ConnectionHelper2.Companion.Result<CancelOrderResult> ->

            if (result.status == ConnectionHelper2.Companion.Result.Status.TIMEOUT) {
                // Timeouts are handled before the status code is read, so a timeout can never be
                // taken for a 401.
                callback.invoke(result)
            }else{

                val responseCode = result.responseCode

                LogUtils().d("responseCode: "+ responseCode)
                when (responseCode) {
                    // エラーが発生した場合（リフレッシュトークンを実行）
                    401 -> {
                        LogUtils().d("HTTPエラー: " + responseCode)
                        // Nothing is passed to the callback here. For example, a 401 ends in this
                        // branch, while 200 or 500 take the else branch and reach the caller
                        // unchanged.
                        manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                    }
                    else -> {
                        LogUtils().d("HTTPResponseCode: " + responseCode)
                        callback.invoke(result)
                    }
                }
            }
        }

        api.start(request, accessToken)
    }

}
