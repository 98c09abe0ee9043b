/*
 * Sends the credit card request with a bearer token read from the shared preferences, and routes
 * the reply. A timeout result goes straight to the callback. Otherwise the result's response code
 * decides the path. A 401 makes the manager start the token refresh process, passing backProcess
 * and skipping the callback. Any other code, or a null one, is handed to the callback.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetCreditCard
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardRequest
import jp.co.zalvetia.smart.Main.model.api.GetCreditCardResult

class GetCreditCardBusinessLogic(private val manager : StartManager, private val request: GetCreditCardRequest) {
    fun start(context: Context, preferences: SharedPreferences, nextProcess : Constans.PROCESS_NAME, backProcess : Constans.PROCESS_NAME?,
              callback:(ConnectionHelper2.Companion.Result<GetCreditCardResult>) -> Unit) {
        // When no user token is stored, the empty-string default leaves the header as just the
        // bearer prefix.
        val token : String = Constans.HEADER_PLUS.BEARER.value + preferences.getString(
            Constans.PREFERENCES_CODE.USER_TOKEN.value,"")
        // The context is passed to the GetCreditCard constructor; the lambda runs with its result.
        val getCreditCard = GetCreditCard(context, {
            if(it.status == ConnectionHelper2.Companion.Result.Status.TIMEOUT){
                callback(it)
            }else{
                val responseCode = it.responseCode
                LogUtils().d("responseCode: " + responseCode.toString())

                // 401の場合
                if(responseCode != null && responseCode == 401){
                    LogUtils().d("HTTPエラー: " + responseCode.toString())

                    manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                }
                else {
                    LogUtils().d("HTTPResponseCode: " + responseCode.toString())
                    callback(it)
                }
            }
        })
        getCreditCard.start(request, token)
    }
}
