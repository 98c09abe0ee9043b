/*
 * Fetches landmark data through GetLandmark, sending the stored user token as a Bearer header. The
 * callback given to GetLandmark sorts the outcome. A timeout is returned without checking any
 * status. A 401 diverts to the USER_TOKEN_REFLESH process with backProcess, and the callback is
 * not called. All other codes pass the result to the caller.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetLandmark
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.LandmarkRequest
import jp.co.zalvetia.smart.Main.model.api.LandmarkResult

class GetLandmarkBusinessLogic(val manager: StartManager, private val request: LandmarkRequest) {

    fun start(context: Context, preferences: SharedPreferences, nextProcess: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?, callback: (ConnectionHelper.Companion.Result<LandmarkResult>) -> Unit) {
        LogUtils().d()
        // When no token is saved, the empty default leaves the header as the bare Bearer prefix.
        val token = Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")
        val api = GetLandmark { result ->
            if (result.status == ConnectionHelper.Companion.Result.Status.TIMEOUT) {
                callback(result)
            } else {
                // The status code is read from ConnectionHelper's companion, one value for the
                // whole process, not from this result.
                val responseCode = ConnectionHelper.responseCode
                LogUtils().d("responseCode: " + responseCode)
                // For example, a response code of 401 starts the token refresh, while 200 or 503
                // both reach the callback unchanged.
                if (responseCode == 401) {
                    LogUtils().d("HTTPエラー: " + responseCode)
                    manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                } else {
                    LogUtils().d("HTTPResponseCode: " + responseCode)
                    callback(result)
                }
            }
        }
        api.start(request, token)
    }
}
