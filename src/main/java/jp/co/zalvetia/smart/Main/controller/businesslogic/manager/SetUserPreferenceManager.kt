/*
 * Sends a user-preference update request and, when the token-refresh process name is given, renews
 * the access token first and then retries that same update. The caller builds the manager with a
 * context, shared preferences, the request and a result callback, then calls start. startProcess
 * chooses what to run from the process name and gives the business logic this manager as its
 * StartManager. Every outcome reaches the caller only through the callback.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.SetUserPreferenceBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.SetUserPreferenceRequest
import jp.co.zalvetia.smart.Main.model.api.SetUserPreferenceResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * The constructor values are fixed for the manager's lifetime, so every attempt, including the
 * retry after a token refresh, sends the same request and reports to the same callback.
 */
class SetUserPreferenceManager(
    val context: Context,
    val preferences: SharedPreferences,
    val request: SetUserPreferenceRequest,
    val callback: (result: ConnectionHelper.Companion.Result<SetUserPreferenceResult>) -> Unit
): StartManager {

    /**
     * Entry point: runs the update directly with no previous process, which is why backProcess is
     * null.
     */
    public fun start(){
        startProcess(Constans.PROCESS_NAME.SET_USER_PREFERENCES,null)
    }

    override
    fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {
        LogUtils().d("processName: " + processName + "backProcess: " + backProcess)
        val manager = this
        // A new business logic object is built on every startProcess call, so the refresh branch
        // and its retry share one instance, but separate calls do not.
        val setUserPreferenceBusinessLogic = SetUserPreferenceBusinessLogic(manager, request)
        // backProcess is only logged here, and null is always passed as the business logic's
        // fourth argument.
        when(processName){
            Constans.PROCESS_NAME.SET_USER_PREFERENCES -> {
                LogUtils().d("PROCESS_NAME.SET_USER_PREFERENCES")
                setUserPreferenceBusinessLogic.start(context, preferences, Constans.PROCESS_NAME.SET_USER_PREFERENCES,
                        null, callback)
            }
            // Token-refresh path: builds a refresh-token grant from the client_id string resource
            // and the stored refresh token.
            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                var refreshTokenRequest = RefreshTokenRequest()
                refreshTokenRequest.setGrant_type(Constans.TOKEN_TYPE.TOKEN_REFRESH.getValue())
                val clientId = context.getString(R.string.client_id)
                refreshTokenRequest.setClient_id(clientId)
                // getString falls back to the empty default when no refresh token is stored under
                // that key.
                refreshTokenRequest.setRefresh_token(preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.getValue(), "").toString())
                val refreshTokenBusinessLogic = RefreshTokenBusinessLogic(manager, refreshTokenRequest)
                // The retry happens only inside this callback, so the update is resent only after
                // the refresh has finished with SUCCESS.
                refreshTokenBusinessLogic.start(context) { result ->
                    when (result.status) {
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            setUserPreferenceBusinessLogic.start(
                                context,
                                preferences,
                                Constans.PROCESS_NAME.SET_USER_PREFERENCES,
                                null,
                                callback
                            )
                        }
                        // On a failed or timed-out refresh the update is never sent, and the
                        // caller gets a result of the matching status with a null payload.
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            callback.invoke(ConnectionHelper.Companion.Result.failed(null))
                        }
                        // Any status other than the three handled here falls into the empty branch
                        // below, so the caller's callback is not invoked at all.
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            callback.invoke(ConnectionHelper.Companion.Result.timeout(null))
                        }
                        else -> {}
                    }
                }
            }
            else -> {
                // Any other process name is logged and then raises NullPointerException, so
                // callers may pass only SET_USER_PREFERENCES or USER_TOKEN_REFLESH.
                Log.e(javaClass.simpleName, "Not NextProcess")
                throw NullPointerException()
            }
        }
    }
}
