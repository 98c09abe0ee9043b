/*
 * Saves device information through SendDeviceInfoBusinessLogic, optionally after obtaining a token
 * first. Each startProcess call builds one SendDeviceInfoBusinessLogic from this manager and the
 * constructor request. Every handled branch ends either by starting that send or by reporting
 * failure through the constructor callback. SEND_DEVICE_INFO sends at once, while GET_ACCESS_TOKEN
 * fetches a client access token and USER_TOKEN_REFLESH refreshes the user token, each sending only
 * on SUCCESS. The no-argument startProcess is the plain entry and begins at SEND_DEVICE_INFO.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetAccessTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.SendDeviceInfoBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.SendDeviceInfoRequest
import jp.co.zalvetia.smart.Main.model.api.SendDeviceInfoResult
import jp.co.zalvetia.smart.Main.model.common.AccessTokenRequest
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * デバイス情報保管のマネージャークラス
 */
class SendDeviceInfoManager(
    val context: Context,
    val preferences: SharedPreferences,
    val request: SendDeviceInfoRequest,
    val callback: (ConnectionHelper.Companion.Result<SendDeviceInfoResult>) -> Unit) : StartManager {

    /**
     * The incoming backProcess is only logged. Every call below passes null as backProcess, and
     * the send always uses SEND_DEVICE_INFO as nextProcess, whichever branch starts it.
     */
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {
        LogUtils().d("processName: $processName" + "backProcess: $backProcess")
        // The manager is captured here so that each business logic object built below receives it
        // as its StartManager, including those started inside the token callbacks.
        val mgr = this
        // デバイス情報を保存
        val sendDeviceInfoBusinessLogic = SendDeviceInfoBusinessLogic(mgr, request)

        when(processName) {
            Constans.PROCESS_NAME.SEND_DEVICE_INFO -> {
                LogUtils().d("PROCESS_NAME.GET_AIRPORT_TRANSFER_FARE")
                // デバイス情報を保管
                sendDeviceInfoBusinessLogic.start(
                    context = context,
                    preferences = preferences,
                    nextProcess = Constans.PROCESS_NAME.SEND_DEVICE_INFO,
                    backProcess = null, callback = callback)
            }
            Constans.PROCESS_NAME.GET_ACCESS_TOKEN -> {
                // アクセストークン情報を取得
                val accessTokenRequest = AccessTokenRequest()
                // The access-token request uses the TOKEN grant type together with the client id
                // and secret read from string resources.
                accessTokenRequest.grant_type = Constans.TOKEN_TYPE.TOKEN.value
                val client_id = context.getString(R.string.client_id)
                accessTokenRequest.client_id = client_id
                val client_secret = context.getString(R.string.client_secret)
                accessTokenRequest.client_secret = client_secret

                GetAccessTokenBusinessLogic(mgr,accessTokenRequest).start(
                    context = context,
                    preferences = preferences,
                    nextProcess = Constans.PROCESS_NAME.GET_ACCESS_TOKEN,
                    backProcess = null){
                    // The token result goes to this lambda, not to the caller. Statuses other than
                    // SUCCESS, FAILED and TIMEOUT fall into the empty else branch, so the caller's
                    // callback is never invoked for them.
                    when (it.status) {
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            sendDeviceInfoBusinessLogic.start(
                                context = context,
                                preferences = preferences,
                                nextProcess = Constans.PROCESS_NAME.SEND_DEVICE_INFO,
                                backProcess = null, callback = callback)
                        }
                        // A failed token fetch is reported to the caller as a failed result with
                        // null data, and the send is not attempted.
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            // 成功時処理失敗で最上位に通知
                            callback(ConnectionHelper.Companion.Result.failed(null))
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            // 成功時処理失敗で最上位に通知
                            callback(ConnectionHelper.Companion.Result.timeout(null))
                        }
                        else -> {}
                    }
                }
            }
            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                // リフレッシュトークンを取得
                val refreshTokenRequest = RefreshTokenRequest()
                refreshTokenRequest.grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                val clientId = context.getString(R.string.client_id)
                refreshTokenRequest.client_id = clientId
                // The refresh token stored in preferences is read here; when none is stored, the
                // empty-string default is sent instead.
                refreshTokenRequest.refresh_token = preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value,"").toString()
                // RefreshTokenBusinessLogic is started with only the context. Its result status is
                // handled the same way as in the access-token branch above.
                RefreshTokenBusinessLogic(mgr,refreshTokenRequest).start(
                    context = context){
                    when (it.status) {
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            // デバイス情報を保管
                            sendDeviceInfoBusinessLogic.start(
                                context = context,
                                preferences = preferences,
                                nextProcess = Constans.PROCESS_NAME.SEND_DEVICE_INFO,
                                backProcess = null, callback = callback)
                        }
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            // 成功時処理失敗で最上位に通知
                            callback(ConnectionHelper.Companion.Result.failed(null))
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            // 成功時処理失敗で最上位に通知
                            callback(ConnectionHelper.Companion.Result.timeout(null))
                        }
                        else ->{}
                    }
                }
            }
            else -> {
                // Any other process name is logged and rejected with a NullPointerException.
                Log.e(this::class.java.simpleName, "Not NextProcess")
                throw NullPointerException()
            }
        }
    }
    /**
     * プロセススタート
     * デバイス情報登録処理設定
     * 必須
     */
    fun startProcess() {
        // Starts directly at the send step; the token steps run only when startProcess is called
        // with their process names.
        startProcess(Constans.PROCESS_NAME.SEND_DEVICE_INFO, null)
    }
}
