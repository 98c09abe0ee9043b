/*
 * Calls IsInBusinessArea with a bearer token taken from the USER_TOKEN preference and reports the
 * outcome through callback. The API receives the Context in its constructor, so its start takes
 * only the request and the header. The completion lambda returns timeouts unchanged. For finished
 * calls it reads the response code held by ConnectionHelper: 401 makes StartManager run
 * USER_TOKEN_REFLESH with backProcess, and anything else is passed to the callback.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.IsInBusinessArea
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaRequest
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaResult

/**
 * 営業エリア内判定操作用ビジネスロジック
 */
class IsInBusinessAreaBusinessLogic(private val manager: StartManager, private var request: IsInBusinessAreaRequest) {
    var taxiCompanyCode: ArrayList<IsInBusinessAreaResult.TaxiCompanyCode> = ArrayList()
    fun start(context: Context, preferences: SharedPreferences, nextProcess: Constans.PROCESS_NAME?, backProcess: Constans.PROCESS_NAME?, callback: (Result<IsInBusinessAreaResult>) -> Unit) {
        LogUtils().d()
        //SharedPreferencesよりUSER_TOKEN取得
        var token = Constans.HEADER_PLUS.BEARER.getValue() + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.getValue(), "")
        var isInBusinessAreaApi = IsInBusinessArea(
                context,
                {
                    //タイムアウト確認
                    if (it.status == Result.Status.TIMEOUT) {
                        callback(it)
                        return@IsInBusinessArea
                    }
                    //HTTPレスポンスコードを取得
                    val responseCode = ConnectionHelper.getResponseCode()
                    LogUtils().d("responseCode: " + responseCode)
                    // For example, 401 skips the callback and starts the refresh, while 200 or 404
                    // is handed to callback(it) as received.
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
        isInBusinessAreaApi.start(request, token)
    }
}
