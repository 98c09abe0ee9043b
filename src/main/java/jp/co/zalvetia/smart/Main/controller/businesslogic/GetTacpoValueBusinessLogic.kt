/*
 * Fetches the Tacpo balance and routes the result. The same request flow as the other business
 * logic classes is used here: a bearer value is built from the stored user token, and a completion
 * lambda is passed to GetTacpoValue, which also receives the context. The held request is sent
 * with that value. In the lambda, a timeout or any code other than 401 goes back through the
 * callback, while a 401 hands off to the user token refresh process.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection

import jp.co.zalvetia.smart.Main.common.Constans.HEADER_PLUS
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetTacpoValue
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetTacpoValueRequest
import jp.co.zalvetia.smart.Main.model.api.GetTacpoValueResult

/**
 * タクポ残高取得API連携ﾋﾞｼﾞﾈｽﾛｼﾞｯｸ
 */
class GetTacpoValueBusinessLogic (
        val manager: StartManager,
        private val request: GetTacpoValueRequest
) {

    fun start(
            context: Context,
            preferences: SharedPreferences,
            nextProcess: PROCESS_NAME,
            backProcess: PROCESS_NAME?,
            callback: (Result<GetTacpoValueResult>) -> Unit
    ) {
        // The authorization value is the bearer prefix followed directly by the token string read
        // from USER_TOKEN at this moment.
        val auth = HEADER_PLUS.BEARER.value + preferences.getString(PREFERENCES_CODE.USER_TOKEN.value, "")
        GetTacpoValue(context, { result ->
            if (result.status == Result.Status.TIMEOUT) {
                //タイムアウトの場合は、処理を終了する。
                //その他の処理は行わない。
                callback(result)
                // Returning here stops the lambda, so a timed-out result is passed to the caller
                // exactly once and the code checks below are skipped.
                return@GetTacpoValue
            }
            val responseCode = result.responseCode
            LogUtils().d("responseCode: " + responseCode)
            when (responseCode) {
                HttpURLConnection.HTTP_UNAUTHORIZED -> {
                    // HTTPレスポンスコードが401の場合はユーザートークン再取得へ移行する。
                    LogUtils().d("HTTPエラー: " + responseCode)

                    // The callback is not called on this path; the caller only sees whatever the
                    // refresh process does next with backProcess.
                    manager.startProcess(PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                }
                else -> {
                    // HTTPレスポンスコードが401以外はコールバックに受け渡し処理終了する。
                    LogUtils().d("HTTPResponseCode: " + responseCode)
                    // For example, a 404 is logged as a response code and then passed to the
                    // caller in the same result object.
                    callback(result)
                }
            }
        }).start(request, auth)
    }
}
