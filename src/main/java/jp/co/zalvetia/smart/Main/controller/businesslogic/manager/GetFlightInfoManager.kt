/*
 * Fetches flight information through GetFlightInfoBusinessLogic and reports outcomes to the
 * caller's callback as ConnectionHelper2 results. The no-argument startProcess() begins with the
 * GET_FLIGHT_INFO step. USER_TOKEN_REFLESH renews the token using the stored refresh token, then
 * retries the flight fetch on success, or reports failure or timeout directly. Any other process
 * name does nothing, so the callback is never called for it.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetFlightInfoBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result.Status
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetFlightInfoRequest
import jp.co.zalvetia.smart.Main.model.api.GetFlightInfoResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

class GetFlightInfoManager(
        val context: Context,
        val preferences: SharedPreferences,
        val request: GetFlightInfoRequest,
        val callback: (ConnectionHelper2.Companion.Result<GetFlightInfoResult>) -> Unit) : StartManager {

    /**
     * Overload used as the entry point: runs the fetch step with no back process.
     */
    fun startProcess() {
        startProcess(PROCESS_NAME.GET_FLIGHT_INFO, null)
    }

    override fun startProcess(processName: PROCESS_NAME, backProcess: PROCESS_NAME?) {

        LogUtils().d("processName: $processName" + "backProcess: $backProcess")

        // Created on every call. The refresh lambda below holds this instance, so the retry uses
        // the same object and request.
        val businessLogic = GetFlightInfoBusinessLogic(this, request)


        when(processName) {

            // フライト情報取得
            PROCESS_NAME.GET_FLIGHT_INFO -> {
                LogUtils().d("PROCESS_NAME.GET_FLIGHT_INFO")
                // null replaces any backProcess the caller gave.
                businessLogic.start(context, preferences, PROCESS_NAME.GET_FLIGHT_INFO, null, callback)
            }
            // トークン再取得
            PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                // リフレッシュトークンでトークンを更新し、成功時に処理を再実行

                val reqData = RefreshTokenRequest()

                reqData.grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                reqData.client_id = context.getString(R.string.client_id)

                // Uses the empty default when no refresh token is stored. toString() yields a
                // non-null String for the request.
                reqData.refresh_token = preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()

                val refreshTokenBusinessLogic = RefreshTokenBusinessLogic(this, reqData)
                refreshTokenBusinessLogic.start(context) {
                    when (it.status) {
                        Status.SUCCESS -> {
                            // The retry always uses GET_FLIGHT_INFO and the caller's original
                            // callback, whatever process led here.
                            businessLogic.start(context, preferences, PROCESS_NAME.GET_FLIGHT_INFO, null, callback)
                        }
                        Status.FAILED -> {
                            // Failure and timeout are reported with both arguments null, and no
                            // retry happens. Other statuses fall into the empty branch and leave
                            // the callback uncalled.
                            callback.invoke(ConnectionHelper2.Companion.Result.failed(null, null))
                        }
                        Status.TIMEOUT -> {
                            callback.invoke(ConnectionHelper2.Companion.Result.timeout(null, null))
                        }

                        else -> {
                        }
                    }
                }
            }

            else -> {

            }

        }


    }
}
