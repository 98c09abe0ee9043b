/*
 * Gets an airport transfer fare, or refreshes the user token first and then gets it. startProcess
 * branches on the process name. GET_AIRPORT_TRANSFER_FARE starts
 * GetAirportTransferFareBusinessLogic at once. USER_TOKEN_REFLESH sends a refresh request built
 * from stored values and retries the fare call after a successful refresh. Refresh outcomes arrive
 * as ConnectionHelper results but are passed on as ConnectionHelper2 results, which is the type
 * callback expects.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetAirportTransferFareBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferFareRequest
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferFareResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * callback takes ConnectionHelper2 results, unlike the refresh path's ConnectionHelper results, so
 * every refresh outcome is rebuilt in this type before it is reported.
 */
class GetAirportTransferFareManager(
    val context: Context,
    val preferences: SharedPreferences,
    val request: GetAirportTransferFareRequest,
    val callback: (ConnectionHelper2.Companion.Result<GetAirportTransferFareResult>) -> Unit) : StartManager
{
    /**
     * プロセスごとの処理をimplementsする。
     * @param processName    今から行うプロセス
     * @param backProcess     バック対象のプロセス名
     */
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {

        // backProcess appears only in this log line and takes no part in the branching.
        LogUtils().d("processName: $processName" + "backProcess: $backProcess")

        // 本処理
        val businessLogic = GetAirportTransferFareBusinessLogic(this, this.request)

        // The business logic is created once above, so the success lambda restarts the instance
        // that already holds this.request. Process names not matched below fall into the empty
        // else, and callback is never called.
        when (processName) {

            Constans.PROCESS_NAME.GET_AIRPORT_TRANSFER_FARE -> {
                LogUtils().d("PROCESS_NAME.GET_AIRPORT_TRANSFER_FARE")
                businessLogic.start(this.context, this.preferences,
                    Constans.PROCESS_NAME.GET_AIRPORT_TRANSFER_FARE, null, callback)

            }

            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")

                // 再度requestを作成
                val refreshRequest = RefreshTokenRequest()
                refreshRequest.setGrant_type(Constans.TOKEN_TYPE.TOKEN_REFRESH.value)
                refreshRequest.setClient_id(this.context.getString(R.string.client_id))
                // A missing refresh token falls back to the empty-string default of getString.
                refreshRequest.setRefresh_token(this.preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString())

                val refreshBusinessLogic: RefreshTokenBusinessLogic =
                    RefreshTokenBusinessLogic(this, refreshRequest)


                // トークンリフレッシュ処理開始
                refreshBusinessLogic.start(this.context, {
                    // The switch reads ConnectionHelper statuses from the refresh result. Any
                    // status other than the three handled here ends the flow without calling
                    // callback.
                    when (it.status) {
                        // トークンをリフレッシュした場合は、本処理を再度開始
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            // The retry names GET_AIRPORT_TRANSFER_FARE explicitly, so it always
                            // runs the fare call and not another token refresh.
                            businessLogic.start(this.context, this.preferences,
                                Constans.PROCESS_NAME.GET_AIRPORT_TRANSFER_FARE, null, callback)
                        }
                        // ConnectionHelper2's failed and timeout builders take two arguments, and
                        // both are null here because a failed refresh has no fare data to return.
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            // TOKEN REFRESH FAIL
                            callback.invoke(ConnectionHelper2.Companion.Result.failed(null, null))
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            // TOKEN REFRESH TIMEOUT
                            callback.invoke(ConnectionHelper2.Companion.Result.timeout(null, null))
                        }
                        else -> {

                        }
                    }
                })
            } else -> {

            }
        }
    }

}//[end GetAirportTransferFareManager]
