/*
 * Requests an app key and delivers the result to a callback supplied by the caller. When
 * startProcess is entered through the access-token branch, it first obtains an access token. That
 * branch uses client credentials, with the client id and secret taken from string resources,
 * instead of a stored refresh token. On success it runs the same app key request. Unlike the other
 * managers, an unrecognised process name is logged as an error and then an exception is thrown
 * instead of being ignored.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetAccessTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetAppKeyBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetAppkeyRequest
import jp.co.zalvetia.smart.Main.model.api.GetAppkeyResult
import jp.co.zalvetia.smart.Main.model.common.AccessTokenRequest

/**
 * APPキー取得
 */
class GetAppKeyManager(
    val context: Context,
    val preferences: SharedPreferences,
    val request: GetAppkeyRequest,
    val callback: (result: ConnectionHelper.Companion.Result<GetAppkeyResult>) -> Unit
) : StartManager {

    /**
     * processName decides whether the app key is fetched directly or after an access token.
     * backProcess is used only in the log line.
     */
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {
        LogUtils().d("processName: $processName" + "backProcess: " + backProcess)

        // Created before the dispatch so that the direct fetch and the fetch after the token share
        // one instance built from the caller's request.
        val appKeyLogic =
            GetAppKeyBusinessLogic(
                this,
                request
            )

        when (processName) {

            // APPキー取得
            Constans.PROCESS_NAME.GET_APP_KEY -> {
                LogUtils().d("PROCESS_NAME.GET_AIRPORT_TRANSFER_FARE")
                // Direct path: the caller's callback receives whatever result the app key logic
                // reports.
                appKeyLogic.start(context, preferences, Constans.PROCESS_NAME.GET_APP_KEY, null, callback)
            }
            // アクセストークン取得
            Constans.PROCESS_NAME.GET_ACCESS_TOKEN -> {
                // The client-credentials request reads both the client id and the client secret
                // from string resources, so no stored token goes into it.
                val accessTokenRequest = AccessTokenRequest().apply {
                    this.grant_type = Constans.TOKEN_TYPE.TOKEN.value
                    this.client_id = context.getString(R.string.client_id)
                    this.client_secret = context.getString(R.string.client_secret)
                }
                // The token logic receives preferences and its own process name. Its result goes
                // to the anonymous function below, not to the caller's callback.
                GetAccessTokenBusinessLogic(this, accessTokenRequest).start(context, preferences, Constans.PROCESS_NAME.GET_ACCESS_TOKEN, null,
                    fun(result) {
                        when (result.status) {
                            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                                // A successful token request leads straight into the app key
                                // request with a null backProcess.
                                appKeyLogic.start(
                                    context,
                                    preferences,
                                    Constans.PROCESS_NAME.GET_APP_KEY,
                                    null,
                                    callback
                                )
                            }
                            ConnectionHelper.Companion.Result.Status.FAILED -> {
                                // If the token request fails or times out, the app key request is
                                // skipped and the caller gets a result of the same status carrying
                                // null.
                                callback.invoke(
                                    ConnectionHelper.Companion.Result.failed(
                                        null
                                    )
                                )
                            }
                            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                                callback.invoke(
                                    ConnectionHelper.Companion.Result.timeout(
                                        null
                                    )
                                )
                            }
                        }
                    })
            }
            // 未対応の処理
            else -> {
                // This branch runs when startProcess gets a name this manager does not handle. The
                // error is logged under the class name and the call ends by throwing, so callers
                // must pass only GET_APP_KEY or GET_ACCESS_TOKEN.
                Log.e(this.javaClass.simpleName, "Not NextProcess")
                throw NullPointerException()
            }
        }
    }
}
