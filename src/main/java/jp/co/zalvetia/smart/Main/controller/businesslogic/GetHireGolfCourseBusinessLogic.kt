/*
 * Fetches hire golf course data through GetHireGolfCourse, sending a Bearer token read from
 * SharedPreferences, and decides who sees the outcome. The result handler is built before
 * api.start runs. Timeouts go straight to the caller. A 401 starts the USER_TOKEN_REFLESH process
 * instead of calling back. Every other status reaches the callback.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetHireGolfCourse
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetHireGolfCourseRequest
import jp.co.zalvetia.smart.Main.model.api.GetHireGolfCourseResult

class GetHireGolfCourseBusinessLogic(val manager: StartManager, private var request: GetHireGolfCourseRequest) {

    fun start(context: Context, preferences: SharedPreferences, nextProcess: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?, callback: (ConnectionHelper.Companion.Result<GetHireGolfCourseResult>) -> Unit) {
        LogUtils().d()
        // Joins the Bearer header prefix to the stored user token. If no token is stored, the
        // default empty string leaves only the prefix.
        val token = Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")
        val api = GetHireGolfCourse { result ->
            if (result.status == ConnectionHelper.Companion.Result.Status.TIMEOUT) {
                callback(result)
            } else {
                // The status code comes from ConnectionHelper's companion, which holds one value
                // for the whole process, not from this result.
                val responseCode = ConnectionHelper.responseCode
                LogUtils().d("responseCode: " + responseCode)
                if(responseCode == 401){
                    LogUtils().d("HTTPエラー: " + responseCode)
                    manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH,backProcess)
                } else {
                    LogUtils().d("HTTPResponseCode: " + responseCode)
                    callback(result)
                }
            }
        }
        api.start(request, token)
    }
}
