/*
 * Fetches landmarks for an airport transfer through GetLandmarksForAirportTransferBusinessLogic.
 * startProcess reads the process name to choose between two paths.
 * GET_LANDMARKS_FOR_AIRPORT_TRANSFER sends the stored request at once. USER_TOKEN_REFLESH renews
 * the access token and sends the same request only when the renewal succeeds. The callback given
 * at construction receives the result of either path, and the business logic is handed this
 * manager along with the request.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetLandmarksForAirportTransferBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetLandmarksForAirportTransferRequest
import jp.co.zalvetia.smart.Main.model.api.GetLandmarksForAirportTransferResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

class GetLandmarksForAirportTransferManager(val context: Context, val preferences: SharedPreferences, val request: GetLandmarksForAirportTransferRequest, val callback: (result: ConnectionHelper.Companion.Result<GetLandmarksForAirportTransferResult>) -> Unit): StartManager {
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {
        LogUtils().d("processName: " + processName + "backProcess: " + backProcess)

        val manager = this
        // Created up front and captured by the refresh handler, so the request sent after a
        // refresh is the one passed to the constructor.
        val logic = GetLandmarksForAirportTransferBusinessLogic(manager, request)

        when (processName) {
            Constans.PROCESS_NAME.GET_LANDMARKS_FOR_AIRPORT_TRANSFER -> {
                LogUtils().d("PROCESS_NAME.GET_AIRPORT_TRANSFER_FARE")
                // The process name is fixed here rather than forwarded, and the back process is
                // always null.
                logic.start(context, preferences, Constans.PROCESS_NAME.GET_LANDMARKS_FOR_AIRPORT_TRANSFER, null, callback)
            }
            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                // アクセストークンのリフレッシュ
                val requestRefreshToken = RefreshTokenRequest()
                // The refresh token comes from preferences. If nothing is stored, an empty string
                // is sent and the outcome is left to the refresh call.
                requestRefreshToken.setGrant_type(Constans.TOKEN_TYPE.TOKEN_REFRESH.value)
                requestRefreshToken.setClient_id(context.getString(R.string.client_id))
                requestRefreshToken.setRefresh_token(preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString())
                RefreshTokenBusinessLogic(manager, requestRefreshToken).start(context) { result ->
                    when (result.status) {
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            // Only a successful refresh leads to the landmark request. The
                            // caller's callback is passed through unchanged.
                            logic.start(context, preferences, Constans.PROCESS_NAME.GET_LANDMARKS_FOR_AIRPORT_TRANSFER, null, callback)
                        }
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            // Refresh failure and timeout are reported through the same callback
                            // with null data, so callers must handle a null payload for these
                            // statuses.
                            callback.invoke(ConnectionHelper.Companion.Result.failed(null))
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            callback.invoke(ConnectionHelper.Companion.Result.timeout(null))

                        }
                    }
                }
            }
            else -> {}
        }
    }
}
