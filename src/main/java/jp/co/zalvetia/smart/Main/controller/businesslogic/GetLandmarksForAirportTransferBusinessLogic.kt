/*
 * Fetches the landmarks used as pickup points for airport transfers and decides where the
 * asynchronous response goes. The request is sent with a bearer header built from the stored user
 * token. A timeout result goes straight to the caller's callback. Any other result is routed by
 * the status code held on ConnectionHelper: on 401, StartManager starts the token refresh process
 * with backProcess as the return point and the callback is not called. Any other code delivers the
 * result to the callback unchanged.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetLandmarksForAirportTransfer
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetLandmarksForAirportTransferRequest
import jp.co.zalvetia.smart.Main.model.api.GetLandmarksForAirportTransferResult

class GetLandmarksForAirportTransferBusinessLogic (val manager: StartManager, private val request: GetLandmarksForAirportTransferRequest) {

    /**
     * 空港向け乗車地のランドマークの取得API
     *
     */
    fun start(
        context: Context,
        preferences: SharedPreferences,
        nextProcess: Constans.PROCESS_NAME,
        backProcess: Constans.PROCESS_NAME?,
        callback: (Result<GetLandmarksForAirportTransferResult>) -> Unit
    ) {

        LogUtils().d()
        // When no token is saved, getString falls back to the empty string, so the header holds
        // only the bearer prefix.
        val authorization =
            Constans.HEADER_PLUS.BEARER.value + preferences.getString(
                Constans.PREFERENCES_CODE.USER_TOKEN.value,
                ""
            )
        GetLandmarksForAirportTransfer {
            LogUtils().dCommunicationContent("response", it)

            if (it.status == Result.Status.TIMEOUT) {
                callback(it)
            } else {
                // The status code is read from a companion field on ConnectionHelper, not from the
                // result object.
                val responseCode = ConnectionHelper.responseCode
                LogUtils().d("responseCode: $responseCode")

                if (responseCode == 401) {
                    // HTTPエラー  401
                    LogUtils().d("HTTPエラー: $responseCode")

                    //次のプロセスに移動
                    manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH,backProcess)
                } else {
                    LogUtils().d("HTTPResponseCode: $responseCode")

                    callback(it)
                }
            }

        }.start(request, authorization)
    }
}
