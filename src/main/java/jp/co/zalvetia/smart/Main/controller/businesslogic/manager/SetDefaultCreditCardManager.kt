/*
 * Changes the default credit card through SetDefaultCreditCardBusinessLogic, optionally after
 * refreshing the user token. Each startProcess call builds one business logic instance from this
 * manager and the constructor request. SET_DEFAULT_CREDIT_CARD starts it at once, while
 * USER_TOKEN_REFLESH runs RefreshTokenBusinessLogic and starts the same instance on SUCCESS. The
 * callback is typed with ConnectionHelper2's Result, but the refresh step reports with
 * ConnectionHelper's Result, so failures are rebuilt in the ConnectionHelper2 form.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.SetDefaultCreditCardBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.SetDefaultCreditCardRequest
import jp.co.zalvetia.smart.Main.model.api.SetDefaultCreditCardResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * デフォルトのクレジットカード変更のマネージャークラス
 */
class SetDefaultCreditCardManager(
    val context: Context,
    val preferences: SharedPreferences,
    val request: SetDefaultCreditCardRequest,
    val callback: (ConnectionHelper2.Companion.Result<SetDefaultCreditCardResult>) -> Unit) : StartManager {

    /**
     * backProcess is only logged. Both paths start the change with SET_DEFAULT_CREDIT_CARD as
     * nextProcess and null as backProcess.
     */
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {
        LogUtils().d("processName: $processName" + "backProcess: $backProcess")
        val mgr = this
        // デフォルトのクレジットカードを変更する
        val setDefaultCreditCardBusinessLogic = SetDefaultCreditCardBusinessLogic(mgr, this.request)

        // Process names other than the two handled fall to an empty else, so the call returns
        // without starting anything or invoking the callback.
        when(processName) {
            Constans.PROCESS_NAME.SET_DEFAULT_CREDIT_CARD -> {
                LogUtils().d("PROCESS_NAME.SET_DEFAULT_CREDIT_CARD")
                setDefaultCreditCardBusinessLogic.start(
                    context = context,
                    preferences = preferences,
                    nextProcess = Constans.PROCESS_NAME.SET_DEFAULT_CREDIT_CARD,
                    backProcess = null, callback = callback)
            }
            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                // リフレッシュトークンを取得
                val refreshTokenRequest = RefreshTokenRequest()
                // The refresh request uses the TOKEN_REFRESH grant type, the client id resource
                // and the refresh token stored in preferences, or an empty string if none is
                // stored.
                refreshTokenRequest.grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                val clientId = context.getString(R.string.client_id)
                refreshTokenRequest.client_id = clientId
                refreshTokenRequest.refresh_token = preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value,"").toString()
                RefreshTokenBusinessLogic(mgr,refreshTokenRequest).start(
                    context = context){
                    // The refresh status is checked against ConnectionHelper's Status values. Only
                    // SUCCESS continues, and any status other than the three listed leaves the
                    // caller's callback uncalled.
                    when (it.status) {
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            // デフォルトのクレジットカード変更処理
                            setDefaultCreditCardBusinessLogic.start(
                                context = context,
                                preferences = preferences,
                                nextProcess = Constans.PROCESS_NAME.SET_DEFAULT_CREDIT_CARD,
                                backProcess = null,
                                callback = callback)
                        }
                        // ConnectionHelper2's failed and timeout factories take two arguments
                        // here, and both are passed as null.
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            // 成功時処理失敗で最上位に通知
                            callback(ConnectionHelper2.Companion.Result.failed(null,null))
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            // 成功時処理失敗で最上位に通知
                            callback(ConnectionHelper2.Companion.Result.timeout(null,null))
                        }
                        else ->{}
                    }
                }
            }
            else -> {}
        }
    }
    /**
     * プロセススタート
     * デフォルトのクレジットカード変更処理設定
     *  必須
     */
    fun startProcess() {
        // Begins with the change itself; the refresh path runs only when startProcess is called
        // with USER_TOKEN_REFLESH.
        startProcess(Constans.PROCESS_NAME.SET_DEFAULT_CREDIT_CARD, null)
    }
}
