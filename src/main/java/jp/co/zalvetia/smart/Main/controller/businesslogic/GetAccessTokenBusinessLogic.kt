/*
 * Requests an access token with an encoded authorization header built from the request, stores a
 * returned token in preferences, and reports only the outcome to the caller. Every callback
 * carries null data, so the caller learns just success, failure or timeout and must read the token
 * from preferences under ACCESS_TOKEN. An HTTP success whose body lacks access_token is reported
 * as failed.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.AccessToken
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.common.AccessTokenRequest

/**
 * アクセストークン取得ロジッククラス
 */
class GetAccessTokenBusinessLogic(val manager: StartManager, val request: AccessTokenRequest) {
    fun start(
            context: Context,
            preferences: SharedPreferences,
            nextProcess: Constans.PROCESS_NAME,
            backProcess: Constans.PROCESS_NAME?,
            callback: (ConnectionHelper.Companion.Result<Any?>) -> Unit
    ) {
        // ヘッダ情報の作成
        val auzParams = Utils.createHeader(request)
        // Utils.createHeader builds the header parameters from the request and encodeOfString
        // encodes them; the encoded string is what goes to AccessToken.start at the end.
        val encodeAuthentication = Utils.encodeOfString(auzParams)
        val getAccessToken = AccessToken({
            LogUtils().dCommunicationContent("response", it);
            when (it.status) {
                ConnectionHelper.Companion.Result.Status.FAILED -> {
                    // HTTPエラーの場合
                    val code = ConnectionHelper.responseCode
                    LogUtils().d("HTTPエラー: " + code)
                    callback(ConnectionHelper.Companion.Result.failed(null))
                }
                ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                    // TIMEOUT発生の場合
                    LogUtils().d("タイムアウト:")
                    callback(ConnectionHelper.Companion.Result.timeout(null))
                }
                ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                    // HTTP成功の場合
                    LogUtils().d("HTTP成功:")
                    if (it.data?.access_token != null) {
                        // API成功の場合

                        LogUtils().d("API処理成功:")
                        // apply updates the in-memory preferences before returning and writes to
                        // disk in the background, so code run from the success callback can
                        // already read the new token.
                        preferences.edit()
                                .putString(Constans.PREFERENCES_CODE.ACCESS_TOKEN.value, it.data?.access_token)
                                .apply()

                        callback(ConnectionHelper.Companion.Result.success(null))

                    } else {
                        LogUtils().d("API処理失敗:")
                        // API失敗の場合
                        callback(ConnectionHelper.Companion.Result.failed(null))
                    }
                }
            }
        })

        getAccessToken.start(context, encodeAuthentication);
    }
}
