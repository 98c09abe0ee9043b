/*
 * Loads landmarks for a hire order by driving GetLandmarksForHireOrderBusinessLogic with the
 * request and callback fixed at construction. startProcess accepts exactly two process names. With
 * GET_LANDMARKS_FOR_HIRE_ORDER it starts the lookup. With USER_TOKEN_REFLESH it refreshes the
 * access token and then starts the same lookup. Any other name logs an error and throws, so
 * callers must pass one of those two values.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetLandmarksForHireOrderBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetLandmarksForHireOrderRequest
import jp.co.zalvetia.smart.Main.model.api.GetLandmarksForHireOrderResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

class GetLandmarksForHireOrderManager(private val context: Context, private val preferences: SharedPreferences, private val request: GetLandmarksForHireOrderRequest, private val callback: (result: ConnectionHelper.Companion.Result<GetLandmarksForHireOrderResult>) -> Unit) : StartManager {
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {
        LogUtils().d("processName: " + processName + ", backProcess: " + backProcess)

        val manager = this
        // Receives this manager and the request. Because it is shared by both branches, the retry
        // after a refresh sends an identical request.
        val logic = GetLandmarksForHireOrderBusinessLogic(manager, request)

        when (processName) {
            Constans.PROCESS_NAME.GET_LANDMARKS_FOR_HIRE_ORDER -> {
                LogUtils().d("PROCESS_NAME.GET_LANDMARKS_FOR_HIRE_ORDER")
                // Unlike the other managers, this path forwards the caller's processName and
                // backProcess as given instead of fixed values.
                logic.start(context, preferences, processName, backProcess, callback)
            }
            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                // アクセストークンのリフレッシュ
                val requestRefreshToken = RefreshTokenRequest()
                requestRefreshToken.setGrant_type(Constans.TOKEN_TYPE.TOKEN_REFRESH.value)
                requestRefreshToken.setClient_id(context.getString(R.string.client_id))
                // The refresh token is read from preferences with an empty-string default, so a
                // missing token still produces a request.
                requestRefreshToken.setRefresh_token(preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString())

                RefreshTokenBusinessLogic(manager, requestRefreshToken).start(context) { result ->
                    when (result.status) {
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            // The retry path does not keep the original backProcess: it uses the
                            // hire-order name and null.
                            logic.start(context, preferences, Constans.PROCESS_NAME.GET_LANDMARKS_FOR_HIRE_ORDER, null, callback)
                        }
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            // On FAILED or TIMEOUT the caller receives a result with that status
                            // and null data, and the lookup is skipped.
                            callback.invoke(ConnectionHelper.Companion.Result.failed(null))
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            callback.invoke(ConnectionHelper.Companion.Result.timeout(null))

                        }
                    }
                }
            }
            else -> {
                // Reached for any process name other than the two above. It logs under the class's
                // simple name before throwing.
                Log.e(javaClass.simpleName, "Not Process Name")
                // Throwing here stops startProcess synchronously, so the callback is never invoked
                // for an unsupported name.
                throw NullPointerException()
            }
        }
    }
}
