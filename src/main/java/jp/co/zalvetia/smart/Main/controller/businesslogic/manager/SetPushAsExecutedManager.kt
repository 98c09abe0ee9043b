/*
 * Marks a push as executed on the server, refreshing the user token and trying again when
 * re-entered with USER_TOKEN_REFLESH. The parameterless startProcess always starts with
 * SET_PUSH_AS_EXECUTED. The override builds a SetPushAsExecutedBusinessLogic with this manager as
 * its StartManager and then branches on the name. A successful refresh restarts that same logic
 * object with the caller's callback. A failed or timed-out refresh is reported as a
 * ConnectionHelper2 result with nulls.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.Constans.TOKEN_TYPE
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.SetPushAsExecutedBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.SetPushAsExecutedRequest
import jp.co.zalvetia.smart.Main.model.api.SetPushAsExecutedResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * The callback expects ConnectionHelper2 results, while RefreshTokenBusinessLogic answers with
 * ConnectionHelper statuses; the refresh branch maps one to the other.
 */
class SetPushAsExecutedManager(val context: Context,
                               val preferences: SharedPreferences,
                               val request: SetPushAsExecutedRequest,
                               val callback: (ConnectionHelper2.Companion.Result<SetPushAsExecutedResult>) -> Unit): StartManager {

    /**
     * Entry point for callers; the first attempt is always SET_PUSH_AS_EXECUTED with a null back
     * process.
     */
    fun startProcess() {
        startProcess(PROCESS_NAME.SET_PUSH_AS_EXECUTED, null)
    }

    /**
     * Only SET_PUSH_AS_EXECUTED and USER_TOKEN_REFLESH are handled; any other name reaches else
     * and returns without calling the callback.
     */
    override fun startProcess(processName: PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {

        LogUtils().d("processName: ${processName}" + "backProcess: ${backProcess}")
        // This is built ahead of the when so that the retry after a refresh reuses the same
        // instance and request.
        val businessLogic =
            SetPushAsExecutedBusinessLogic(
                this,
                request
            )
        when (processName) {


            PROCESS_NAME.SET_PUSH_AS_EXECUTED -> {
                LogUtils().d("PROCESS_NAME.SET_PUSH_AS_EXECUTED")
                businessLogic.start(
                    context,
                    preferences,
                    PROCESS_NAME.SET_PUSH_AS_EXECUTED,
                    null,
                    callback
                )
            }
            PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")

                val refreshTokenRequest = RefreshTokenRequest()
                refreshTokenRequest.grant_type = TOKEN_TYPE.TOKEN_REFRESH.getValue()
                refreshTokenRequest.client_id =
                    context.getString(R.string.client_id)
                // When no refresh token is stored, the empty-string default is used and still sent
                // in the request.
                var refreshToken = preferences
                    .getString(PREFERENCES_CODE.REFRESH_TOKEN.getValue(), "")
                refreshTokenRequest.refresh_token = refreshToken.toString()

                val refreshTokenlogic =
                    RefreshTokenBusinessLogic(
                        this,
                        refreshTokenRequest
                    )

                // The refresh call takes only the context, and its status alone decides whether
                // the push request is sent again.
                refreshTokenlogic.start(context) { response ->

                    when (response.status) {
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> businessLogic.start(
                            context,
                            preferences,
                            PROCESS_NAME.SET_PUSH_AS_EXECUTED,
                            null,
                            callback
                        )
                        // FAILED and TIMEOUT each pass null for both arguments of the
                        // ConnectionHelper2 factory; any status not listed leaves the callback
                        // uncalled.
                        ConnectionHelper.Companion.Result.Status.FAILED -> callback.invoke(
                            ConnectionHelper2.Companion.Result.failed(null, null)
                        )
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> callback.invoke(
                            ConnectionHelper2.Companion.Result.timeout(null, null)
                        )
                        else -> Unit
                    }
                }
            }
            else -> Unit
        }
    }
}
