/*
 * Asks the server to make a chosen credit card the main card, authorised with a bearer header
 * built from the stored user token. start hands SetDefaultCreditCard the context and a result
 * lambda, then sends the constructor's request with that header. Timeouts and every reply other
 * than 401 reach the caller's callback unchanged. A 401 instead starts USER_TOKEN_REFLESH through
 * the StartManager, and the caller hears nothing back from this method on that path.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans.HEADER_PLUS
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.SetDefaultCreditCard
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.SetDefaultCreditCardRequest
import jp.co.zalvetia.smart.Main.model.api.SetDefaultCreditCardResult

class SetDefaultCreditCardBusinessLogic(private val manager: StartManager,
                                        private val request: SetDefaultCreditCardRequest)
{
    /**
     * メインカード変更
     */
    fun start(context: Context,
              preferences: SharedPreferences,
              nextProcess: PROCESS_NAME,
              backProcess: PROCESS_NAME?,
              callback: (callBackResult: ConnectionHelper2.Companion.Result<SetDefaultCreditCardResult>) -> Unit)
    {
        // Bearer+token
        val token = HEADER_PLUS.BEARER.value +
                preferences.getString(PREFERENCES_CODE.USER_TOKEN.value, "")

        // Here the context goes to the API object's constructor, so its start below takes only the
        // request and the header.
        val setDefaultCreditCard = SetDefaultCreditCard(context) { callBackResult ->

            // タイムアウト発生時
            if (callBackResult.status == ConnectionHelper2.Companion.Result.Status.TIMEOUT)
            {
                callback(callBackResult)
            }
            else
            {
                // The HTTP status comes from the result object itself, so each call reads the code
                // of its own reply.
                val responseCode = callBackResult.responseCode
                LogUtils().d("responseCode: " + responseCode)

                if (responseCode == 401)
                {
                    LogUtils().d("HTTPエラー: " + responseCode)

                    // backProcess is passed along as received, null included, so the refresh
                    // process gets the same value the caller supplied.
                    manager.startProcess(PROCESS_NAME.USER_TOKEN_REFLESH,
                                         backProcess)
                }
                else
                {
                    LogUtils().d("HTTPResponseCode: " + responseCode)

                    callback(callBackResult)
                }
            }
        }
        setDefaultCreditCard.start(request, token)
    }
}
