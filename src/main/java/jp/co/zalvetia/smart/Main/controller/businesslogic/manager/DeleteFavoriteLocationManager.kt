/*
 * Runs a favourite-location delete through DeleteFavoriteLocationBusinessLogic and hands the
 * result to the caller's callback. start() enters startProcess with DELETE_FAVORITE_LOCATION. A
 * call with USER_TOKEN_REFLESH first refreshes the access token from the stored refresh token,
 * then runs the same delete if the refresh succeeds. Context, preferences, request and callback
 * are fixed at construction and reused on every pass through startProcess.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.DeleteFavoriteLocationBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.DeleteFavoriteLocationRequest
import jp.co.zalvetia.smart.Main.model.api.DeleteFavoriteLocationResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * The callback is the only way results reach the caller, and that includes refresh failures. The
 * manager passes itself as `this` to each business logic object it builds.
 */
class DeleteFavoriteLocationManager (
    val context: Context,
    val preferences: SharedPreferences,
    val request: DeleteFavoriteLocationRequest,
    val callback: (ConnectionHelper.Companion.Result<DeleteFavoriteLocationResult>) -> Unit
) : StartManager {

    /**
     * This is the normal entry point, and backProcess is null here.
     */
    fun start() {
        startProcess(Constans.PROCESS_NAME.DELETE_FAVORITE_LOCATION, null)
    }

    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {
        LogUtils().d("processName: $processName" + "backProcess: $backProcess")
        // The logic object is built on every call before the branch, so the refresh path retries
        // with an object that holds the same request.
        val logic = DeleteFavoriteLocationBusinessLogic(this, request) // このManagerを格納
        when (processName) {
            Constans.PROCESS_NAME.DELETE_FAVORITE_LOCATION -> {
                LogUtils().d("PROCESS_NAME.DELETE_FAVORITE_LOCATION")
                logic.start(context, preferences, Constans.PROCESS_NAME.DELETE_FAVORITE_LOCATION, null, callback)
            }
            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                RefreshTokenBusinessLogic(
                    this,
                    RefreshTokenRequest().apply {
                        grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                        client_id = context.getString(R.string.client_id)
                        // If no refresh token is stored, the default empty string is sent as the
                        // refresh_token.
                        refresh_token = preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()
                    }
                ).start(context) { result ->
                    when (result.status) {
                        // Only a successful refresh repeats the delete, and the delete's result
                        // reaches the caller through the original callback.
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> logic.start(context, preferences, Constans.PROCESS_NAME.DELETE_FAVORITE_LOCATION, null, callback) // refresh完了
                        // On refresh failure or timeout, the delete is never attempted and the
                        // caller gets a null payload.
                        ConnectionHelper.Companion.Result.Status.FAILED -> callback(ConnectionHelper.Companion.Result.failed(null)) // リフレッシュ失敗
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> callback(ConnectionHelper.Companion.Result.timeout(null)) // リフレッシュタイムアウト
                    }
                }
            }
            else -> {
                // Any other process name is logged and then ends in a thrown NullPointerException,
                // which callers of startProcess must be ready for.
                Log.e(javaClass.simpleName, "Not NextProcess") // エラー
                throw NullPointerException()
            }
        }
    }
}
