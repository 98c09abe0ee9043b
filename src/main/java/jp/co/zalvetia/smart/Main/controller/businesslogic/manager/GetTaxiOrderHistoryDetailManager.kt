/*
 * Loads the detail of a past taxi order through GetTaxiOrderHistoryDetailBusinessLogic and hands
 * the Result to the callback. start() enters with GET_TAXI_ORDER_HISTORY_DETAIL. When startProcess
 * is called with USER_TOKEN_REFLESH, it refreshes the token first. On success it repeats the
 * detail fetch with the same logic object, request and callback. Any other process name is logged
 * and ends in an exception.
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
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetTaxiOrderHistoryDetailBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetTaxiOrderHistoryDetailRequest
import jp.co.zalvetia.smart.Main.model.api.GetTaxiOrderHistoryDetailResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

class GetTaxiOrderHistoryDetailManager (val context: Context, val preferences: SharedPreferences, val request: GetTaxiOrderHistoryDetailRequest, val callback: (Result<GetTaxiOrderHistoryDetailResult>) -> Unit): StartManager {
    //  GetTaxiOrderHistoryDetailの取得
    fun start() {
        startProcess(PROCESS_NAME.GET_TAXI_ORDER_HISTORY_DETAIL, null)
    }
    override fun startProcess(processName: PROCESS_NAME, backProcess: PROCESS_NAME?) {
        LogUtils().d("processName: " + processName + "backProcess: " + backProcess)
        // A new logic object is made on each startProcess call, before the branch, so the refresh
        // lambda closes over it and the retry sends this.request unchanged.
        val logic = GetTaxiOrderHistoryDetailBusinessLogic(this,this.request)
        when (processName) {
            PROCESS_NAME.GET_TAXI_ORDER_HISTORY_DETAIL -> {
                LogUtils().d("PROCESS_NAME.GET_TAXI_ORDER_HISTORY_DETAIL")
                // backProcess is always passed as null here, whatever value startProcess received.
                logic.start(context, preferences, PROCESS_NAME.GET_TAXI_ORDER_HISTORY_DETAIL, null, callback)
            }

            PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                val refreshTokenRequest = RefreshTokenRequest()
                refreshTokenRequest.grant_type = TOKEN_TYPE.TOKEN_REFRESH.value
                refreshTokenRequest.client_id = context.getString(R.string.client_id)
                // The stored refresh token is read at refresh time, so the request sends the value
                // the preferences hold at this moment.
                refreshTokenRequest.refresh_token = preferences.getString(PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()
                RefreshTokenBusinessLogic(this, refreshTokenRequest).start(context) { result ->
                    when (result.status) {
                        Result.Status.SUCCESS -> { logic.start(context, preferences, PROCESS_NAME.GET_TAXI_ORDER_HISTORY_DETAIL, null, callback) }
                        // FAILED and TIMEOUT stop here and report without data; only SUCCESS goes
                        // back to the detail fetch.
                        Result.Status.FAILED -> { callback(Result.failed(null)) }
                        Result.Status.TIMEOUT -> { callback(Result.timeout(null)) }
                    }
                }
            }
            else -> {
                Log.e(this.javaClass.simpleName, "Not NextProcess")
                // The exception follows the log line, so an unsupported process name fails loudly
                // here instead of doing nothing as in GetTacpoValueManager.
                throw  NullPointerException()
            }
        }
    }
}
