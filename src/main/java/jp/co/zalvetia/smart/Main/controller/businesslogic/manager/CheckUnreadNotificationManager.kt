/*
 * Runs the unread-notification check against the server and passes the result to the caller's
 * callback. If the user token has expired, it refreshes the token and runs the check once more.
 * startProcess picks a branch by process name. CHECK_UNREAD_NOTIFICATION runs the check directly.
 * USER_TOKEN_REFLESH first refreshes the token with the stored refresh token and then reruns the
 * check. Both branches share one business-logic instance, which receives this manager as its
 * StartManager, and both use the caller's callback.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.CheckUnreadNotificationBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.CheckUnreadNotificationRequest
import jp.co.zalvetia.smart.Main.model.api.CheckUnreadNotificationResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

class CheckUnreadNotificationManager(val context: Context, val preferences: SharedPreferences, val request: CheckUnreadNotificationRequest, val callback: (ConnectionHelper2.Companion.Result<CheckUnreadNotificationResult>) -> Unit): StartManager {
    /**
     * Entry point for callers; it starts with the check itself rather than with a token refresh.
     */
    fun startProcess(){
        startProcess(Constans.PROCESS_NAME.CHECK_UNREAD_NOTIFICATION, null)
    }

    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {

        LogUtils().d("processName: " + processName + "backProcess: " + backProcess)

        val logic = CheckUnreadNotificationBusinessLogic(this, request)

        // Any process name other than the two handled here reaches an empty branch, so the
        // callback is not invoked for it.
        when(processName){
            Constans.PROCESS_NAME.CHECK_UNREAD_NOTIFICATION ->{
                LogUtils().d("PROCESS_NAME.CHECK_UNREAD_NOTIFICATION")
                logic.start(context, preferences, Constans.PROCESS_NAME.CHECK_UNREAD_NOTIFICATION, null, callback)
            }
            Constans.PROCESS_NAME.USER_TOKEN_REFLESH ->{
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                // This local request shadows the constructor's request only inside this branch;
                // the logic created above still holds the notification request.
                var request : RefreshTokenRequest = RefreshTokenRequest()
                request.grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                request.client_id = context.getString(R.string.client_id)
                request.refresh_token = preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()
                RefreshTokenBusinessLogic(this, request).start(context)
                {
                    // The refresh result carries ConnectionHelper statuses, while the caller
                    // expects a ConnectionHelper2 result, so failure and timeout are mapped to
                    // failed or timeout results built with null arguments.
                    when(it.status){
                        ConnectionHelper.Companion.Result.Status.SUCCESS ->{
                            // After a successful refresh the check runs again with the same
                            // request and callback, so the caller receives the check's own result.
                            logic.start(context, preferences, Constans.PROCESS_NAME.CHECK_UNREAD_NOTIFICATION, null, callback)
                        }
                        ConnectionHelper.Companion.Result.Status.FAILED ->{
                            callback.invoke(ConnectionHelper2.Companion.Result.failed(null, null))
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT ->{
                            callback.invoke(ConnectionHelper2.Companion.Result.timeout(null, null))
                        }
                    }
                }
            }
            else ->{}
        }



    }
}
