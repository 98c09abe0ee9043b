/*
 * Sends a hire-order dispatch request, with an optional token refresh in front of it.
 * HIRE_ORDER_DISPATCH runs HireOrderDispatchBusinessLogic at once. USER_TOKEN_REFLESH refreshes
 * the token with the stored refresh token, then repeats the dispatch only on success. The direct
 * branch forwards the caller's processName and backProcess, while the retry after a refresh passes
 * null as backProcess.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.Constans.TOKEN_TYPE
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.HireOrderDispatchBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * Constructor values are private and are reused by each startProcess call and by the post-refresh
 * retry.
 */
class HireOrderDispatchManager(private val context: Context,
                               private val preferences: SharedPreferences,
                               private val request: HireOrderDispatchRequest,
                               private val callback: (ConnectionHelper.Companion.Result<HireOrderDispatchResult>) -> Unit) : StartManager {

    override fun startProcess(processName: PROCESS_NAME, backProcess: PROCESS_NAME?) {
        LogUtils().d("processName: $processName" +
                ", backProcess: $backProcess")

        // Created once per call and shared by both branches, so the retry sends the same request
        // object to the same callback.
        val logic = HireOrderDispatchBusinessLogic(this, request)

        // processName が不正な場合はエラー
        when {
            processName === PROCESS_NAME.HIRE_ORDER_DISPATCH -> {
                LogUtils().d("PROCESS_NAME.HIRE_ORDER_DISPATCH")
                // processName is necessarily HIRE_ORDER_DISPATCH on this branch. backProcess goes
                // through unchanged, unlike the retry below.
                logic.start(context, preferences, processName, backProcess, callback)
            }
            processName === PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                val tokenRequest = RefreshTokenRequest()
                tokenRequest.grant_type = TOKEN_TYPE.TOKEN_REFRESH.value
                tokenRequest.client_id = context.getString(R.string.client_id)
                // A missing refresh token falls back to the empty-string default.
                tokenRequest.refresh_token = preferences.getString(PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()

                val tokenlogic = RefreshTokenBusinessLogic(this, tokenRequest)
                tokenlogic.start(context) {
                    when (it.status) {
                        // The retry passes null rather than the backProcess given to this
                        // startProcess call.
                        Result.Status.SUCCESS -> logic.start(context, preferences, PROCESS_NAME.HIRE_ORDER_DISPATCH, null, callback)
                        Result.Status.FAILED -> callback(Result.failed(null))
                        // TIMEOUT and FAILED both carry null data. A status outside these three
                        // leaves the callback uncalled.
                        Result.Status.TIMEOUT -> callback(Result.timeout(null))
                        else -> {
                        }
                    }
                }
            }
            else -> {
                Log.e(this.javaClass.simpleName, "Not Process Name")
                // The log text differs from the other managers, but the outcome is the same: an
                // unknown process name ends in a NullPointerException.
                throw NullPointerException()
            }
        }
    }
}
