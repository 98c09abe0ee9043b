/*
 * Runs the landmark lookup as a StartManager, and startProcess chooses a path from the process
 * name it is given. GET_LANDMARK starts GetLandmarkBusinessLogic right away. USER_TOKEN_REFLESH
 * first sends a refresh-token request and then, only on success, repeats the same landmark
 * request. Every outcome that reaches the caller goes through the callback supplied at
 * construction.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetLandmarkBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.LandmarkRequest
import jp.co.zalvetia.smart.Main.model.api.LandmarkResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

class GetLandmarkManager(val context: Context, val preferences : SharedPreferences, val request: LandmarkRequest, val callback: (result: ConnectionHelper.Companion.Result<LandmarkResult>) -> Unit) : StartManager {
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {
        LogUtils().d("processName: " + processName + "backProcess: " + backProcess)
        val manager = this
        // Built before the branch so that the refresh path's success handler reuses this same
        // logic object and request.
        val logic = GetLandmarkBusinessLogic(
            manager,
            request
        )
        when (processName) {
            Constans.PROCESS_NAME.GET_LANDMARK -> {
                LogUtils().d("PROCESS_NAME.GET_LANDMARK")
                logic.start(context, preferences, Constans.PROCESS_NAME.GET_LANDMARK, null, callback)
            }
            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")

                // アクセストークンのリフレッシュ
                val requestRefreshToken = RefreshTokenRequest()
                // The refresh request carries the grant type, the client id from resources and the
                // stored refresh token. A token missing from preferences is sent as an empty
                // string.
                requestRefreshToken.setGrant_type(Constans.TOKEN_TYPE.TOKEN_REFRESH.value)
                requestRefreshToken.setClient_id(context.getString(R.string.client_id))
                requestRefreshToken.setRefresh_token(preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString())
                RefreshTokenBusinessLogic(manager, requestRefreshToken).start(context) { result ->
                    when (result.status) {
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            // After a successful refresh, the landmark call runs with the caller's
                            // callback and no back process.
                            logic.start(context, preferences, Constans.PROCESS_NAME.GET_LANDMARK, null, callback)
                        }
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            // A failed or timed-out refresh ends the chain here: the caller gets
                            // that status with null data, and no landmark call is made.
                            callback(ConnectionHelper.Companion.Result.failed(null))
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            callback(ConnectionHelper.Companion.Result.timeout(null))
                        }
                    }
                }
            }
            else -> {}
        }
    }
}
