/*
 * Sends the FCM-token registration request and, when the flow is re-entered with a token process
 * name, first gets a new token and then retries the registration. Each startProcess call builds
 * one SetFcmTokenBusinessLogic, gives it this manager as its StartManager, and picks a branch by
 * processName. SET_FCM_TOKEN sends the request directly. GET_ACCESS_TOKEN and USER_TOKEN_REFLESH
 * run a token call first and start the same business logic with SET_FCM_TOKEN and the caller's
 * callback only when that call succeeds. A failed or timed-out token call reaches the caller as a
 * result built with null.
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
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetAccessTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.SetFcmTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.SetFcmTokenRequest
import jp.co.zalvetia.smart.Main.model.api.SetFcmTokenResult
import jp.co.zalvetia.smart.Main.model.common.AccessTokenRequest
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * Every branch of startProcess reads the same context, preferences, request and callback, so one
 * instance serves both the first attempt and the retry after a token call.
 */
class SetFcmTokenManager(val context: Context,
                         val preferences: SharedPreferences,
                         val request: SetFcmTokenRequest,
                         val callback: (ConnectionHelper.Companion.Result<SetFcmTokenResult>) -> Unit): StartManager {

    /**
     * backProcess is only logged here; no branch reads it.
     */
    override fun startProcess(processName: PROCESS_NAME, backProcess: PROCESS_NAME?) {

        LogUtils().d("processName: ${processName}" + "backProcess: ${backProcess}")
        // This instance is built before the branch is chosen, so the token branches later start
        // this same object, with the same request, when they retry SET_FCM_TOKEN.
        val businessLogic = SetFcmTokenBusinessLogic(this, request)
        when (processName) {
            PROCESS_NAME.SET_FCM_TOKEN -> {
                LogUtils().d("PROCESS_NAME.SET_FCM_TOKEN")
                // Null is passed as the back process and the caller's callback is forwarded
                // unchanged, so the registration result goes straight to whoever built this
                // manager.
                businessLogic.start(context, preferences, PROCESS_NAME.SET_FCM_TOKEN,null, callback)
            }
            PROCESS_NAME.GET_ACCESS_TOKEN -> {
                    // Builds an access-token request from the TOKEN grant type and the client id
                    // and client secret read from string resources.
                    val accessTokenRequest = AccessTokenRequest()
                accessTokenRequest.grant_type = TOKEN_TYPE.TOKEN.getValue()
                accessTokenRequest.client_id =
                    context.getString(R.string.client_id)
                accessTokenRequest.client_secret = context.getString(R.string.client_secret)
                val accessTokenBusinessLogic =
                    GetAccessTokenBusinessLogic(this, accessTokenRequest)
                accessTokenBusinessLogic.start(
                    context,
                    preferences,
                    PROCESS_NAME.GET_ACCESS_TOKEN,
                    null
                ) { response ->
                    when (response.status) {
                        // Only a successful token call leads to the registration being sent. For
                        // example, a TIMEOUT never reaches SetFcmTokenBusinessLogic and is
                        // reported to the caller as timeout(null) instead.
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> businessLogic.start(
                            context,
                            preferences,
                            PROCESS_NAME.SET_FCM_TOKEN,
                            null,
                            callback
                        )
                        ConnectionHelper.Companion.Result.Status.FAILED -> callback.invoke(
                            ConnectionHelper.Companion.Result.failed(null)
                        )
                        // Any other status falls into the empty else branch, so the caller's
                        // callback is not invoked at all for it.
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> callback.invoke(
                            ConnectionHelper.Companion.Result.timeout(null)
                        )
                        else -> Unit
                    }
                }
            }
            PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")

                val refreshTokenRequest = RefreshTokenRequest()
                refreshTokenRequest.grant_type = TOKEN_TYPE.TOKEN_REFRESH.getValue()
                refreshTokenRequest.client_id =
                    context.getString(R.string.client_id)
                // A missing refresh-token key falls back to the empty-string default, and that
                // value is still sent in the refresh request.
                val refreshToken = preferences
                    .getString(PREFERENCES_CODE.REFRESH_TOKEN.getValue(), "")
                refreshTokenRequest.refresh_token = refreshToken.toString()

                val getAccessTokenBusinessLogic =
                    RefreshTokenBusinessLogic(this, refreshTokenRequest)

                // This refresh call takes only the context. As in the access-token branch, its
                // status decides whether the registration is retried.
                getAccessTokenBusinessLogic.start(context) { response ->

                    when (response.status) {
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> businessLogic.start(
                            context,
                            preferences,
                            PROCESS_NAME.SET_FCM_TOKEN,
                            null,
                            callback
                        )
                        ConnectionHelper.Companion.Result.Status.FAILED -> callback.invoke(
                            ConnectionHelper.Companion.Result.failed(null)
                        )
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> callback.invoke(
                            ConnectionHelper.Companion.Result.timeout(null)
                        )
                        else -> Unit
                    }
                }
            }
            else -> {
                Log.e(javaClass.simpleName, "Not NextProcess")
                // Any process name other than the three handled here is logged and then ends in a
                // thrown NullPointerException. The two managers that follow ignore such names
                // instead.
                throw NullPointerException()
            }
        }
    }
}
