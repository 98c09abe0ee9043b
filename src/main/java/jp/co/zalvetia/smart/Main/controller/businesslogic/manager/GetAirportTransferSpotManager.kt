/*
 * Fetches airport transfer spot data and hands the outcome to the caller's callback. A
 * token-refresh path repeats the fetch when the refresh succeeds. It follows the same dispatch
 * shape as the order-detail manager. Its callback takes ConnectionHelper results directly, so
 * refresh outcomes need no conversion into another result type. There is no parameterless entry
 * point, so callers start it through startProcess with GET_AIRPORT_TRANSFER_SPOT.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetAirportTransferSpotBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferSpotRequest
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferSpotResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * 位置情報
 */
class GetAirportTransferSpotManager(
    val context: Context,
    val preferences: SharedPreferences,
    val request: GetAirportTransferSpotRequest,
    val callback: (result: ConnectionHelper.Companion.Result<GetAirportTransferSpotResult>) -> Unit
) : StartManager {

    /**
     * Unknown process names reach the empty else branch and leave the callback uncalled.
     */
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {
        LogUtils().d("processName: $processName" + "backProcess: " + backProcess)

        // Only the retry after a token refresh uses this instance. The initial fetch below
        // constructs its own logic object from the same request.
        val spotLogic = GetAirportTransferSpotBusinessLogic(
            this,
            request
        )

        when (processName) {

            // 位置情報
            Constans.PROCESS_NAME.GET_AIRPORT_TRANSFER_SPOT -> {
                LogUtils().d("PROCESS_NAME.GET_AIRPORT_TRANSFER_SPOT")
                val logic = GetAirportTransferSpotBusinessLogic(
                    this,
                    request
                )
                // Unlike the retry after a refresh, the first fetch passes
                // GET_AIRPORT_TRANSFER_SPOT as backProcess rather than null.
                logic.start(
                    context, preferences,
                    Constans.PROCESS_NAME.GET_AIRPORT_TRANSFER_SPOT,
                    Constans.PROCESS_NAME.GET_AIRPORT_TRANSFER_SPOT,
                    callback
                )
            }
            // リフレッシュトークン取得
            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                // The token refresh uses the refresh grant type, the client id resource and the
                // refresh token stored in preferences. The template yields a non-null String even
                // though getString returns a nullable one.
                val refreshRequest = RefreshTokenRequest().apply {
                    this.grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                    this.client_id = context.getString(R.string.client_id)
                    this.refresh_token =
                        "${preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "")}"
                }
                RefreshTokenBusinessLogic(this, refreshRequest).start(context,
                    fun(result) {
                        when (result.status) {
                            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                                // On success, the spot request is sent again with a null
                                // backProcess and the original callback.
                                spotLogic.start(
                                    context,
                                    preferences,
                                    Constans.PROCESS_NAME.GET_AIRPORT_TRANSFER_SPOT,
                                    null,
                                    callback
                                )
                            }
                            ConnectionHelper.Companion.Result.Status.FAILED -> {
                                // A failed or timed-out refresh ends the process. The caller
                                // receives a result of the matching status carrying null, and no
                                // retry is made.
                                callback.invoke(
                                    ConnectionHelper.Companion.Result.failed(
                                        null
                                    )
                                )
                            }
                            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                                callback.invoke(
                                    ConnectionHelper.Companion.Result.timeout(
                                        null
                                    )
                                )
                            }
                        }
                    })
            }
            else -> {}
        }
    }
}
