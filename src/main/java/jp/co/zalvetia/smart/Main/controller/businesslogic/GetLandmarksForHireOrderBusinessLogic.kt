/*
 * Requests the landmarks offered for hire orders and handles the response asynchronously in the
 * lambda passed to GetLandmarksForHireOrder. The authorization value is the bearer prefix joined
 * to the user token from preferences. A timeout is passed on to the callback at once. Otherwise
 * the shared ConnectionHelper status code is checked: 401 starts the token refresh process through
 * StartManager and nothing reaches the callback. Every other code hands the result to the callback
 * as is.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetLandmarksForHireOrder
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetLandmarksForHireOrderRequest
import jp.co.zalvetia.smart.Main.model.api.GetLandmarksForHireOrderResult

class GetLandmarksForHireOrderBusinessLogic (val manager: StartManager,private var request: GetLandmarksForHireOrderRequest) {

    /**
     * 配車向けランドマークの取得API
     *
     */
    fun start(
        context: Context,
        preferences: SharedPreferences,
        nextProcess: Constans.PROCESS_NAME,
        backProcess: Constans.PROCESS_NAME?,
        callback: (Result<GetLandmarksForHireOrderResult>) -> Unit
    ) {

        LogUtils().d()
        // A missing token yields an empty string, so the header holds only the bearer prefix and
        // the request is sent anyway.
        val authorization =
            Constans.HEADER_PLUS.BEARER.value + preferences.getString(
                Constans.PREFERENCES_CODE.USER_TOKEN.value,
                ""
            )
        GetLandmarksForHireOrder {
            LogUtils().dCommunicationContent("response", it)

            if (it.status == Result.Status.TIMEOUT) {
                callback(it)
            } else {

                val responseCode = ConnectionHelper.responseCode
                LogUtils().d("responseCode: $responseCode")

                // On 401 the callback is skipped and the token refresh process takes over, with
                // backProcess passed as the process to go back to. A caller waiting on this
                // callback gets no result in that case.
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
