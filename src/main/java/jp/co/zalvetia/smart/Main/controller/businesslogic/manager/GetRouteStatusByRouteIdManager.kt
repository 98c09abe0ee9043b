/*
 * Runs one route-status-by-route-id request through GetRouteStatusByRouteIdBusinessLogic and
 * passes its result to the callback given at construction. start() enters at the
 * GET_ROUTE_STATUS_BY_ROUTE_ID step. Both business logic objects receive this manager as their
 * StartManager, so startProcess can also be reached with USER_TOKEN_REFLESH. In that case a token
 * refresh runs first, and the route request is sent again only if the refresh succeeds. The
 * context and preferences from the constructor serve both paths, and the preferences supply the
 * stored refresh token.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetRouteStatusByRouteIdBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetRouteStatusByRouteIdRequest
import jp.co.zalvetia.smart.Main.model.api.GetRouteStatusByRouteIdResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * 指定条件のルートステータス取得_ロジック
 */
class GetRouteStatusByRouteIdManager(
    val context: Context,
    val preferences: SharedPreferences,
    val request: GetRouteStatusByRouteIdRequest,
    val callback: (result: ConnectionHelper2.Companion.Result<GetRouteStatusByRouteIdResult>) -> Unit
) : StartManager {

    /**
     * 指定条件のルートステータス取得処理を開始する
     *
     * @return なし
     */
    fun start() {
        // No step comes before this one, so backProcess is null.
        startProcess(Constans.PROCESS_NAME.GET_ROUTE_STATUS_BY_ROUTE_ID, null)
    }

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
        val logic = GetRouteStatusByRouteIdBusinessLogic(this, request)

        // The process name alone picks the path. backProcess is only logged. A new logic object is
        // built on every call, even on the refresh path, where it is used only after a successful
        // refresh.
        when (processName) {
            Constans.PROCESS_NAME.GET_ROUTE_STATUS_BY_ROUTE_ID -> {

                LogUtils().d("PROCESS_NAME.GET_ROUTE_STATUS_BY_ROUTE_ID")

                // ビジネスロジック側の処理
                logic.start(context, preferences, Constans.PROCESS_NAME.GET_ROUTE_STATUS_BY_ROUTE_ID, null) { result ->
                    callback(result)
                }
            }
            // This step refreshes the user token and then retries the route request that was built
            // in the constructor.
            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {

                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")

                // トークン更新の場合の処理
                val tokenRequest = RefreshTokenRequest()
                tokenRequest.grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                tokenRequest.client_id = context.getString(R.string.client_id)
                // If no refresh token is stored, the default given here is sent as refresh_token.
                tokenRequest.refresh_token = preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()

                val refreshTokenLogic = RefreshTokenBusinessLogic(this, tokenRequest)
                // Statuses other than SUCCESS, FAILED and TIMEOUT fall into the empty else, so the
                // callback is not called for them.
                refreshTokenLogic.start(context) { result ->
                    when (result.status) {
                        // The same logic object and request are started again, so the original
                        // query is replayed unchanged after the new token is in place.
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            // ビジネスロジック側の処理
                            logic.start(context, preferences, Constans.PROCESS_NAME.GET_ROUTE_STATUS_BY_ROUTE_ID, null) { result ->
                                callback(result)
                            }
                        }
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            // A failed refresh becomes a ConnectionHelper2 failed result with both
                            // arguments null, so the caller sees the failure with no payload.
                            // return@start only leaves the lambda.
                            callback(ConnectionHelper2.Companion.Result.failed(null, null))
                            return@start
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            // A refresh timeout is reported as a timeout result carrying no data,
                            // and the route request is not retried.
                            callback(ConnectionHelper2.Companion.Result.timeout(null, null))
                            return@start
                        }
                        else -> {}
                    }
                }
            }
            else -> {
                // This manager handles only these two steps. Any other name is logged and then
                // surfaces to the caller of startProcess as a thrown NullPointerException.
                Log.e(javaClass.simpleName, "Not NextProcess")
                throw NullPointerException()
            }
        }

        return
    }
}
