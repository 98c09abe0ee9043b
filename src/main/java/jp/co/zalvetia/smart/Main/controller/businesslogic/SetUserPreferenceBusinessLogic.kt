/*
 * Registers user preferences through the API, sending a bearer header built from the token stored
 * in SharedPreferences. The API callback routes the result: a timeout goes straight to the caller,
 * a 401 hands control to the StartManager's token-refresh process with backProcess forwarded, and
 * any other status goes to the caller.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans.HEADER_PLUS
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.SetUserPreference
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.SetUserPreferenceRequest
import jp.co.zalvetia.smart.Main.model.api.SetUserPreferenceResult

/**
 * ユーザー設定登録
 */
class SetUserPreferenceBusinessLogic(
    val manager: StartManager,
    private var request: SetUserPreferenceRequest
) {
    /**
     * ビジネスロジックスタート
     */
    fun start(
        context: Context,
        preferences: SharedPreferences,
        nextProcess: PROCESS_NAME,
        backProcess: PROCESS_NAME?,
        callback: (Result<SetUserPreferenceResult>) -> Unit
    ) {

        // ログ
        LogUtils().d()

        // ヘッダ
        val header = HEADER_PLUS.BEARER.value + preferences.getString(PREFERENCES_CODE.USER_TOKEN.value, "")

        // API
        SetUserPreference {
            // Timeouts reach the callback before the shared response code is looked at.
            if(it.status == Result.Status.TIMEOUT) {
                callback(it)
            } else {
                // The status is read from ConnectionHelper's shared field, not from the result, so
                // it holds whatever that field has when this callback runs.
                val responseCode = ConnectionHelper.responseCode
                LogUtils().d("responseCode: $responseCode")
                if (responseCode == 401) {
                    LogUtils().d("HTTPエラー: $responseCode")
                    // On 401 the callback is never called for this request; the refresh process
                    // runs instead.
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
