/*
 * Fetches hire model course data through GetHireModelCourse, built on ConnectionHelper2, using a
 * Bearer token taken from SharedPreferences. The handler passes timeouts and all non-401 statuses
 * to the caller's callback. On a 401 it skips the callback and starts USER_TOKEN_REFLESH with
 * backProcess. The handler has to exist before api.start sends the request.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetHireModelCourse
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetHireModelCourseRequest
import jp.co.zalvetia.smart.Main.model.api.GetHireModelCourseResult

class GetHireModelCourseBusinessLogic(val manager: StartManager, private val request: GetHireModelCourseRequest) {

    fun start(context: Context, preferences: SharedPreferences, nextProcess: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?, callback: (ConnectionHelper2.Companion.Result<GetHireModelCourseResult>) -> Unit) {
        LogUtils().d()
        // If USER_TOKEN was never saved, the empty default means only the Bearer prefix is sent.
        val token = Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")
        val api = GetHireModelCourse { result ->
            if (result.status == ConnectionHelper2.Companion.Result.Status.TIMEOUT) {
                callback(result)
            } else {
                // The code is read from this result itself, unlike the other classes here, which
                // read ConnectionHelper's shared companion value.
                val responseCode = result.responseCode
                LogUtils().d("responseCode: " + responseCode)
                // For example, 200 and 500 both reach the callback, while 401 goes to the
                // token-refresh branch.
                if (responseCode != 401) {
                    LogUtils().d("HTTPResponseCode: " + responseCode)
                    callback(result)
                } else {
                    LogUtils().d("HTTPエラー: " + responseCode)
                    manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                }
            }
        }
        api.start(request, token)
    }
}
