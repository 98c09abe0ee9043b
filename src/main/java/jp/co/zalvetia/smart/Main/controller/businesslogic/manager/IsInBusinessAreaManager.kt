/*
 * Checks whether a request falls inside the business area, with an optional token refresh first.
 * CHECK_IS_IN_BUSINESSAREA runs IsInBusinessAreaBusinessLogic directly. USER_TOKEN_REFLESH
 * refreshes with the stored refresh token and, on success, reruns the same check with the same
 * request and callback. Unlike its siblings, this manager adds a start() entry point that begins
 * at the check step with no back process.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.Constans.TOKEN_TYPE
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.IsInBusinessAreaBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaRequest
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

class IsInBusinessAreaManager(val context: Context,
                              val preferences: SharedPreferences,
                              val request: IsInBusinessAreaRequest, val callback: (ConnectionHelper.Companion.Result<IsInBusinessAreaResult>) -> Unit) : StartManager {

    /**
     * Convenience entry point, equivalent to startProcess(CHECK_IS_IN_BUSINESSAREA, null). To
     * begin with a refresh, call startProcess directly.
     */
    fun start() {
        startProcess(PROCESS_NAME.CHECK_IS_IN_BUSINESSAREA, null)
    }

    override fun startProcess(processName: PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {
        LogUtils().d("processName: $processName" +
                "backProcess: $backProcess")

        // The instance is built before choosing a branch so that the refresh callback below can
        // reuse it for the rerun.
        val logic = IsInBusinessAreaBusinessLogic(this, request)

        when {
            processName === PROCESS_NAME.CHECK_IS_IN_BUSINESSAREA -> {
                LogUtils().d("PROCESS_NAME.CHECK_IS_IN_BUSINESSAREA")
                // backProcess is never forwarded on this branch; null is passed regardless of what
                // the caller gave.
                logic.start(context, preferences, PROCESS_NAME.CHECK_IS_IN_BUSINESSAREA, null, callback)
            }
            processName === PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                val tokenRequest = RefreshTokenRequest()
                tokenRequest.grant_type = TOKEN_TYPE.TOKEN_REFRESH.value
                tokenRequest.client_id = context.getString(R.string.client_id)
                // A missing refresh token is sent as an empty string.
                tokenRequest.refresh_token = preferences.getString(PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()

                val tokenlogic = RefreshTokenBusinessLogic(this, tokenRequest)
                tokenlogic.start(context) {
                    when (it.status) {
                        // Only SUCCESS reruns the area check. FAILED and TIMEOUT reach the caller
                        // with null data, and any other status ends without invoking the callback.
                        Result.Status.SUCCESS -> logic.start(context, preferences, PROCESS_NAME.CHECK_IS_IN_BUSINESSAREA, null, callback)
                        Result.Status.FAILED -> callback(Result.failed(null))
                        Result.Status.TIMEOUT -> callback(Result.timeout(null))
                        else -> {
                        }
                    }
                }
            }
            else -> {
                Log.e(this.javaClass.simpleName, "Not NextProcess")
                // Process names other than the two handled here are logged and then raised as a
                // NullPointerException.
                throw NullPointerException()
            }
        }
    }
}
