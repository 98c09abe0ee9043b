/*
 * Sends a password-reset mail through SendResetPasswordMailBusinessLogic, optionally after
 * obtaining a client access token. Each startProcess call creates one business logic instance from
 * this manager and the constructor request. RESET_PASSWORD starts it directly, while
 * GET_ACCESS_TOKEN first runs GetAccessTokenBusinessLogic and starts the same instance only on
 * SUCCESS. Results reach the caller only through the constructor callback.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetAccessTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.SendResetPasswordMailBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.SendResetPasswordMailRequest
import jp.co.zalvetia.smart.Main.model.api.SendResetPasswordMailResult
import jp.co.zalvetia.smart.Main.model.common.AccessTokenRequest

/**
 * パスワードリセットメール送信のマネージャークラス
 */
class SendResetPasswordMailManager(
    val context: Context,
    val preferences: SharedPreferences,
    val request: SendResetPasswordMailRequest,
    val callback: (ConnectionHelper.Companion.Result<SendResetPasswordMailResult>) -> Unit) : StartManager {

    /**
     * The incoming backProcess is only logged. Both branches start the mail send with
     * RESET_PASSWORD as nextProcess and null as backProcess.
     */
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {
        LogUtils().d("processName: $processName" + "backProcess: $backProcess")
        val mgr = this
        // パスワードリセットメールを送信
        val sendResetPasswordMailBusinessLogic = SendResetPasswordMailBusinessLogic(mgr, this.request)

        when(processName) {
            Constans.PROCESS_NAME.RESET_PASSWORD -> {
                LogUtils().d("PROCESS_NAME.RESET_PASSWORD")
                // The caller's callback is handed straight to the business logic, so its result is
                // delivered unchanged.
                sendResetPasswordMailBusinessLogic.start(
                    context = context,
                    preferences = preferences,
                    nextProcess = Constans.PROCESS_NAME.RESET_PASSWORD,
                    backProcess = null, callback = callback)
            }
            Constans.PROCESS_NAME.GET_ACCESS_TOKEN -> {
                // アクセストークン情報を取得
                val accessTokenRequest = AccessTokenRequest()
                // The token request carries the TOKEN grant type plus the client id and secret
                // taken from string resources.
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
                    // Only SUCCESS continues to the mail send. FAILED and TIMEOUT become a failed
                    // or timeout result with null data for the caller. Any other status hits the
                    // empty else, so the callback is not called at all.
                    when (it.status) {
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            // パスワードリセットメールを送信
                            sendResetPasswordMailBusinessLogic.start(
                                context = context,
                                preferences = preferences,
                                nextProcess = Constans.PROCESS_NAME.RESET_PASSWORD,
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
                        else -> {}
                    }
                }
            }
            else -> {
                // Unknown process names are logged and end in a NullPointerException.
                Log.e(this::class.java.simpleName, "Not NextProcess")
                throw NullPointerException()
            }
        }
    }
}
