/*
 * Requests a user token through UserToken, authenticating with an HTTP Basic header built from the
 * client_id and client_secret string resources. start turns the request into a header with
 * Utils.createHeader, encodes it with Utils.encodeOfString, and starts the call with that encoded
 * value and the Basic header. The completion lambda logs the response and returns timeouts to the
 * caller. On HTTP 401 it skips the callback and asks StartManager to run GET_ACCESS_TOKEN with
 * backProcess; any other code goes to the caller.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.net.HttpURLConnection

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.UserToken
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.common.UserTokenRequest
import jp.co.zalvetia.smart.Main.model.common.UserTokenResult

/**
 * トークン取得API
 */
class GetUserTokenBusinessLogic(private val manager: StartManager, private var request: UserTokenRequest) {
    fun start(context: Context, preferences: SharedPreferences, nextProcess: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?, callback: (Result<UserTokenResult>) ->Unit) {
        // Basic認証ヘッダ作成
        var token = Constans.HEADER_PLUS.BASIC.getValue() + Base64.encodeToString((context.getString(R.string.client_id) + ":" + context.getString(R.string.client_secret)).toByteArray(),Base64.NO_WRAP)
        var header = Utils.createHeader(request)
        // This encoded form of the request header is passed as the middle argument of
        // userToken.start.
        var tokenhash = Utils.encodeOfString(header)
        //トークン取得処理
        var userToken = UserToken(
                {
                    LogUtils().dCommunicationContent("response", it)
                    //タイムアウト確認
                    if (it.status == Result.Status.TIMEOUT) {
                        callback(it)
                        return@UserToken
                    }
                    //HTTPレスポンスコードを取得
                    val responseCode = ConnectionHelper.getResponseCode()
                    LogUtils().d("responseCode: " + responseCode)
                    // Unlike the bearer-token calls, a 401 here starts GET_ACCESS_TOKEN rather
                    // than USER_TOKEN_REFLESH, and the caller's callback is not invoked.
                    if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        //(401エラー)トークンエラーの場合はアクセストークン取得処理を開始する
                        LogUtils().d("HTTPエラー: " + responseCode)
                        manager.startProcess(Constans.PROCESS_NAME.GET_ACCESS_TOKEN, backProcess)
                    } else {
                        LogUtils().d("HTTPResponseCode: " + responseCode)
                        callback(it)
                    }

                }
        )
        userToken.start(context , tokenhash, token)
    }
}
