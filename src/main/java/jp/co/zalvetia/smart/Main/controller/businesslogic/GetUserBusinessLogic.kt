/*
 * Fetches the user's information and decides where the response goes. start builds a bearer value
 * from the user token in preferences and starts GetUser with the context, the held request and
 * that value. The completion lambda returns timeouts directly to the caller. Otherwise it reads
 * the response code stored on the ConnectionHelper companion: a 401 starts the user token refresh
 * process, and every other code is returned through the callback.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection

import jp.co.zalvetia.smart.Main.common.Constans.HEADER_PLUS
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetUser
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetUserRequest
import jp.co.zalvetia.smart.Main.model.api.GetUserResult

/**
 * ユーザー情報取得API連携ﾋﾞｼﾞﾈｽﾛｼﾞｯｸ
 */
class GetUserBusinessLogic(
        val manager: StartManager,
        private var request: GetUserRequest
) {

    fun start(
        context: Context,
        preferences: SharedPreferences,
        nextProcess: PROCESS_NAME,
        backProcess: PROCESS_NAME?,
        callback: (Result<GetUserResult>) -> Unit
    ) {
        LogUtils().d()

        // The bearer prefix and the stored token are joined without a separator at call time.
        val auth = HEADER_PLUS.BEARER.value + preferences.getString(PREFERENCES_CODE.USER_TOKEN.value, "")
        GetUser({ result ->
            if (result.status == Result.Status.TIMEOUT) {
                //タイムアウトの場合は、処理を終了する。
                //その他の処理は行わない。
                callback(result)
                // The labelled return ends only the lambda, so after a timeout the caller gets the
                // result once and no response code is checked.
                return@GetUser
            }
            // The code is read from the ConnectionHelper companion, a value shared by requests
            // that go through that helper, not from the result itself.
            val responseCode = ConnectionHelper.responseCode
            LogUtils().d("responseCode: " + responseCode)
            when (responseCode) {
                HttpURLConnection.HTTP_UNAUTHORIZED -> {
                    // HTTPレスポンスコードが401の場合はユーザートークン再取得へ移行する。
                    LogUtils().d("HTTPエラー: " + responseCode)
                    // A 401 leaves the callback uncalled and hands control, with backProcess, to
                    // the token refresh process.
                    manager.startProcess(PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                }
                else -> {
                    // HTTPレスポンスコードが401以外はコールバックに受け渡し処理終了する。
                    LogUtils().d("HTTPResponseCode: " + responseCode)
                    // Any other code, such as 200 or 403, is delivered to the caller as it is.
                    callback(result)
                }
            }
        }).start(context, request, auth)
    }
}
