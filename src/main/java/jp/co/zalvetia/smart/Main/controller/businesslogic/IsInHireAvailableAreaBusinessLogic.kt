/*
 * Calls IsInHireAvailableArea with a bearer token built from the USER_TOKEN preference and returns
 * its result through callback. start builds the header, constructs the API with only the
 * completion lambda, and starts it with the request and header. The lambda returns timeouts and
 * every non-401 response to the caller. On HTTP 401 it asks StartManager to run USER_TOKEN_REFLESH
 * with backProcess instead of calling back, so the caller hears nothing for that attempt.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.IsInHireAvailableArea
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.IsInHireAvailableAreaRequest
import jp.co.zalvetia.smart.Main.model.api.IsInHireAvailableAreaResult

/**
 * 配車可能エリア内判定
 */
class IsInHireAvailableAreaBusinessLogic(private val manager: StartManager, private var request: IsInHireAvailableAreaRequest) {
    fun start(context: Context, preferences: SharedPreferences, nextProcess: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?, callback: (Result<IsInHireAvailableAreaResult>) -> Unit) {
        LogUtils().d()
        //SharedPreferencesよりUSER_TOKEN取得
        var token = Constans.HEADER_PLUS.BEARER.getValue() + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.getValue(), "")
        var isInHireAvailableAreaAPI = IsInHireAvailableArea(
                {
                    //タイムアウト確認
                    if (it.status == Result.Status.TIMEOUT) {
                        callback(it)
                        return@IsInHireAvailableArea
                    }
                    //HTTPレスポンスコードを取得
                    val responseCode = ConnectionHelper.getResponseCode()
                    LogUtils().d("responseCode: " + responseCode)
                    // For example, a 401 response starts USER_TOKEN_REFLESH and skips callback,
                    // while 200 or 503 goes to callback(it) unchanged.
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
        isInHireAvailableAreaAPI.start(request, token)
    }
}
