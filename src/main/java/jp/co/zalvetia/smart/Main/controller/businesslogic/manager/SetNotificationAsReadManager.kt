/*
 * Sends a mark-notification-as-read request and can resend it after a token refresh when the flow
 * is re-entered with USER_TOKEN_REFLESH. The no-argument startProcess always begins with
 * SET_NOTIFICATION_AS_READ. The overriding startProcess builds a
 * SetNotificationAsReadBusinessLogic, with this manager as its StartManager, and branches on the
 * process name. After a successful refresh, the same business-logic instance is started again with
 * the original callback. A failed or timed-out refresh is turned into a ConnectionHelper2 result
 * with null arguments.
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
import jp.co.zalvetia.smart.Main.controller.businesslogic.SetNotificationAsReadBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.SetNotificationAsReadRequest
import jp.co.zalvetia.smart.Main.model.api.SetNotificationAsReadResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * The callback takes ConnectionHelper2 results, but the refresh step reports ConnectionHelper
 * statuses, so the refresh branch translates between the two types.
 */
class SetNotificationAsReadManager(val context: Context,
                                   val preferences: SharedPreferences,
                                   val request: SetNotificationAsReadRequest,
                                   val callback: (ConnectionHelper2.Companion.Result<SetNotificationAsReadResult>) -> Unit): StartManager {

    /**
     * Callers need not pick a process name; the first attempt always goes out with no back
     * process.
     */
    fun startProcess() {
        startProcess(PROCESS_NAME.SET_NOTIFICATION_AS_READ, null)
    }

    /**
     * Names other than the two handled here, for example GET_ACCESS_TOKEN, fall through to else
     * and do nothing, so the callback is never invoked for them.
     */
    override fun startProcess(processName: PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {

        LogUtils().d("processName: ${processName}" + "backProcess: ${backProcess}")
        // This is created before the branch so that the refresh callback can start this very
        // instance, with the unchanged request.
        val businessLogic =
            SetNotificationAsReadBusinessLogic(
                this,
                request
            )
        when (processName) {

            PROCESS_NAME.SET_NOTIFICATION_AS_READ -> {
                LogUtils().d("PROCESS_NAME.SET_NOTIFICATION_AS_READ")
                businessLogic.start(
                    context,
                    preferences,
                    PROCESS_NAME.SET_NOTIFICATION_AS_READ,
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
                // A missing refresh-token key yields the empty-string default, which is sent as
                // refresh_token as it is.
                var refreshToken = preferences
                    .getString(PREFERENCES_CODE.REFRESH_TOKEN.getValue(), "")
                refreshTokenRequest.refresh_token = refreshToken.toString()

                val refreshTokenlogic =
                    RefreshTokenBusinessLogic(
                        this,
                        refreshTokenRequest
                    )

                // The refresh status picks the next step. SUCCESS resends the read request, FAILED
                // and TIMEOUT end the flow, and any other status invokes no callback.
                refreshTokenlogic.start(context) { response ->

                    when (response.status) {
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> businessLogic.start(
                            context,
                            preferences,
                            PROCESS_NAME.SET_NOTIFICATION_AS_READ,
                            null,
                            callback
                        )
                        // The two-argument ConnectionHelper2 factories get null for both arguments
                        // here, the same for failure and for timeout.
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
