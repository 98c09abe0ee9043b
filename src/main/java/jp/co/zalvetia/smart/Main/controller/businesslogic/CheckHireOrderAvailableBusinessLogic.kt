/*
 * Sends a CheckHireOrderAvailable request with a Bearer header built from the stored user token,
 * then routes the answer inside the API's result lambda. Timeouts and every response code except
 * 401 go to the caller's callback. A 401 asks the StartManager to begin USER_TOKEN_REFLESH with
 * backProcess, and the caller hears nothing for that request.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.CheckHireOrderAvailable
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.CheckHireOrderAvailableRequest
import jp.co.zalvetia.smart.Main.model.api.CheckHireOrderAvailableResult

/**
 * 貸切予約可能期間確認
 */
class CheckHireOrderAvailableBusinessLogic(val manager: StartManager, private var request: CheckHireOrderAvailableRequest) {

    /**
     * Same flow as the other hire calls: timeout and non-401 results reach the callback, and 401
     * starts a token refresh.
     */
    fun start(context: Context, preferences: SharedPreferences, nextProcess: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?, callback: (ConnectionHelper.Companion.Result<CheckHireOrderAvailableResult>) -> Unit) {
        LogUtils().d()
        // When no token is stored, getString's default is appended, so the request is still sent.
        val token = Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")
        // Runs when the API delivers a result; all routing happens here rather than after
        // api.start returns.
        val api = CheckHireOrderAvailable{ result ->
            if (result.status == ConnectionHelper.Companion.Result.Status.TIMEOUT) {
                // Timeouts are passed on as they are, so the caller must check status itself.
                callback(result)
            } else {
                // ConnectionHelper results carry no code: it is read from the shared connection.
                val responseCode = ConnectionHelper.responseCode
                LogUtils().d("responseCode: " + responseCode)
                // Only exactly 401 triggers a refresh; 200, 400 or 500 all take the else branch
                // and reach the callback.
                if(responseCode == 401){
                    LogUtils().d("HTTPエラー: " + responseCode)
                    // backProcess may be null and is handed on unchanged.
                    manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH,backProcess)
                } else {
                    LogUtils().d("HTTPResponseCode: " + responseCode)
                    callback(result)
                }
            }
        }
        // The request goes out only here, after the lambda is built.
        api.start(request,token)
    }
}
