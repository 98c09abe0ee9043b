/*
 * Sends updated user information to the API with a header that joins the bearer prefix and the
 * token saved in SharedPreferences. The result from the API callback takes one of three routes: a
 * timeout goes to the caller at once, a 401 goes to the StartManager's token-refresh process with
 * backProcess, and anything else goes to the caller.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans.HEADER_PLUS
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.UpdateUser
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.UpdateUserRequest
import jp.co.zalvetia.smart.Main.model.api.UpdateUserResult

/**
 * ユーザー情報更新
 */
class UpdateUserBusinessLogic(
    val manager: StartManager,
    private var request: UpdateUserRequest
) {
    /**
     * ビジネスロジックスタート
     */
    fun start(
        context: Context,
        preferences: SharedPreferences,
        nextProcess: PROCESS_NAME,
        backProcess: PROCESS_NAME?,
        callback: (Result<UpdateUserResult>) -> Unit
    ) {

        // ログ
        LogUtils().d()

        // ヘッダ
        val header = HEADER_PLUS.BEARER.value + preferences.getString(PREFERENCES_CODE.USER_TOKEN.value, "")

        // API
        UpdateUser {
            // The timeout branch does not read the response code, so it cannot be diverted to
            // token refresh.
            if(it.status == Result.Status.TIMEOUT) {
                callback(it)
            } else {
                val responseCode = ConnectionHelper.responseCode
                LogUtils().d("responseCode: $responseCode")
                // Only exactly 401 starts a refresh; a 403, for example, falls through to the
                // callback.
                if (responseCode == 401) {
                    LogUtils().d("HTTPエラー: $responseCode")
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
