/*
 * Marks a notification as read on the server, authorised with a bearer header built from the
 * stored user token. start creates SetNotificationAsRead with the context and a lambda that routes
 * the result, then sends the constructor's request. A timeout, or any status other than 401, is
 * passed to the caller's callback as is. A 401 hands control to USER_TOKEN_REFLESH via the
 * StartManager, and the callback is skipped, so the caller should not expect a result in that
 * case.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans.HEADER_PLUS
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.SetNotificationAsRead
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.SetNotificationAsReadRequest
import jp.co.zalvetia.smart.Main.model.api.SetNotificationAsReadResult

/**
 * 通知を既読にする
 */
class SetNotificationAsReadBusinessLogic(private val manager: StartManager,
                                         private val request: SetNotificationAsReadRequest)
{
    /**
     * 通知を既読にする
     */
    fun start(context: Context,
              preferences: SharedPreferences,
              nextProcess: PROCESS_NAME,
              backProcess: PROCESS_NAME?,
              callback: (callBackResult: ConnectionHelper2.Companion.Result<SetNotificationAsReadResult>) -> Unit)
    {
        // Bearer+token
        val token = HEADER_PLUS.BEARER.value +
                preferences.getString(PREFERENCES_CODE.USER_TOKEN.value, "")

        // Building the API object with its handler first is what lets start below fire the request
        // with only the request and header.
        val setNotificationAsRead = SetNotificationAsRead(context) { callBackResult ->

            // タイムアウト発生時
            if (callBackResult.status == ConnectionHelper2.Companion.Result.Status.TIMEOUT)
            {
                callback(callBackResult)
            }
            else
            {
                // The code is taken from this call's own result object, not from a shared helper.
                val responseCode = callBackResult.responseCode
                LogUtils().d("responseCode: " + responseCode)

                if (responseCode == 401)
                {
                    LogUtils().d("HTTPエラー: " + responseCode)

                    // The token refresh receives backProcess exactly as given, so a null passes
                    // through unchanged.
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
        setNotificationAsRead.start(request, token)
    }
}
