/*
 * Fetches the app key using the stored access token rather than the user token. start builds the
 * bearer header, registers a handler with GetAppKey and starts the request with the context. The
 * handler returns timeouts and non-401 results to the callback. A 401 starts the access token
 * process with backProcess instead of calling back.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetAppKey
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetAppkeyRequest
import jp.co.zalvetia.smart.Main.model.api.GetAppkeyResult

class GetAppKeyBusinessLogic constructor(
        val manager:StartManager,
        private val request: GetAppkeyRequest
) {

    public fun start(
        context: Context,
        preferences:SharedPreferences,
        nextProcess: Constans.PROCESS_NAME,
        backProcess: Constans.PROCESS_NAME?,
        callback: ((result: ConnectionHelper.Companion.Result<GetAppkeyResult>) -> Unit)
    ) {

        LogUtils().d()

        // トークンの設定
        val token = Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.ACCESS_TOKEN.value, "")

        // アクセストークンでappKey取得
        val getAppKey = GetAppKey(){
            if (it.status == ConnectionHelper.Companion.Result.Status.TIMEOUT) {
                // Timeout
                // エラーハンドリングを呼び出し元に任せるのでcallbackを返す
                callback(it)
            } else {
                // Timeoutでない場合は処理を続ける

                val responseCode = ConnectionHelper.responseCode
                // As in the other ConnectionHelper-based calls, the code comes from
                // ConnectionHelper's shared companion value rather than from the result.
                LogUtils().d("responseCode: " + responseCode)

                // 401(権限エラー)の場合
                if(responseCode == 401) {
                    LogUtils().d("HTTPエラー: " + responseCode)
                    // The retry path fetches a new access token, matching the kind of token sent
                    // here, and the callback is left uncalled.
                    this.manager.startProcess(Constans.PROCESS_NAME.GET_ACCESS_TOKEN, backProcess)
                } else {
                    // 正常な通信結果が入っている場合もしくはHTTPエラーを含んでいない場合は通信成功
                    LogUtils().d("HTTPResponseCode: " + responseCode)
                    callback(it)
                }
            }
        }

        getAppKey.start(context, request, token)
    }
}
