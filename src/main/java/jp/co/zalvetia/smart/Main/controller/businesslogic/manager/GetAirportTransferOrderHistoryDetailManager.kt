/*
 * Fetches the detail of an airport transfer reservation and delivers it to a callback supplied by
 * the caller. It also has a refresh-token path that retries the same fetch. The manager keeps the
 * context, preferences, request and callback for its whole life, and each branch of startProcess
 * builds its network step from them. It passes itself as the StartManager into each business
 * logic, which gives those objects a reference through which startProcess can be called again. On
 * the refresh path, a successful refresh runs the detail fetch again. A failed or timed-out
 * refresh is reported to the callback as a ConnectionHelper2 result with no data.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetAirportTransferOrderHistoryDetailBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOrderHistoryDetailRequest
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOrderHistoryDetailResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * 予約詳細
 */
class GetAirportTransferOrderHistoryDetailManager(
    val context: Context,
    val preferences: SharedPreferences,
    val request: GetAirportTransferOrderHistoryDetailRequest,
    val callback: (result: ConnectionHelper2.Companion.Result<GetAirportTransferOrderHistoryDetailResult>) -> Unit
) : StartManager {
    /**
     * Entry point that starts the detail fetch directly with no back process. The token-refresh
     * branch is reached only when startProcess is called with USER_TOKEN_REFLESH.
     */
    fun startProcess() {
        startProcess(Constans.PROCESS_NAME.GET_AIRPORT_TRANSFER_ORDER_HISTORY_DETAIL, null)
    }

    /**
     * Dispatches on processName. Names other than the detail fetch and the token refresh fall into
     * the empty else branch, so for them this call never invokes the callback.
     */
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {
        LogUtils().d("processName: $processName" + "backProcess: " + backProcess)

        // Built before the when so that one instance, carrying the original request, serves both
        // the first fetch and the retry after a token refresh. It is created on every call, even
        // when the chosen branch does not use it.
        val detailLogic = GetAirportTransferOrderHistoryDetailBusinessLogic(
            this,
            request
        )

        when (processName) {

            // 空港送迎予約詳細
            Constans.PROCESS_NAME.GET_AIRPORT_TRANSFER_ORDER_HISTORY_DETAIL -> {
                LogUtils().d("PROCESS_NAME.GET_AIRPORT_TRANSFER_ORDER_HISTORY_DETAIL")
                // backProcess is null here, and the caller's callback is passed straight through,
                // so the business logic reports the result itself.
                detailLogic.start(
                    context, preferences,
                    Constans.PROCESS_NAME.GET_AIRPORT_TRANSFER_ORDER_HISTORY_DETAIL,
                    null, callback
                )
            }
            // リフレッシュトークン取得
            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                // The refresh request combines the refresh grant type and the client id from
                // string resources with the refresh token kept in preferences.
                val refreshRequest = RefreshTokenRequest().apply {
                    this.grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                    this.client_id = context.getString(R.string.client_id)
                    // The string template turns the nullable return of getString into a non-null
                    // String for the request field.
                    this.refresh_token =
                        "${preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "")}"
                }
                // The refresh reports ConnectionHelper statuses, but this manager's callback
                // expects ConnectionHelper2 results, so each outcome is mapped below.
                RefreshTokenBusinessLogic(this, refreshRequest).start(
                    context,
                    fun(result) {
                        when (result.status) {
                            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                                // After a successful refresh, the detail request is sent again
                                // unchanged, with the same callback and a null backProcess.
                                detailLogic.start(
                                    context,
                                    preferences,
                                    Constans.PROCESS_NAME.GET_AIRPORT_TRANSFER_ORDER_HISTORY_DETAIL,
                                    null,
                                    callback
                                )
                            }
                            ConnectionHelper.Companion.Result.Status.FAILED -> {
                                // A refresh failure is not retried. The caller gets a failed
                                // result built with null for both arguments, so no detail data
                                // reaches it.
                                callback.invoke(
                                    ConnectionHelper2.Companion.Result.failed(
                                        null,
                                        null
                                    )
                                )
                            }
                            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                                // A refresh timeout is passed on as a timeout result, also with
                                // both arguments null, so the caller can tell it apart from a
                                // failure.
                                callback.invoke(
                                    ConnectionHelper2.Companion.Result.timeout(
                                        null,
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
