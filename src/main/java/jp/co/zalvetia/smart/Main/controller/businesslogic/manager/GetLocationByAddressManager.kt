/*
 * Resolves an address to a location by starting GetLocationByAddressBusinessLogic with the request
 * held by this manager. startProcess handles GET_LOCATION_BY_ADDRESS by calling the logic
 * directly. It handles USER_TOKEN_REFLESH by first refreshing the access token from the stored
 * refresh token and then making the same call. Results of both paths, including refresh failure or
 * timeout, reach the constructor's callback. start() is the plain entry point and begins with the
 * direct lookup.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetLocationByAddressBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressRequest
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

class GetLocationByAddressManager(val context: Context, val preferences : SharedPreferences, val request: GetLocationByAddressRequest, val callback: (result: ConnectionHelper.Companion.Result<GetLocationByAddressResult>) -> Unit) : StartManager {
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {
        LogUtils().d("processName: " + processName + "backProcess: " + backProcess)
        val manager = this
        // One logic instance per startProcess call. The refresh handler closes over it, so the
        // post-refresh lookup uses the same request object.
        val logic = GetLocationByAddressBusinessLogic(manager, request)
        when (processName) {
            Constans.PROCESS_NAME.GET_LOCATION_BY_ADDRESS -> {
                LogUtils().d("PROCESS_NAME.GET_LOCATION_BY_ADDRESS")
                // The process name is fixed and no back process is passed on the direct path.
                logic.start(context, preferences, Constans.PROCESS_NAME.GET_LOCATION_BY_ADDRESS, null, callback)
            }
            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")

                // アクセストークンのリフレッシュ
                val requestRefreshToken = RefreshTokenRequest()
                requestRefreshToken.setGrant_type(Constans.TOKEN_TYPE.TOKEN_REFRESH.value)
                requestRefreshToken.setClient_id(context.getString(R.string.client_id))
                // Builds the refresh request from the grant type, the client id resource and the
                // saved refresh token. An absent token becomes an empty string.
                requestRefreshToken.setRefresh_token(preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString())
                RefreshTokenBusinessLogic(manager, requestRefreshToken).start(context) { result ->
                    when (result.status) {
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            // Reached only after the refresh reports SUCCESS. It then repeats the
                            // direct lookup with the original callback.
                            logic.start(context, preferences, Constans.PROCESS_NAME.GET_LOCATION_BY_ADDRESS, null, callback)
                        }
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            // Refresh errors end the flow here: the callback gets a failed or
                            // timeout result with null data instead of a location.
                            callback(ConnectionHelper.Companion.Result.failed(null))
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            callback(ConnectionHelper.Companion.Result.timeout(null))
                        }
                    }
                }
            }
            else -> {
                // Any process name besides the two handled ones is logged as an error.
                Log.e(javaClass.simpleName, "Not NextProcess")
                // The throw propagates out of startProcess, and out of start() if called through
                // it, with no callback invocation.
                throw NullPointerException()
            }
        }
    }
    /**
     * Equivalent to calling startProcess with GET_LOCATION_BY_ADDRESS and no back process.
     */
    fun start() {
        startProcess(Constans.PROCESS_NAME.GET_LOCATION_BY_ADDRESS, null)
    }
}
