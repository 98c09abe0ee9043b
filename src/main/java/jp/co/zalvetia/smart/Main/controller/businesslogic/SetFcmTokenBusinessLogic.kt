/*
 * Registers an FCM token with the server. It authorises with the user token when one is stored and
 * falls back to the access token otherwise. getToken picks the header through hasUserToken, and
 * start gives SetFcmToken a result lambda before sending the request. Timeouts and non-401 replies
 * reach the caller's callback. On a 401 the lambda checks hasUserToken again and starts
 * USER_TOKEN_REFLESH or GET_ACCESS_TOKEN, so the renewal matches the kind of token that was sent,
 * as long as the preference did not change in between.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans.HEADER_PLUS
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.SetFcmToken
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.SetFcmTokenRequest
import jp.co.zalvetia.smart.Main.model.api.SetFcmTokenResult

class SetFcmTokenBusinessLogic(val manager: StartManager,
                               var request: SetFcmTokenRequest)
{
    /**
     * This only tests that the key is present: a stored empty string still counts as a user token,
     * because only a missing key returns the null default.
     */
    private fun hasUserToken(preferences: SharedPreferences): Boolean
    {
        return preferences.getString(PREFERENCES_CODE.USER_TOKEN.value, null) != null
    }

    /**
     * For example, with USER_TOKEN stored the header is the bearer prefix plus that token. Without
     * it, the header is the prefix plus ACCESS_TOKEN, or the bare prefix if that key is also
     * missing.
     */
    private fun getToken(preferences: SharedPreferences): String
    {
        // Bearer+token
        return if (hasUserToken(preferences))
        {
            HEADER_PLUS.BEARER.value +
                    preferences.getString(PREFERENCES_CODE.USER_TOKEN.value, "")
        }
        else
        {
            HEADER_PLUS.BEARER.value +
                    preferences.getString(PREFERENCES_CODE.ACCESS_TOKEN.value, "")
        }
    }

    fun start(context: Context,
              preferences: SharedPreferences,
              nextProcess: PROCESS_NAME,
              backProcess: PROCESS_NAME?,
              callback: (callBackResult: ConnectionHelper.Companion.Result<SetFcmTokenResult>) -> Unit)
    {
        LogUtils().d()

        // Bearer+token
        val token = getToken(preferences)

        val setFcmToken = SetFcmToken { callBackResult ->
            // タイムアウト発生時
            if (callBackResult.status == ConnectionHelper.Companion.Result.Status.TIMEOUT)
            {
                callback.invoke(callBackResult)
            // タイムアウト以外
            }
            else
            {
                // The status comes from the static ConnectionHelper.getResponseCode() rather than
                // from callBackResult.
                val responseCode = ConnectionHelper.getResponseCode()
                LogUtils().d("responseCode: " + responseCode)

                if (responseCode == 401)
                {
                    LogUtils().d("HTTPエラー: " + responseCode)

                    // The preference is read again when the reply arrives, rather than reusing the
                    // choice getToken made when the request was sent.
                    if (hasUserToken(preferences))
                    {
                        manager.startProcess(PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                    }
                    else
                    {
                        manager.startProcess(PROCESS_NAME.GET_ACCESS_TOKEN, backProcess)
                    }
                // 成功かエラー
                }
                else
                {
                    LogUtils().d("HTTPResponseCode: " + responseCode)

                    callback.invoke(callBackResult)
                }
            }
        }
        setFcmToken.start(context, request, token)
    }
}
