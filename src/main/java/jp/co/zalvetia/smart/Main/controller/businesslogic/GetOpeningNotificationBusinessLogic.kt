/*
 * Retrieves the announcements shown to the user and routes the response carried by
 * ConnectionHelper2's Result. The bearer header is made from the saved user token. The context is
 * passed to the start call along with the request and the header, rather than to the
 * GetOpeningNotification constructor. A timeout goes directly to the callback. Otherwise the code
 * on the result decides: 401 starts the token refresh process through StartManager instead of
 * calling back, and every other code passes the result to the callback.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetOpeningNotification
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetOpeningNotificationRequest
import jp.co.zalvetia.smart.Main.model.api.GetOpeningNotificationResult

class GetOpeningNotificationBusinessLogic (val manager: StartManager, private var request: GetOpeningNotificationRequest) {

    /**
     * 告知を取得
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
        callback: (Result<GetOpeningNotificationResult>) -> Unit
    ) {
        LogUtils().d()

        // If preferences hold no token, the empty string default leaves only the bearer prefix in
        // the header.
        val authorization = Constans.HEADER_PLUS.BEARER.value +
                preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")

        GetOpeningNotification{
            LogUtils().dCommunicationContent("response", it)

            // A timeout bypasses the 401 check and is always delivered to the callback.
            if (it.status == Result.Status.TIMEOUT)
                callback(it)
            else {
                // 例外チェック
                val responseCode = it.responseCode
                // The status code is taken from the result itself, not from a shared field. A
                // response with 200 or 404 goes to the callback, while 401 triggers the refresh.
                LogUtils().d("responseCode: $responseCode")

                // 400系エラー
                if (responseCode == 401) {
                    // HTTPエラー  401
                    LogUtils().d("HTTPエラー: $responseCode")

                    //次のプロセスに移動
                    manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH,backProcess)

                } else {
                    LogUtils().d("HTTPResponseCode: $responseCode")

                    callback(it)
                }
            }

        }.start(context, request, authorization )
    }
}
