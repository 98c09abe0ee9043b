/*
 * Sends the password-reset mail request, authorised with a bearer header built from the stored
 * access token, and routes the reply. start builds the header and gives SendResetPasswordMail a
 * lambda that decides what happens with the result. Only after that does it send the request
 * passed to the constructor. A timeout or any reply other than 401 goes straight to the caller's
 * callback. A 401 instead asks the StartManager to begin GET_ACCESS_TOKEN, and the callback is not
 * invoked on that path.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans.HEADER_PLUS
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.SendResetPasswordMail
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.SendResetPasswordMailRequest
import jp.co.zalvetia.smart.Main.model.api.SendResetPasswordMailResult

class SendResetPasswordMailBusinessLogic(private val manager: StartManager,
                                         private var request: SendResetPasswordMailRequest)
{
    /**
     * パスワードリセット通知メール送信申請
     */
    fun start(context: Context,
              preferences: SharedPreferences,
              nextProcess: PROCESS_NAME,
              backProcess: PROCESS_NAME?,
              callback: (callBackResult: ConnectionHelper.Companion.Result<SendResetPasswordMailResult>) -> Unit)
    {
        LogUtils().d()

        // Bearer+token
        val token = HEADER_PLUS.BEARER.value +
                preferences.getString(PREFERENCES_CODE.ACCESS_TOKEN.value, "")

        // The lambda is SendResetPasswordMail's result handler, so all routing of the reply
        // happens here rather than after the start call below.
        val sendResetPasswordMail = SendResetPasswordMail { callBackResult ->
            // タイムアウト発生時
            if (callBackResult.status == ConnectionHelper.Companion.Result.Status.TIMEOUT)
            {
                callback.invoke(callBackResult)
            // タイムアウト以外
            }
            else
            {
                // The status is read from the static ConnectionHelper.getResponseCode(), not from
                // callBackResult, unlike the ConnectionHelper2-based classes that read it off the
                // result.
                val responseCode = ConnectionHelper.getResponseCode()
                LogUtils().d("responseCode: " + responseCode)

                if (responseCode == 401)
                {
                    LogUtils().d("HTTPエラー: " + responseCode)

                    // On a 401, callBackResult is dropped and backProcess, possibly null, is
                    // forwarded unchanged to the access-token process.
                    manager.startProcess(PROCESS_NAME.GET_ACCESS_TOKEN, backProcess)
                // 成功かエラー
                }
                else
                {
                    LogUtils().d("HTTPResponseCode: " + responseCode)

                    callback.invoke(callBackResult)
                }
            }
        }
        sendResetPasswordMail.start(context, request, token)
    }
}
