/*
 * Looks up an address for a location through GetAddressByLocation, authenticated with a bearer
 * token made from the stored user token. Only a FAILED result is inspected. Status 401 starts the
 * user-token refresh process through StartManager instead of calling back, while any other
 * failure, a timeout or a success goes to the callback unchanged.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetAddressByLocation
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetAddressByLocationRequest
import jp.co.zalvetia.smart.Main.model.api.GetAddressByLocationResult

class GetAddressByLocationBusinessLogic(private val manager: StartManager, private val request: GetAddressByLocationRequest) {
    fun start(
            context: Context,
            preferences: SharedPreferences,
            nextProcess: Constans.PROCESS_NAME?,
            backProcess: Constans.PROCESS_NAME?,
            callback: (ConnectionHelper.Companion.Result<GetAddressByLocationResult>) -> Unit
    ) {
        LogUtils().d()
        val accessToken = Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")
        var getAddressByLocation: GetAddressByLocation = GetAddressByLocation(context, {
            LogUtils().dCommunicationContent("response", it);
            when(it.status) {
                ConnectionHelper.Companion.Result.Status.FAILED -> {
                    // The status code is read from the ConnectionHelper companion, not from the
                    // result object.
                    val code = ConnectionHelper.responseCode
                    if (code == 401) {
                        LogUtils().d("HTTPエラー: " + code)
                        manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                    } else {
                        LogUtils().d("HTTPエラー401以外: " + code)
                        callback(it)
                    }
                }
                else -> {
                    // In this branch the response code is never checked, so TIMEOUT and SUCCESS
                    // results pass through whatever their code.
                    callback(it)
                }
            }
        })
        getAddressByLocation.start(request, accessToken)
    }
}
