/*
 * Fetches user preferences through a step picked by process name. GET_USER_PREFERENCES hands the
 * request straight to GetUserPreferenceBusinessLogic. USER_TOKEN_REFLESH first runs
 * RefreshTokenBusinessLogic with the stored refresh token and repeats the same fetch only when the
 * refresh succeeds. Both paths share one business-logic instance built per call, and each outcome
 * the manager reports goes through the single callback given at construction.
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
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetUserPreferenceBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetUserPreferenceRequest
import jp.co.zalvetia.smart.Main.model.api.GetUserPreferenceResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * The constructor values are kept for the manager's lifetime and reused by every startProcess
 * call, including the retry after a token refresh.
 */
class GetUserPreferenceManager(
        val context: Context,
        val preferences: SharedPreferences,
        val request: GetUserPreferenceRequest,
        val callback: (ConnectionHelper.Companion.Result<GetUserPreferenceResult>) -> Unit
) : StartManager {

    override fun startProcess(processName: PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {
        LogUtils().d("processName: $processName" +
                "backProcess: $backProcess")

        // Built before the branch so the refresh path can reuse the same request and callback. The
        // business logic receives this manager as its StartManager.
        val logic = GetUserPreferenceBusinessLogic(this, request)

        when {
            processName === PROCESS_NAME.GET_USER_PREFERENCES -> {
                LogUtils().d("PROCESS_NAME.GET_USER_PREFERENCES")
                // The incoming backProcess is not forwarded here; null is always passed.
                logic.start(context, preferences, PROCESS_NAME.GET_USER_PREFERENCES, null, callback)
            }
            processName === PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                val tokenRequest = RefreshTokenRequest()
                tokenRequest.grant_type = TOKEN_TYPE.TOKEN_REFRESH.value
                tokenRequest.client_id = context.getString(R.string.client_id)
                // When no refresh token is stored, the default empty string is sent as the token.
                tokenRequest.refresh_token = preferences.getString(PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()

                val tokenlogic = RefreshTokenBusinessLogic(this, tokenRequest)
                tokenlogic.start(context) {
                    // Only SUCCESS repeats the fetch. FAILED and TIMEOUT reach the caller with a
                    // null payload. Any other status ends the chain without calling the callback
                    // at all.
                    when (it.status) {
                        Result.Status.SUCCESS -> logic.start(context, preferences, PROCESS_NAME.GET_USER_PREFERENCES, null, callback)
                        Result.Status.FAILED -> callback(Result.failed(null))
                        Result.Status.TIMEOUT -> callback(Result.timeout(null))
                        else -> {
                        }
                    }
                }
            }
            else -> {
                Log.e(this.javaClass.simpleName, "Not NextProcess")
                // Any process name other than the two above is logged and then raised as a
                // NullPointerException, so callers must pass one of them.
                throw NullPointerException()
            }
        }
    }
}
