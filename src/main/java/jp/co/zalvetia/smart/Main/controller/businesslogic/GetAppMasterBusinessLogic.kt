/*
 * Fetches the app master data with the stored access token and routes the response. start builds
 * the bearer header from the access token, registers a handler with GetAppMaster that logs each
 * response, and starts the request with the context. Timeouts and non-401 codes go to the
 * callback. A 401 starts the access token process with backProcess.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetAppMaster
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetAppMasterRequest
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult

class GetAppMasterBusinessLogic constructor(
     val manager: StartManager,
     private val request: GetAppMasterRequest
) {

    private fun hasUserToken(preferences: SharedPreferences): Boolean {
        if (preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value,null) == null)
                 return false
         return true
    }

    // ユーザートークンがあればそれを、なければアクセストークンを使う
    private fun getToken(preferences: SharedPreferences): String {
        return if(this.hasUserToken(preferences))
            Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")
        else
            Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.ACCESS_TOKEN.value, "")
    }

    public fun start(
         context: Context,
         preferences: SharedPreferences,
         nextProcess: Constans.PROCESS_NAME,
         backProcess: Constans.PROCESS_NAME?,
        callback: ((result: ConnectionHelper.Companion.Result<GetAppMasterResult>) -> Unit)
     ) {

         LogUtils().d()

         // アクセストークンでappMaster取得
        val token = Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.ACCESS_TOKEN.value, "")
        val getAppMaster = GetAppMaster() {
            // The full result is logged before any branching, so timeouts and 401 responses are
            // recorded too.
            LogUtils().dCommunicationContent("response", it)
            if (it.status == ConnectionHelper.Companion.Result.Status.TIMEOUT) {
                // Timeout
                // エラーハンドリングを呼び出し元に任せるのでcallbackを返す
                callback.invoke(it)
            } else {
                // Timeoutでない場合は処理を続ける
                val responseCode = ConnectionHelper.responseCode
                // The code is taken from ConnectionHelper's companion value, which is shared
                // across requests, not from the result given to this handler.
                LogUtils().d("responseCode: " + responseCode)

                // 401(権限エラー)の場合
                if(responseCode == 401) {
                    LogUtils().d("HTTPエラー: " + responseCode)
                    // On 401 the callback is never invoked; obtaining a new access token takes
                    // over, and backProcess is passed on to it.
                    this.manager.startProcess(Constans.PROCESS_NAME.GET_ACCESS_TOKEN, backProcess)
                } else {
                    // 正常な通信結果が入っている場合もしくはHTTPエラーを含んでいない場合は通信成功
                    LogUtils().d("HTTPResponseCode: " + responseCode)
                    callback.invoke(it)
                }
            }
        }
         getAppMaster.start(context, this.request, token)
     }
}
