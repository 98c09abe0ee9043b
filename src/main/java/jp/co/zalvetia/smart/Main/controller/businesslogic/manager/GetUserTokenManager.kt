/*
 * Obtains a user token, optionally getting an access token first. GET_USER_TOKEN runs
 * GetUserTokenBusinessLogic directly. GET_ACCESS_TOKEN builds an access-token request from the
 * client id and secret in string resources, runs GetAccessTokenBusinessLogic, and chains into the
 * user-token step only on success. The caller's callback gets the user-token result, or a failure
 * or timeout with null data.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.Constans.TOKEN_TYPE
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetAccessTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetUserTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.common.AccessTokenRequest
import jp.co.zalvetia.smart.Main.model.common.UserTokenRequest
import jp.co.zalvetia.smart.Main.model.common.UserTokenResult

class GetUserTokenManager(val context: Context,
                          val preferences: SharedPreferences,
                          val request: UserTokenRequest, val callback: (ConnectionHelper.Companion.Result<UserTokenResult>) -> Unit) : StartManager {

    override fun startProcess(processName: PROCESS_NAME, backProcess: PROCESS_NAME?) {
        LogUtils().d("processName: $processName" +
                "backProcess: $backProcess")

        // One instance serves both branches, so the chained call after the access token uses the
        // same request and callback.
        val logic = GetUserTokenBusinessLogic(this, request)

        when {
            processName === PROCESS_NAME.GET_USER_TOKEN -> {
                LogUtils().d("PROCESS_NAME.GET_USER_TOKEN")
                logic.start(context, preferences, PROCESS_NAME.GET_USER_TOKEN, null, callback)
            }
            processName === PROCESS_NAME.GET_ACCESS_TOKEN -> {
                val tokenRequest = AccessTokenRequest()
                // Unlike the refresh path in sibling managers, this grant uses TOKEN_TYPE.TOKEN
                // and adds the client secret. No stored token is read from preferences.
                tokenRequest.grant_type = TOKEN_TYPE.TOKEN.value
                tokenRequest.client_id = context.getString(R.string.client_id)
                tokenRequest.client_secret = context.getString(R.string.client_secret)


                val accessTokenLogic = GetAccessTokenBusinessLogic(this, tokenRequest)
                // The access-token result itself is not forwarded to the caller; only its status
                // decides the next step.
                accessTokenLogic.start(context, preferences, PROCESS_NAME.GET_ACCESS_TOKEN, null) {
                    // SUCCESS chains into GET_USER_TOKEN with a null backProcess. FAILED and
                    // TIMEOUT report to the caller with null data, and other statuses end without
                    // any callback.
                    when (it.status) {
                        Result.Status.SUCCESS -> logic.start(context, preferences, PROCESS_NAME.GET_USER_TOKEN, null, callback)
                        Result.Status.FAILED -> callback(Result.failed(null))
                        Result.Status.TIMEOUT -> callback(Result.timeout(null))
                        else -> {
                        }
                    }
                }
            }
            else -> {
                Log.e(this.javaClass.simpleName, "Not NextProcess")
                // An unexpected process name is logged and then thrown as a NullPointerException.
                throw NullPointerException()
            }
        }
    }
}
