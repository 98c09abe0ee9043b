/*
 * Deletes the user through the API, using a bearer header formed from the token saved in
 * SharedPreferences. When the API calls back, a timeout result is passed straight to the caller.
 * Otherwise the HTTP code kept in ConnectionHelper decides between the caller's callback and a
 * switch by the StartManager to token refresh, which receives backProcess.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans.HEADER_PLUS
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.UnregisterUser
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.UnregisterUserRequest
import jp.co.zalvetia.smart.Main.model.api.UnregisterUserResult

/**
 * ユーザ削除
 */
class UnregisterUserBusinessLogic(
    val manager: StartManager,
    private var request: UnregisterUserRequest
) {
    /**
     * ビジネスロジックスタート
     */
    fun start(
        context: Context,
        preferences: SharedPreferences,
        nextProcess: PROCESS_NAME,
        backProcess: PROCESS_NAME?,
        callback: (Result<UnregisterUserResult>) -> Unit
    ) {

        // ログ
        LogUtils().d()

        // ヘッダ
        val header = HEADER_PLUS.BEARER.value + preferences.getString(PREFERENCES_CODE.USER_TOKEN.value, "")

        // API
        UnregisterUser {
            if(it.status == Result.Status.TIMEOUT) {
                callback(it)
            } else {
                // The code comes from ConnectionHelper rather than from the result object, so
                // routing depends on that shared value having been set by this request.
                val responseCode = ConnectionHelper.responseCode
                LogUtils().d("responseCode: $responseCode")
                if (responseCode == 401) {
                    LogUtils().d("HTTPエラー: $responseCode")
                    // A 401 skips the callback entirely, so the caller gets no result for this
                    // attempt.
                    manager.startProcess(PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                } else {
                    LogUtils().d("HTTPResponseCode: $responseCode")
                    callback(it)
                }
            }
        }.start(
            context,request,header
        )

    }

}
