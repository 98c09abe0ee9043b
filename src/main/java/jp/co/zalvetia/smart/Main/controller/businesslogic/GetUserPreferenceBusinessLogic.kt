/*
 * Calls the GetUserPreference API with a bearer token built from the USER_TOKEN saved in
 * SharedPreferences and returns the outcome through callback. start builds the header and
 * registers a completion lambda, then starts the request with the object given to the constructor.
 * The lambda passes timeouts and every non-401 result straight to the caller. On HTTP 401 it does
 * not call back; it asks StartManager to run USER_TOKEN_REFLESH, carrying backProcess.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetUserPreference
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetUserPreferenceRequest
import jp.co.zalvetia.smart.Main.model.api.GetUserPreferenceResult

/**
 * ユーザ設定取得用ビジネスロジック
 */
class GetUserPreferenceBusinessLogic(private val manager: StartManager, private var request: GetUserPreferenceRequest) {
    fun start(context: Context, preferences: SharedPreferences, nextProcess: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?, callback: (Result<GetUserPreferenceResult>) -> Unit) {
        LogUtils().d()
        //SharedPreferencesよりUSER_TOKEN取得
        var token = Constans.HEADER_PLUS.BEARER.getValue() + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.getValue(), "")
        var getUserPreferenceApi = GetUserPreference(
                {
                    //タイムアウト確認
                    if (it.status == Result.Status.TIMEOUT) {
                        callback(it)
                        return@GetUserPreference
                    }
                    //HTTPレスポンスコードを取得
                    val responseCode = ConnectionHelper.getResponseCode()
                    LogUtils().d("responseCode: " + responseCode)
                    // For example, 401 starts the refresh and callback is never called for this
                    // attempt, while 200 or 500 both reach callback(it) unchanged.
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
        getUserPreferenceApi.start(context, request, token)
    }
}
