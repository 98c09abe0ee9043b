/*
 * Reports to the server that a push notification was executed, authorised with a bearer header
 * built from the stored user token. start passes the context and a routing lambda to
 * SetPushAsExecuted, then sends the request held since construction. A timeout result, or a reply
 * with any status except 401, goes to the caller's callback untouched. On a 401 the StartManager
 * is told to start USER_TOKEN_REFLESH, and the callback is not called.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans.HEADER_PLUS
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.SetPushAsExecuted
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.SetPushAsExecutedRequest
import jp.co.zalvetia.smart.Main.model.api.SetPushAsExecutedResult

/**
 * PUSH通知成功を報告
 */
class SetPushAsExecutedBusinessLogic(private val manager: StartManager,
                                     private val request: SetPushAsExecutedRequest)
{
    /**
     * PUSH通知成功を報告
     */
    fun start(context: Context,
              preferences: SharedPreferences,
              nextProcess: PROCESS_NAME,
              backProcess: PROCESS_NAME?,
              callback: (callBackResult: ConnectionHelper2.Companion.Result<SetPushAsExecutedResult>) -> Unit)
    {
        // Bearer+token
        val token = HEADER_PLUS.BEARER.value +
                preferences.getString(PREFERENCES_CODE.USER_TOKEN.value, "")

        // The lambda is set up before the request goes out, so it is in place to receive whatever
        // result SetPushAsExecuted delivers.
        val setPushAsExecuted = SetPushAsExecuted(context) { callBackResult ->

            // タイムアウト発生時
            if (callBackResult.status == ConnectionHelper2.Companion.Result.Status.TIMEOUT)
            {
                callback(callBackResult)
            }
            else
            {
                // The status is read from the result itself, so each request is judged by its own
                // reply code.
                val responseCode = callBackResult.responseCode
                LogUtils().d("responseCode: " + responseCode)

                if (responseCode == 401)
                {
                    LogUtils().d("HTTPエラー: " + responseCode)

                    // No result is delivered on this path, and backProcess, possibly null, travels
                    // on to the refresh process as it was received.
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
        setPushAsExecuted.start(request, token)
    }
}
