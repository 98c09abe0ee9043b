/*
 * Fetches the user's basic information through GetUserBusinessLogic and reports the Result to the
 * callback. start() enters with GET_USER_INFO. A startProcess call with USER_TOKEN_REFLESH first
 * runs RefreshTokenBusinessLogic with a request built from client_id and the stored refresh token.
 * Only on SUCCESS does it then repeat the user fetch with the same logic object. Other process
 * names are logged and raise NullPointerException.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.Constans.TOKEN_TYPE
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetUserBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetUserRequest
import jp.co.zalvetia.smart.Main.model.api.GetUserResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

class GetUserManager (val context: Context, val preferences: SharedPreferences, val request: GetUserRequest, val callback: (Result<GetUserResult>) -> Unit): StartManager {
    //  ユーザ基本情報の取得
    fun start() {
        startProcess(PROCESS_NAME.GET_USER_INFO, null)
    }
    override fun startProcess(processName: PROCESS_NAME, backProcess: PROCESS_NAME?) {
        LogUtils().d("processName: " + processName + "backProcess: " + backProcess)
        // Shared by both branches; the refresh lambda captures it, so the retried fetch uses the
        // request given to the constructor.
        val logic = GetUserBusinessLogic(this,this.request)
        when (processName) {
            PROCESS_NAME.GET_USER_INFO -> {
                LogUtils().d("PROCESS_NAME.GET_USER_INFO")
                // backProcess is passed as null here even when startProcess was given one.
                logic.start(context, preferences, PROCESS_NAME.GET_USER_INFO, null, callback)
            }
            PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                val refreshTokenRequest = RefreshTokenRequest()
                refreshTokenRequest.grant_type = TOKEN_TYPE.TOKEN_REFRESH.value
                refreshTokenRequest.client_id = context.getString(R.string.client_id)
                refreshTokenRequest.refresh_token = preferences.getString(PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()
                RefreshTokenBusinessLogic(this, refreshTokenRequest).start(context) { result ->
                    when (result.status) {
                        // The retry calls the business logic directly rather than going back
                        // through startProcess; FAILED or TIMEOUT report to the callback with no
                        // data.
                        Result.Status.SUCCESS -> { logic.start(context, preferences, PROCESS_NAME.GET_USER_INFO, null, callback) }
                        Result.Status.FAILED -> { callback(Result.failed(null)) }
                        Result.Status.TIMEOUT -> { callback(Result.timeout(null)) }
                    }
                }
            }
            else -> {
                Log.e(this.javaClass.simpleName, "Not NextProcess")
                throw  NullPointerException()
            }
        }
    }
}
