/*
 * Adds a favourite location through AddFavoriteLocationBusinessLogic and can refresh the user
 * token before retrying. startProcess dispatches on the process name. ADD_FAVORITE_LOCATION sends
 * the request at once. USER_TOKEN_REFLESH builds a refresh-token request from resources and
 * preferences, and on success sends the same request again. Unlike the credit-card managers, a
 * failed or timed-out refresh is reported with the same ConnectionHelper result type the add call
 * uses, and unknown process names end in an exception rather than silence.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.AddFavoriteLocationBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.AddFavoriteLocationRequest
import jp.co.zalvetia.smart.Main.model.api.AddFavoriteLocationResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * Adds a favourite location. It reports through ConnectionHelper.Companion.Result with a nullable result.
 * With no no-argument entry point, callers must pass ADD_FAVORITE_LOCATION themselves.
 */
class AddFavoriteLocationManager(
    val context: Context,
    val preferences: SharedPreferences,
    val request: AddFavoriteLocationRequest,
    val callback: (result: ConnectionHelper.Companion.Result<AddFavoriteLocationResult>) -> Unit
) : StartManager {

    /**
     * The backProcess argument only appears in the log line. The backProcess passed on is always
     * ADD_FAVORITE_LOCATION.
     */
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {

        LogUtils().d("processName: ${processName}backProcess: $backProcess")

        // Creating this before dispatch lets the refresh callback reuse the same business-logic
        // object and request for its retry.
        val addFavoriteLocationBusinessLogic = AddFavoriteLocationBusinessLogic(this,request)
        when (processName) {
            Constans.PROCESS_NAME.ADD_FAVORITE_LOCATION -> {
                LogUtils().d("PROCESS_NAME.SET_USER_PREFERENCES")
                addFavoriteLocationBusinessLogic.start(context = context,
                    preferences = preferences,
                    backProcess =  Constans.PROCESS_NAME.ADD_FAVORITE_LOCATION,
                    nextProcess = null,
                    callback =callback)
            }

            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                val refreshTokenRequest = RefreshTokenRequest()
                refreshTokenRequest.grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                refreshTokenRequest.client_id = context.getString(R.string.client_id)
                // The refresh grant type, the client_id string resource and the stored refresh
                // token make up the request. An absent token yields the empty default.
                refreshTokenRequest.refresh_token =
                    preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "")
                        .toString()
                // Refresh the user token, then retry the original request on success
                RefreshTokenBusinessLogic(this, refreshTokenRequest).start(context) {
                    // SUCCESS repeats the add with the original callback. FAILED and TIMEOUT call
                    // back with single-argument failed and timeout results carrying null. Any
                    // other status leaves the callback uncalled.
                    when (it.status) {
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            addFavoriteLocationBusinessLogic.start(
                                context = context,
                                preferences = preferences,
                                backProcess =  Constans.PROCESS_NAME.ADD_FAVORITE_LOCATION,
                                nextProcess = null,
                                callback =callback)
                        }
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            callback(ConnectionHelper.Companion.Result.failed(null))
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            callback(ConnectionHelper.Companion.Result.timeout(null))
                        }
                        else -> { }
                    }
                }
            }

            else -> {
                // Any process name other than ADD_FAVORITE_LOCATION or USER_TOKEN_REFLESH is
                // logged at error level under the class's simple name.
                Log.e(this.javaClass.simpleName,"Not NextProcess")
                // The thrown NullPointerException reaches the caller of startProcess, and the
                // callback is not invoked for this case.
                throw NullPointerException()
            }

        }

    }

}
