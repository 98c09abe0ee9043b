/*
 * Submits a favorite-location update and, when asked for the token-refresh process, renews the
 * token before resubmitting the same update. start runs the update immediately. startProcess with
 * USER_TOKEN_REFLESH first requests a new token using the client id and the stored refresh token,
 * and then repeats the update only if that refresh succeeds. The manager hands itself to both
 * business logic objects as their StartManager, and every result, including a failed or timed-out
 * refresh, reaches the caller only through the constructor's callback.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.UpdateFavoriteLocationBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.UpdateFavoriteLocationRequest
import jp.co.zalvetia.smart.Main.model.api.UpdateFavoriteLocationResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * The request and callback are fixed at construction, so the retry after a refresh sends exactly
 * the request from the first attempt.
 */
class UpdateFavoriteLocationManager(
    val context: Context,
    val preferences: SharedPreferences,
    val request: UpdateFavoriteLocationRequest,
    val callback: (result: ConnectionHelper.Companion.Result<UpdateFavoriteLocationResult>) -> Unit
): StartManager {

    /**
     * Entry point with no previous process; it sends the update straight away without refreshing
     * first.
     */
    public fun start(){
        startProcess(Constans.PROCESS_NAME.UPDATE_FAVORITE_LOCATION,null)
    }

    override
    fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {
        LogUtils().d("processName: " + processName + "backProcess: " + backProcess)
        val manager = this
        // A new instance is created on each startProcess call, and the refresh callback below
        // captures this one for the retry.
        val updateFavoriteLocationBusinessLogic = UpdateFavoriteLocationBusinessLogic(manager, request)
        when(processName){
            Constans.PROCESS_NAME.UPDATE_FAVORITE_LOCATION -> {
                LogUtils().d("PROCESS_NAME.UPDATE_FAVORITE_LOCATION")

                // The process name is passed on explicitly, and the fourth argument is always null
                // because backProcess is never forwarded.
                updateFavoriteLocationBusinessLogic.start(context, preferences, Constans.PROCESS_NAME.UPDATE_FAVORITE_LOCATION,
                        null, callback)
            }
            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                // The grant type is the refresh constant; the client id comes from resources, and
                // the refresh token comes from preferences, which becomes the empty default if
                // missing.
                var refreshTokenRequest = RefreshTokenRequest()
                refreshTokenRequest.setGrant_type(Constans.TOKEN_TYPE.TOKEN_REFRESH.getValue())
                val clientId = context.getString(R.string.client_id)
                refreshTokenRequest.setClient_id(clientId)
                refreshTokenRequest.setRefresh_token(preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.getValue(),"").toString())
                val refreshTokenBusinessLogic = RefreshTokenBusinessLogic(manager, refreshTokenRequest)
                // This callback runs after the refresh call finishes, and the update is resent
                // from here only when the refresh reports SUCCESS.
                refreshTokenBusinessLogic.start(context){ result ->
                    when(result.status){
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            updateFavoriteLocationBusinessLogic.start(
                                    context,
                                    preferences,
                                    Constans.PROCESS_NAME.UPDATE_FAVORITE_LOCATION,
                                    null,
                                    callback
                            )
                        }
                        // A failed or timed-out refresh ends the flow with a result of the same
                        // status and a null payload, and the update is not sent.
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            callback.invoke(ConnectionHelper.Companion.Result.failed(null))
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            // Statuses other than SUCCESS, FAILED and TIMEOUT go to the empty
                            // branch below, and the caller receives no result.
                            callback.invoke(ConnectionHelper.Companion.Result.timeout(null))
                        }
                        else -> {}
                    }
                }
            }
            else -> {
                // Any unhandled process name is logged and then raises NullPointerException, so
                // only UPDATE_FAVORITE_LOCATION and USER_TOKEN_REFLESH are valid here.
                Log.e(javaClass.simpleName, "Not NextProcess")
                throw NullPointerException()
            }
        }
    }
}
