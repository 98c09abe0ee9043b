/*
 * Asks the server whether the user has unread notifications. It sends the request given at
 * construction with the stored user token as a Bearer header. The reply comes back through
 * CheckUnreadNotification's handler, which either returns it to the caller or, on a 401, starts
 * StartManager's token-refresh process with backProcess, leaving the caller without a result for
 * this attempt.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.CheckUnreadNotification
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.CheckUnreadNotificationRequest
import jp.co.zalvetia.smart.Main.model.api.CheckUnreadNotificationResult

/**
 * 未読通知の有無を確認する
 */
class CheckUnreadNotificationBusinessLogic(private val manager: StartManager, private val request: CheckUnreadNotificationRequest) {

    /**
     * Calls CheckUnreadNotification with the stored user token. Timeouts and non-401 responses
     * reach the callback; a 401 starts a token refresh instead.
     */
    fun start(context: Context, preferences: SharedPreferences, nextProcess: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?, callback: (ConnectionHelper2.Companion.Result<CheckUnreadNotificationResult>) -> Unit) {

        // Bearer+token
        val token = Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")

        // The handler is built before api.start below sends the request, so it is ready for
        // whatever result is reported.
        val api = CheckUnreadNotification(context) { result ->

            // タイムアウト発生時
            if (result.status == ConnectionHelper2.Companion.Result.Status.TIMEOUT) {
                callback(result)
            } else {
                val responseCode = result.responseCode
                LogUtils().d("responseCode: " + responseCode)

                // Only 401 is singled out. Any other code, whether success or an error such as 403
                // or 500, is passed on unchanged for the caller to judge.
                if (responseCode == 401) {
                    LogUtils().d("HTTPエラー: " + responseCode)
                    manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                } else {
                    LogUtils().d("HTTPResponseCode: " + responseCode)
                    callback(result)
                }
            }
        }
        api.start(request, token)
    }
}
