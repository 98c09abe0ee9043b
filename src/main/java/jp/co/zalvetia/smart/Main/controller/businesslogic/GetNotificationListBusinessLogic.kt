/*
 * Fetches the history of push notifications and routes the response through ConnectionHelper2's
 * Result type. Unlike the ConnectionHelper-based logic, the HTTP status code is read from the
 * result object itself. The bearer header is built from the token saved in preferences. A timeout
 * goes straight to the callback. Otherwise 401 starts the token refresh process via StartManager,
 * with backProcess as the return target, and the callback is not called. Any other code reaches
 * the callback.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetNotificationList
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetNotificationListRequest
import jp.co.zalvetia.smart.Main.model.api.GetNotificationListResult

class GetNotificationListBusinessLogic (val manager: StartManager, private val request: GetNotificationListRequest) {

    /**
     * プッシュ通知記録を取得
     *
     * @param context
     * @param preferences
     * @param nextProcess
     * @param backProcess
     * @param callback
     */
    fun start(
        context: Context,
        preferences: SharedPreferences,
        nextProcess: Constans.PROCESS_NAME,
        backProcess: Constans.PROCESS_NAME?,
        callback: (Result<GetNotificationListResult>) -> Unit
    ){

        // When no token is stored, the header is just the bearer prefix, because getString returns
        // the empty string default.
        val authorization = Constans.HEADER_PLUS.BEARER.value +
                preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")
        GetNotificationList(context) {

            // A timeout skips the status code check, so the callback receives the result whatever
            // code it carries.
            if (it.status == Result.Status.TIMEOUT)
                callback(it)
            else {
                // 例外チェック
                val responseCode = it.responseCode
                LogUtils().d("responseCode: $responseCode")

                // 400系エラー
                if (responseCode == 401) {
                    // HTTPエラー  401
                    LogUtils().d("HTTPエラー: $responseCode")

                    //次のプロセスに移動
                    manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH,backProcess)


                } else {
                    // Every code other than 401 ends up here, so other 4xx and 5xx responses reach
                    // the callback for the caller to inspect.
                    LogUtils().d("HTTPResponseCode: $responseCode")

                    callback(it)
                }
            }

        }.start(request, authorization)
    }
}
