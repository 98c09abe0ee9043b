/*
 * Sends a push-contents request with a bearer header built from the stored user token and filters
 * the outcome before the caller sees it. A TIMEOUT result goes straight to the callback. For every
 * other status the response code is checked, and a 401 starts the token-refresh process through
 * the manager instead of calling back. Any other code, whether it signals success or error, is
 * passed on unchanged.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetPushContents
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetPushContentsRequest
import jp.co.zalvetia.smart.Main.model.api.GetPushContentsResult

class GetPushContentsBusinessLogic(private val manager: StartManager, private val request: GetPushContentsRequest)  {

    fun start(context: Context, preferences: SharedPreferences, nextProcess: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?, callback: (ConnectionHelper2.Companion.Result<GetPushContentsResult>) -> Unit ) {

        // When no token is stored, the empty default leaves only the bearer prefix in the header.
        val authorization =  Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")
        GetPushContents(context,
                // 結果コールバック
                { result ->
                    // タイムアウトの場合
                    if(result.status == ConnectionHelper2.Companion.Result.Status.TIMEOUT){
                        callback(result)

                    } else {
                        val responseCode = result.responseCode
                        LogUtils().d("responseCode: " + responseCode)
                        // This check runs for every non-timeout status, not only failures. For
                        // example, code 401 triggers a refresh, while 200 or 500 reach the
                        // callback.
                        when (responseCode) {
                            401 -> {// user token が無効の場合
                                LogUtils().d("HTTPエラー: " + responseCode)
                                 // No callback fires here. backProcess is forwarded unchanged to
                                 // the manager.
                                 manager.startProcess(jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                            }
                            else -> {// それ以外の HTTPエラーはそのままコールバック
                                LogUtils().d("HTTPResponseCode: " + responseCode)
                                callback(result)
                            }
                        }
                    }
                }).start(request, authorization)

    }

}
