/*
 * Requests airport transfer spots with the stored user token and routes the response. start reads
 * the user token from preferences into a bearer header, registers a handler with
 * GetAirportTransferSpot and starts the request. The handler passes timeouts and non-401 results
 * to the callback. On 401 it starts the user token refresh process with backProcess instead.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetAirportTransferSpot
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferSpotRequest
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferSpotResult

class GetAirportTransferSpotBusinessLogic constructor(
        val manager: StartManager,
        private val request: GetAirportTransferSpotRequest
) {

    public fun start(
        context: Context,
        preferences: SharedPreferences,
        nextProcess: Constans.PROCESS_NAME,
        backProcess: Constans.PROCESS_NAME?,
        callback: ((result: ConnectionHelper.Companion.Result<GetAirportTransferSpotResult>) -> Unit)
    ) {

        LogUtils().d()

        // トークンの設定
        val token = Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")

        // APIの準備
        val getAirportTransferSpot = GetAirportTransferSpot() {
            if (it.status == ConnectionHelper.Companion.Result.Status.TIMEOUT) {
                // Timeout
                // エラーハンドリングを呼び出し元に任せるのでcallbackを返す
                callback.invoke(it)
            } else {
                // Timeoutでない場合は処理を続ける
                val responseCode = ConnectionHelper.responseCode
                // The code is read from a value held on ConnectionHelper's companion, not from the
                // result passed to this handler, so it reflects whatever ConnectionHelper last
                // stored there.
                LogUtils().d("responseCode: " + responseCode)

                // 401(権限エラー)の場合
                if(responseCode == 401) {
                    LogUtils().d("HTTPエラー: " + responseCode)
                    // No callback fires after a 401; the refresh process takes over.
                    this.manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                } else {
                    // 正常な通信結果が入っている場合もしくはHTTPエラーを含んでいない場合は通信成功
                    LogUtils().d("HTTPResponseCode: " + responseCode)
                    // Every other code, including error codes such as 500, reaches the caller
                    // unchanged.
                    callback.invoke(it)
                }
            }
        }

        getAirportTransferSpot.start(request, token)
    }
}
