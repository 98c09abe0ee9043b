/*
 * Fetches hire options through GetHireOptions, authorised by a Bearer token built from
 * SharedPreferences. A timeout result is handed straight back. Otherwise the status code decides
 * the path: 401 triggers the USER_TOKEN_REFLESH process, and any other code, errors included, goes
 * to the callback. The callback is captured in the API object before api.start sends the stored
 * request.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetHireOptions
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetHireOptionsRequest
import jp.co.zalvetia.smart.Main.model.api.GetHireOptionsResult

class GetHireOptionsBusinessLogic(val manager: StartManager, private var request: GetHireOptionsRequest) {

    fun start(context: Context, preferences: SharedPreferences, nextProcess: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?, callback: (ConnectionHelper.Companion.Result<GetHireOptionsResult>) -> Unit) {
        LogUtils().d()
        val token = Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")
        val api = GetHireOptions{ result ->
            if (result.status == ConnectionHelper.Companion.Result.Status.TIMEOUT) {
                callback(result)
            } else {
                // This status is a single companion-level value on ConnectionHelper, not a field
                // of result.
                val responseCode = ConnectionHelper.responseCode
                LogUtils().d("responseCode: " + responseCode)
                if(responseCode == 401){
                    LogUtils().d("HTTPエラー: " + responseCode)
                    // The callback is not invoked here, so the caller gets no result for this
                    // request. backProcess is passed on to the refresh process.
                    manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH,backProcess)
                } else {
                    LogUtils().d("HTTPResponseCode: " + responseCode)
                    callback(result)
                }
            }
        }
        api.start(request,token)
    }
}
