/*
 * Runs a route-status request through GetRouteStatusBusinessLogic and passes its result to the
 * callback given at construction. Results use ConnectionHelper types here rather than
 * ConnectionHelper2. The class has no no-argument entry point, so callers must call startProcess
 * with GET_ROUTE_STATUS themselves. This manager is handed to both business logic objects as their
 * StartManager. A USER_TOKEN_REFLESH call refreshes the token from the stored refresh token and
 * resends the request only if the refresh succeeds.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetRouteStatusBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetRouteStatusRequest
import jp.co.zalvetia.smart.Main.model.api.GetRouteStatusResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * ルートステータス取得_ロジック
 */
class GetRouteStatusManager(
    val context: Context,
    val preferences: SharedPreferences,
    val request: GetRouteStatusRequest,
    val callback: (result: ConnectionHelper.Companion.Result<GetRouteStatusResult>) -> Unit
) : StartManager {

    /**
     * 最初の処理を動作させる
     *
     * @param processName   処理名
     * @param backProcess   前処理名
     * @return なし
     */
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {

        LogUtils().d("processName: ${processName}" + "backProcess: ${backProcess}")

        // ビジネスロジック
        val logic = GetRouteStatusBusinessLogic(this, request)

        // Any other process name matches the empty else. Nothing runs and the callback is never
        // called.
        when (processName) {
            // This is the direct path: the request goes out once and its result is handed to the
            // callback unchanged.
            Constans.PROCESS_NAME.GET_ROUTE_STATUS -> {

                LogUtils().d("PROCESS_NAME.GET_ROUTE_STATUS")

                // ビジネスロジック側の処理
                logic.start(context, preferences, Constans.PROCESS_NAME.GET_ROUTE_STATUS, null) { result ->
                    callback(result)
                }
            }
            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {

                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")

                // トークン更新の場合の処理
                val tokenRequest = RefreshTokenRequest()
                tokenRequest.grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                tokenRequest.client_id = context.getString(R.string.client_id)
                // A missing stored refresh token falls back to the default given here.
                tokenRequest.refresh_token = preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()

                val refreshTokenLogic = RefreshTokenBusinessLogic(this, tokenRequest)
                // Refresh statuses outside the three handled ones reach the empty else and produce
                // no callback.
                refreshTokenLogic.start(context) { result ->
                    when (result.status) {
                        // On success, the logic object built before the refresh is started again
                        // with the constructor's request.
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            // ビジネスロジック側の処理
                            logic.start(context, preferences, Constans.PROCESS_NAME.GET_ROUTE_STATUS, null) { result ->
                                callback(result)
                            }
                        }
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            // ConnectionHelper's failed takes a single argument, null here, so the
                            // callback gets a failure without data. return@start only exits the
                            // lambda.
                            callback(ConnectionHelper.Companion.Result.failed(null))
                            return@start
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            // A refresh timeout is reported as a timeout result carrying no data,
                            // and the route request is not retried.
                            callback(ConnectionHelper.Companion.Result.timeout(null))
                            return@start
                        }
                        else -> {}
                    }
                }
            }
            else -> {}
        }

        return
    }
}
