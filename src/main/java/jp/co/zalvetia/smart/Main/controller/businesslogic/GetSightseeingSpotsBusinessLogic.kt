/*
 * Sends the sightseeing spot list request and decides where its outcome goes. start builds a
 * bearer authorization value from the user token saved in preferences, gives GetSightseeingSpots a
 * completion lambda and starts it with the request held by this class. Timeouts and every response
 * code except 401 are handed to the caller's callback. A 401 starts the user token refresh process
 * instead of calling back.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection

import jp.co.zalvetia.smart.Main.common.Constans.HEADER_PLUS
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetSightseeingSpots
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetSightseeingSpotsRequest
import jp.co.zalvetia.smart.Main.model.api.GetSightseeingSpotsResult

/**
 * 観光スポット一覧ﾘｸｴｽﾄAPI連携
 */
class GetSightseeingSpotsBusinessLogic (
        val manager: StartManager,
        private val request: GetSightseeingSpotsRequest
) {

    fun start(
            context: Context,
            preferences: SharedPreferences,
            nextProcess: PROCESS_NAME,
            backProcess: PROCESS_NAME?,
            callback: (Result<GetSightseeingSpotsResult>) -> Unit
    ) {
        // The token is read each time start runs, so a token saved after a refresh is only used by
        // a later start call.
        val auth = HEADER_PLUS.BEARER.value + preferences.getString(PREFERENCES_CODE.USER_TOKEN.value, "")
        GetSightseeingSpots( {
            // The timeout check comes first, so a timed-out result reaches the caller without its
            // response code being read or logged.
            if (it.status == Result.Status.TIMEOUT) {
                //タイムアウトの場合は、処理を終了する。
                //その他の処理は行わない。
                callback(it)
                return@GetSightseeingSpots
            }
            val responseCode = it.responseCode
            LogUtils().d("responseCode: " + responseCode)
            when (responseCode) {
                HttpURLConnection.HTTP_UNAUTHORIZED -> {
                    // HTTPレスポンスコードが401の場合はユーザートークン再取得へ移行する。
                    LogUtils().d("HTTPエラー: " + responseCode)
                    // On 401 the caller's callback is never called; control moves to the token
                    // refresh process, and backProcess is passed along to it.
                    manager.startProcess(PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                }
                else -> {
                    // HTTPレスポンスコードが401以外はコールバックに受け渡し処理終了する。
                    LogUtils().d("HTTPResponseCode: " + responseCode)
                    // Every other code, such as 200 or 500, reaches the caller unchanged, so the
                    // callback has to judge success itself.
                    callback(it)
                }
            }
        }).start(request, auth)
    }
}
