/*
 * Fetches the favorite-location result through GetFavoriteLocationBusinessLogic and delivers
 * outcomes to the caller's callback as ConnectionHelper results. start() is the entry point and
 * runs the GET_FAVORITE_LOCATION step. When startProcess receives USER_TOKEN_REFLESH, it renews
 * the token with the stored refresh token and, on success, repeats that fetch with the same
 * callback. Any other process name is logged and raises an exception, so only these two names are
 * accepted.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetFavoriteLocationBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result.Status
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetFavoriteLocationRequest
import jp.co.zalvetia.smart.Main.model.api.GetFavoriteLocationResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

class GetFavoriteLocationManager (
    val context: Context,
    val preferences: SharedPreferences,
    val request: GetFavoriteLocationRequest,
    val callback: (ConnectionHelper.Companion.Result<GetFavoriteLocationResult>) -> Unit) : StartManager {

    /**
     * Entry point for callers: starts with the fetch step and no back process.
     */
    fun start() {
        startProcess(PROCESS_NAME.GET_FAVORITE_LOCATION, null)
    }

    override fun startProcess(processName: PROCESS_NAME, backProcess: PROCESS_NAME?) {

        LogUtils().d("processName: $processName" + "backProcess: $backProcess")

        // A new instance is built per startProcess call. The refresh callback captures it, so a
        // retry reuses this object.
        val businessLogic = GetFavoriteLocationBusinessLogic(this, request)

        when (processName) {
            PROCESS_NAME.GET_FAVORITE_LOCATION -> {
                LogUtils().d("PROCESS_NAME.GET_FAVORITE_LOCATION")
                // backProcess is dropped; the business logic always receives null here.
                businessLogic.start(context, preferences, PROCESS_NAME.GET_FAVORITE_LOCATION, null, callback)
            }
            PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                // リフレッシュトークンでトークンを更新し、成功時に処理を再実行

                val reqData = RefreshTokenRequest()

                reqData.grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                reqData.client_id = context.getString(R.string.client_id)

                // Falls back to the empty default when no refresh token is saved. toString()
                // converts the nullable result to a String.
                reqData.refresh_token = preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()

                val refreshTokenBusinessLogic = RefreshTokenBusinessLogic(this, reqData)
                refreshTokenBusinessLogic.start(context) {
                    when (it.status) {
                        Status.SUCCESS -> {
                            // On a successful refresh, the same fetch runs again with the original
                            // callback, so the caller receives the retried result.
                            businessLogic.start(context, preferences, PROCESS_NAME.GET_FAVORITE_LOCATION, null, callback)
                        }
                        Status.FAILED -> {
                            // The single-argument failed and timeout factories are called with
                            // null, so the caller gets no result body when the refresh does not
                            // succeed. Other statuses leave the callback uncalled.
                            callback.invoke(ConnectionHelper.Companion.Result.failed(null))
                        }
                        Status.TIMEOUT -> {
                            callback.invoke(ConnectionHelper.Companion.Result.timeout(null))
                        }
                        else -> {
                        }
                    }
                }
            }
            else -> {
                // An unsupported process name is logged at error level, then a
                // NullPointerException is thrown. It propagates to whoever called startProcess.
                Log.e(javaClass.simpleName, "Not NextProcess")
                throw NullPointerException()
            }
        }
    }
}
