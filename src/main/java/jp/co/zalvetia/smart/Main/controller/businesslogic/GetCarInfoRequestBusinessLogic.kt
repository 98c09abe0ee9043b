/*
 * Sends the car information request with a bearer token read from the shared preferences, then
 * filters the reply. Only a result whose status is FAILED has its response code examined. A 401
 * hands control to the manager's token refresh process, passing backProcess along, and skips the
 * callback. Any other FAILED code, and every non-FAILED status such as a timeout, reaches the
 * callback unchanged.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetCarInfoRequest
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetCarInfoReqRequest
import jp.co.zalvetia.smart.Main.model.api.GetCarInfoReqResult

class GetCarInfoRequestBusinessLogic(private val manager: StartManager, private val request: GetCarInfoReqRequest) {
    fun start(context: Context, preferences: SharedPreferences, nextProcess : Constans.PROCESS_NAME?,
              backProcess : Constans.PROCESS_NAME?,
              callback:(ConnectionHelper2.Companion.Result<GetCarInfoReqResult>) -> Unit){
        LogUtils().d()

        // ヘッダ
        val token : String = Constans.HEADER_PLUS.BEARER.value +
                preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value,"")
        val getCarInfoRequest = GetCarInfoRequest({
            // The 401 test lives only inside the FAILED branch, so a result with any other status
            // goes to the callback whatever its code is.
            when (it.status) {
                ConnectionHelper2.Companion.Result.Status.FAILED ->{
                    val responseCode = it.responseCode

                    // 401の場合
                    if(responseCode != null && responseCode == 401){
                        LogUtils().d("HTTPエラー: " + responseCode.toString())
                        manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                    }
                    else {
                        LogUtils().d("HTTPエラー401以外: " + responseCode.toString())
                        callback(it)
                    }
                }
                else ->{
                    callback(it)
                }
            }
        })
        getCarInfoRequest.start(request, token)
    }
}
