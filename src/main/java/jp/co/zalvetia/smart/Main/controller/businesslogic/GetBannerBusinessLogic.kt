/*
 * Fetches banners with the stored user token and routes the response. start builds the bearer
 * header, registers a handler with GetBanner that logs each response, and starts the request with
 * the context and the held request. Timeouts and non-401 results go to the callback. A 401 starts
 * the user token refresh with backProcess.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetBanner
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetBannerRequest
import jp.co.zalvetia.smart.Main.model.api.GetBannerResult

class GetBannerBusinessLogic constructor(
        val manager: StartManager,
        private var request: GetBannerRequest
) {

     public fun start(
         context: Context,
         preferences: SharedPreferences,
         nextProcess: Constans.PROCESS_NAME,
         backProcess: Constans.PROCESS_NAME?,
         callback: ((result: ConnectionHelper2.Companion.Result<GetBannerResult>) -> Unit)
     ) {

         LogUtils().d()


         // トークンの設定
        val token = Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")
        val getBanners = GetBanner() {
            LogUtils().dCommunicationContent("response", it)
            if (it.status == ConnectionHelper2.Companion.Result.Status.TIMEOUT) {
                // Timeout
                // エラーハンドリングを呼び出し元に任せるのでcallbackを返す
                callback.invoke(it)
            } else {

                // Timeoutでない場合は処理を続ける
                val responseCode = it.responseCode
                LogUtils().d("responseCode: " + responseCode)

                // This handler reads the code from the result, so a null code falls into the
                // success branch alongside 200 or 404; only an exact 401 is diverted.
                if(responseCode == null || responseCode != 401) {
                    // 正常な通信結果が入っている場合もしくはHTTPエラーを含んでいない場合は通信成功
                    LogUtils().d("HTTPResponseCode: " + responseCode)
                    callback.invoke(it)
                } else {
                    // HTTPエラーの場合
                    LogUtils().d("HTTPエラー: " + responseCode)
                    // The callback is skipped after a 401, leaving the refresh process to
                    // continue.
                    this.manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                }
            }
        }
         getBanners.start(context, this.request, token)
     }
}
