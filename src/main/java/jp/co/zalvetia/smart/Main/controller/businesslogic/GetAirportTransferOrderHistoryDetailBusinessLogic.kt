/*
 * Requests one airport transfer order history detail with the stored user token and routes the
 * response. start builds the bearer header from preferences, registers a handler with
 * GetAirportTransferOrderHistoryDetail and then starts the request. The handler returns timeouts
 * and any non-401 result to the caller's callback. On 401 it asks StartManager to run a user token
 * refresh, passing backProcess along.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetAirportTransferOrderHistoryDetail
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOrderHistoryDetailRequest
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOrderHistoryDetailResult

class GetAirportTransferOrderHistoryDetailBusinessLogic constructor(
        val manager: StartManager,
        private val request: GetAirportTransferOrderHistoryDetailRequest
) {

    public fun start(
        context: Context,
        preferences: SharedPreferences,
        nextProcess: Constans.PROCESS_NAME,
        backProcess: Constans.PROCESS_NAME?,
        callback: ((result: ConnectionHelper2.Companion.Result<GetAirportTransferOrderHistoryDetailResult>) -> Unit)
    ) {
        // トークンの設定
        val token = Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")

        // APIの準備
        val getAirportTransferOrderHistoryDetail = GetAirportTransferOrderHistoryDetail(context) {
            LogUtils().dCommunicationContent("response", it)
            // Timeouts skip the status code check entirely.
            if (it.status == ConnectionHelper2.Companion.Result.Status.TIMEOUT) {
                // Timeout
                // エラーハンドリングを呼び出し元に任せるのでcallbackを返す
                callback.invoke(it)
            } else {
                // Timeoutでない場合は処理を続ける
                val responseCode = it.responseCode
                LogUtils().d("responseCode: " + responseCode)

                // The code comes from the result itself, and null counts as success here: 200, 500
                // and null all reach the callback, and only 401 does not.
                if(responseCode == null || responseCode != 401) {
                    // 正常な通信結果が入っている場合もしくはHTTPエラーを含んでいない場合は通信成功
                    LogUtils().d("HTTPResponseCode: " + responseCode)
                    callback.invoke(it)
                } else {
                    // HTTPエラーの場合
                    LogUtils().d("HTTPエラー: " + responseCode)
                    // The callback is not called on this path, so the caller gets no result for
                    // this request.
                    this.manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                }
            }
        }

        getAirportTransferOrderHistoryDetail.start(this.request, token)
    }
}
