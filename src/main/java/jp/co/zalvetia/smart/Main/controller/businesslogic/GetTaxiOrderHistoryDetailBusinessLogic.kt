/*
 * Fetches the detail of one taxi order history entry and routes the outcome. start logs entry,
 * builds a bearer value from the stored user token and starts GetTaxiOrderHistoryDetail with the
 * held request. The completion lambda logs the whole response and returns timeouts straight to the
 * caller. It then reads the response code from the ConnectionHelper companion rather than from the
 * result. A 401 starts the user token refresh process, and any other code goes to the callback.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection

import jp.co.zalvetia.smart.Main.common.Constans.HEADER_PLUS
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetTaxiOrderHistoryDetail
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetTaxiOrderHistoryDetailRequest
import jp.co.zalvetia.smart.Main.model.api.GetTaxiOrderHistoryDetailResult

/**
 * タクシー配車履歴詳細取得ﾋﾞｼﾞﾈｽﾛｼﾞｯｸ
 */
class GetTaxiOrderHistoryDetailBusinessLogic (
        val manager: StartManager,
        private var request: GetTaxiOrderHistoryDetailRequest
) {

    fun start(
            context: Context,
            preferences: SharedPreferences,
            nextProcess: PROCESS_NAME?,
            backProcess: PROCESS_NAME?,
            callback: (Result<GetTaxiOrderHistoryDetailResult>) -> Unit
    ) {
        LogUtils().d()

        // The token is looked up in preferences on every call, not cached in this object.
        val auth = HEADER_PLUS.BEARER.value + preferences.getString(PREFERENCES_CODE.USER_TOKEN.value, "")
        // The context is passed on to GetTaxiOrderHistoryDetail along with the completion lambda.
        GetTaxiOrderHistoryDetail(context, { result ->
            LogUtils().dCommunicationContent("response", result)
            // The response content is logged before this check, so timed-out results are logged as
            // well.
            if (result.status == Result.Status.TIMEOUT) {
                //タイムアウトの場合は、処理を終了する。
                //その他の処理は行わない。
                callback(result)
                return@GetTaxiOrderHistoryDetail
            }
            // The code comes from a value shared on the ConnectionHelper companion, so it holds
            // whatever that helper last stored, not a field of this result.
            val responseCode = ConnectionHelper.responseCode
            LogUtils().d("responseCode: " + responseCode)
            when (responseCode) {
                HttpURLConnection.HTTP_UNAUTHORIZED -> {
                    // HTTPレスポンスコードが401の場合はユーザートークン再取得へ移行する。
                    LogUtils().d("HTTPエラー: " + responseCode)
                    // After a 401 nothing is delivered to the callback; the refresh process is
                    // started with backProcess instead.
                    manager.startProcess(PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                }
                else -> {
                    // HTTPレスポンスコードが401以外はコールバックに受け渡し処理終了する。
                    LogUtils().d("HTTPResponseCode: " + responseCode)
                    // Non-401 codes, for example 200, end here by handing the result to the
                    // caller.
                    callback(result)
                }
            }
        }).start(request, auth)
    }
}
