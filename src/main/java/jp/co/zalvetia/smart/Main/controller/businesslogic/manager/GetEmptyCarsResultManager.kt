/*
 * Fetches the empty-car result through GetEmptyCarsResultBusinessLogic and reports outcomes to the
 * caller's callback as ConnectionHelper2 results. startProcess switches on the process name.
 * GET_EMPTY_CARS_RESULT starts the fetch at once. USER_TOKEN_REFLESH first asks
 * RefreshTokenBusinessLogic for a new token using the stored refresh token, and on success starts
 * the same fetch again. The manager passes itself into both business logics, and hands them the
 * context and preferences it was built with.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetEmptyCarsResultBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result.Status
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetEmptyCarsRsltRequest
import jp.co.zalvetia.smart.Main.model.api.GetEmptyCarsRsltResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

class GetEmptyCarsResultManager(
        val context: Context,
        val preferences: SharedPreferences,
        val request: GetEmptyCarsRsltRequest,
        val callback: (ConnectionHelper2.Companion.Result<GetEmptyCarsRsltResult>) -> Unit) : StartManager {

    override fun startProcess(processName: PROCESS_NAME, backProcess: PROCESS_NAME?) {

        LogUtils().d("processName: $processName" + "backProcess: $backProcess")

        // A new instance is built on every startProcess call. The refresh callback below captures
        // this same instance, so the retry after a token refresh reuses it rather than creating
        // another.
        val businessLogic = GetEmptyCarsResultBusinessLogic(this, request)

        when (processName) {
            PROCESS_NAME.GET_EMPTY_CARS_RESULT -> {
                LogUtils().d("PROCESS_NAME.GET_EMPTY_CARS_RESULT")
                // The caller's backProcess is not forwarded; null is always passed here.
                businessLogic.start(context, preferences, PROCESS_NAME.GET_EMPTY_CARS_RESULT, null, callback)
            }
            PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                // リフレッシュトークンでトークンを更新し、成功時に処理を再実行

                val reqData = RefreshTokenRequest()

                reqData.grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                reqData.client_id = context.getString(R.string.client_id)

                // Reads the saved refresh token and uses the empty default when the key is absent.
                // toString() turns the nullable return into the non-null String the request field
                // takes.
                reqData.refresh_token = preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()

                val refreshTokenBusinessLogic = RefreshTokenBusinessLogic(this, reqData)
                refreshTokenBusinessLogic.start(context) {
                    when (it.status) {
                        Status.SUCCESS -> {
                            // Retries with the fixed GET_EMPTY_CARS_RESULT name and the original
                            // callback, so the caller gets the retried fetch's result through the
                            // same function.
                            businessLogic.start(context, preferences, PROCESS_NAME.GET_EMPTY_CARS_RESULT, null, callback)
                        }
                        Status.FAILED -> {
                            // A failed refresh ends the flow here: the caller gets a failed result
                            // with both arguments null, and the fetch is not retried. For any
                            // status other than these three, the callback is not invoked at all.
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
            else ->{}

        }
    }
}
