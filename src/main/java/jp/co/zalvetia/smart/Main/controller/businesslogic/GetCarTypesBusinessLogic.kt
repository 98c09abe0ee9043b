/*
 * Sends the car types request with a bearer token from the shared preferences, using
 * ConnectionHelper rather than ConnectionHelper2. A timeout result is given directly to the
 * callback. For any other result, the response code is read from the ConnectionHelper companion. A
 * 401 code starts the token refresh process through the manager instead of calling back, and any
 * other code goes to the callback.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetCarTypes
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesRequest
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult

class GetCarTypesBusinessLogic(private val manager : StartManager, private val request: GetCarTypesRequest) {
    fun start(context: Context, preferences: SharedPreferences, nextProcess : Constans.PROCESS_NAME, backProcess : Constans.PROCESS_NAME?,
              callback:(ConnectionHelper.Companion.Result<GetCarTypesResult>) -> Unit) {
        LogUtils().d()
        // If no user token is stored, the empty-string default leaves only the bearer prefix.
        val token : String = Constans.HEADER_PLUS.BEARER.value + preferences.getString(
            Constans.PREFERENCES_CODE.USER_TOKEN.value,"")
        val getCarTypes = GetCarTypes({
            if(it.status == ConnectionHelper.Companion.Result.Status.TIMEOUT){
                callback(it)
            }else{
                // The code is read from the ConnectionHelper companion, not from the result passed
                // to this lambda. It is therefore whatever value the companion holds when the
                // reply arrives.
                val responseCode = ConnectionHelper.responseCode
                LogUtils().d("responseCode: " + responseCode.toString())

                // 401の場合
                if(responseCode == 401){
                    LogUtils().d("HTTPエラー: " + responseCode.toString())

                    manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                }
                else {
                    LogUtils().d("HTTPResponseCode: " + responseCode.toString())
                    callback(it)
                }
            }
        })
        getCarTypes.start(request, token)
    }
}
