/*
 * Sends a hire order dispatch request through HireOrderDispatch with a bearer token read from the
 * USER_TOKEN preference. start logs the outgoing request and then starts the call with only the
 * request and the header; no context is passed. The completion lambda logs the response and
 * returns timeouts and every non-401 result to the caller. On HTTP 401 it starts
 * USER_TOKEN_REFLESH through StartManager, carrying backProcess, and does not call back.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.HireOrderDispatch
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchResult

/**
 * 配車依頼関連取り扱いビジネスロジック
 */
class HireOrderDispatchBusinessLogic(private val manager: StartManager, private var request: HireOrderDispatchRequest) {
    fun start(context: Context, preferences: SharedPreferences, nextProcess: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?, callback: (Result<HireOrderDispatchResult>) -> Unit) {
        LogUtils().d()
        //SharedPreferencesよりUSER_TOKEN取得
        var token = Constans.HEADER_PLUS.BEARER.getValue() + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.getValue(), "")
        // The request is logged before the call so that it pairs with the response log written at
        // the top of the lambda.
        LogUtils().dCommunicationContent("request",request)
        var hireOrderDispatchApi = HireOrderDispatch(
                {
                    LogUtils().dCommunicationContent("response", it)
                    //タイムアウト確認
                    if (it.status == Result.Status.TIMEOUT) {
                        callback(it)
                        return@HireOrderDispatch
                    }
                    //HTTPレスポンスコードを取得
                    val responseCode = ConnectionHelper.getResponseCode()
                    LogUtils().d("responseCode: " + responseCode)
                    // A 401 hands control to StartManager instead of the caller. A 500, for
                    // example, still reaches callback(it) and the caller has to inspect the result
                    // itself.
                    if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        //(401エラー)トークンエラーの場合はトークン再取得処理を開始する
                        LogUtils().d("HTTPエラー: " + responseCode)
                        manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                    } else {
                        LogUtils().d("HTTPResponseCode: " + responseCode)
                        callback(it)
                    }

                }
        )
        hireOrderDispatchApi.start(request, token)
    }
}
