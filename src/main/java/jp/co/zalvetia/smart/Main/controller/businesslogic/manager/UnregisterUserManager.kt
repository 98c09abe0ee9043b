/*
 * Sends an unregister-user request and, when asked for the token-refresh process, first obtains a
 * new token and then sends the unregister request again. Callers use the no-argument startProcess.
 * That call enters the REGISTER_USER branch, which is the branch that runs the unregister business
 * logic. The manager passes itself to that business logic as its StartManager. Results, including
 * refresh failures, go back only through the callback given at construction.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.UnregisterUserBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.UnregisterUserRequest
import jp.co.zalvetia.smart.Main.model.api.UnregisterUserResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

class UnregisterUserManager(
    val context: Context,
    val preferences: SharedPreferences,
    val request: UnregisterUserRequest,
    val callback: (result: ConnectionHelper.Companion.Result<UnregisterUserResult>) -> Unit
): StartManager {

    /**
     * The no-argument overload is this class's entry point; it selects REGISTER_USER with no
     * previous process.
     */
    fun startProcess() {
        startProcess(Constans.PROCESS_NAME.REGISTER_USER,null)
    }

    override
    fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {
        LogUtils().d("processName: " + processName + "backProcess: " + backProcess)
        val manager = this
        // Built once per startProcess call, so a successful refresh retries the request through
        // this same instance.
        var unregisterUserBusinessLogic = UnregisterUserBusinessLogic(manager, request)
        when(processName){
            // REGISTER_USER is the process name this manager uses for unregistering, both here and
            // in the retry below.
            Constans.PROCESS_NAME.REGISTER_USER -> {
                LogUtils().d("REGISTER_USER.GET_USER_INFO")
                unregisterUserBusinessLogic.start(context,preferences, Constans.PROCESS_NAME.REGISTER_USER,null,callback)
            }
            // Builds a refresh-token grant from the client_id resource and the refresh token saved
            // in preferences, which becomes the empty default if none is saved.
            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")

                var refreshTokenRequest = RefreshTokenRequest()
                refreshTokenRequest.setGrant_type(Constans.TOKEN_TYPE.TOKEN_REFRESH.getValue())
                val clientId = context.getString(R.string.client_id)
                refreshTokenRequest.setClient_id(clientId)
                refreshTokenRequest.setRefresh_token(preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.getValue(),"").toString())
                val refreshTokenBusinessLogic = RefreshTokenBusinessLogic(manager, refreshTokenRequest)
                // The unregister request is resent only from inside this callback, after the
                // refresh reports SUCCESS.
                refreshTokenBusinessLogic.start(context){ result ->
                    when(result.status){
                        ConnectionHelper.Companion.Result.Status.SUCCESS ->{
                            unregisterUserBusinessLogic.start(context,preferences, Constans.PROCESS_NAME.REGISTER_USER,null,callback)
                        }
                        // If the refresh fails or times out, nothing is sent, and the caller
                        // receives a result of the same status carrying null.
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            callback.invoke(ConnectionHelper.Companion.Result.failed(null))
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            // Any other refresh status reaches the empty branch below, and then no
                            // result is delivered to the caller.
                            callback.invoke(ConnectionHelper.Companion.Result.timeout(null))
                        }
                        else -> {}
                    }
                }
            }
            else -> {
                // Process names other than REGISTER_USER and USER_TOKEN_REFLESH are logged and
                // then raise NullPointerException.
                Log.e(this::class.java.simpleName, "Not NextProcess")
                throw NullPointerException()
            }
        }
    }
}
