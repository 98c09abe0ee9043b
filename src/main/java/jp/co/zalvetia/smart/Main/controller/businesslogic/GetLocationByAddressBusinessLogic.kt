/*
 * Looks up location data for an address and routes the result once the asynchronous call returns.
 * GetLocationByAddress is built with the context and started with the request and a bearer header
 * made from the stored user token. Unlike the timeout-first checks in the other logic classes,
 * this one branches on the status. Only a FAILED result is tested for 401, which starts the token
 * refresh process through StartManager. Any other status, and a failure with a different code,
 * goes to the callback.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetLocationByAddress
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressRequest
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressResult

class GetLocationByAddressBusinessLogic(private val manager: StartManager, private val request: GetLocationByAddressRequest) {

    /**
     * 住所から位置情報を取得するAPI
     *
     * @param context
     * @param preferences
     * @param nextProcess
     * @param callback
     * @return なし
     */
    fun start(context: Context, preferences: SharedPreferences, nextProcess: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?, callback: (Result<GetLocationByAddressResult>) -> Unit){

        LogUtils().d()
        // The token defaults to the empty string when none is stored, which leaves the header as
        // the bearer prefix alone.
        val authorization = Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")
        GetLocationByAddress(context) {
            LogUtils().dCommunicationContent("response", it)
            // Success, timeout and any other non-FAILED status bypass the status code check and
            // reach the callback directly.
            when (it.status) {
                Result.Status.FAILED -> {
                    // The status code comes from the shared ConnectionHelper field rather than
                    // from the result. A failure with code 500, for example, goes to the callback,
                    // while 401 starts the refresh.
                    val responseCode = ConnectionHelper.responseCode
                    if(responseCode == 401){
                        // HTTPエラー  401
                        LogUtils().d("HTTPエラー: $responseCode")

                        //次のプロセスに移動
                        manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH,backProcess)
                    }else{
                        // 401以外
                        LogUtils().d("HTTPエラー401以外: $responseCode")

                        callback(it)
                    }
                }else -> {
                callback(it)
            }
            }
        }.start(request, authorization)
    }
}
