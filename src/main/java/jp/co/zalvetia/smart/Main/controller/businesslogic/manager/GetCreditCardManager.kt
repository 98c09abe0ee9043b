/*
 * Fetches credit card information for a GetCreditCardRequest and, through the token-refresh
 * branch, can refresh the user token and retry. The no-argument startProcess() enters the
 * dispatcher with GET_CREDIT_CARD, which hands context, preferences and the callback to
 * GetCreditCardBusinessLogic; that object is also given this manager. USER_TOKEN_REFLESH sends a
 * RefreshTokenRequest through RefreshTokenBusinessLogic. On success it starts the same business
 * logic object again with the same callback, while a refresh timeout or failure is delivered as a
 * ConnectionHelper2 result.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetCreditCardBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardRequest
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * クレジットカード情報取得処理
 */
class GetCreditCardManager(
    val context: Context,
    val preferences: SharedPreferences,
    val request: GetCreditCardRequest,
    val callback: (ConnectionHelper2.Companion.Result<GetCreditCardResult>) -> Unit
) : StartManager {

    /**
     * クレジットカード情報取得処理のスタート
     */
    fun startProcess() {
        // This overload takes no arguments and always begins at GET_CREDIT_CARD with no back
        // process.
        this.startProcess(Constans.PROCESS_NAME.GET_CREDIT_CARD, null)
    }

    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {

        LogUtils().d("processName: $processName" +
                "backProcess: $backProcess")
        // The GetCreditCardBusinessLogic built next serves both the first fetch and the retry
        // after a refresh.
        val thisManager = this

        //次回処理
        val businessLogic = GetCreditCardBusinessLogic(thisManager, request)

        // Only GET_CREDIT_CARD and USER_TOKEN_REFLESH are handled. Any other name is ignored and
        // the callback is not called.
        when(processName) {
            Constans.PROCESS_NAME.GET_CREDIT_CARD -> {
                LogUtils().d("PROCESS_NAME.ADD_CREDIT_CARD")
                businessLogic.start(
                    context,
                    preferences,
                    Constans.PROCESS_NAME.GET_CREDIT_CARD,
                    null,
                    callback
                )
            }
            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                //トークンリフレッシュ認証
                val refreshTokenRequest = RefreshTokenRequest()
                // The refresh request is made of the grant type, the client_id resource and the
                // stored refresh token, which is empty if the key is absent.
                refreshTokenRequest.grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                refreshTokenRequest.client_id = context.getString(R.string.client_id)
                refreshTokenRequest.refresh_token =
                    preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()
                val manager = RefreshTokenBusinessLogic(thisManager, refreshTokenRequest)
                manager.start(context) {
                    //既存の処理の再実行
                    when (it.status) {
                        // The refresh result uses ConnectionHelper statuses, which are mapped onto
                        // ConnectionHelper2 results here. Timeout and failure are sent with both
                        // arguments null, and other statuses produce no callback.
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            //前回処理に戻す
                            businessLogic.start(
                                context,
                                preferences,
                                Constans.PROCESS_NAME.GET_CREDIT_CARD,
                                null,
                                callback
                            )
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT ->
                            callback(ConnectionHelper2.Companion.Result.timeout(null, null))
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            callback(ConnectionHelper2.Companion.Result.failed(null, null))
                        }
                        else -> {
                        }
                    }
                }
            }
            else -> {}
        }
    }
}
