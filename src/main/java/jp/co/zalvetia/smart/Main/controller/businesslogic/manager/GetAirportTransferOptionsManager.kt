/*
 * Loads airport transfer options, refreshing the user token first when asked to. startProcess
 * dispatches on the process name. GET_AIRPORT_TRANSFER_OPTIONS runs
 * GetAirportTransferOptionsBusinessLogic directly. USER_TOKEN_REFLESH runs
 * RefreshTokenBusinessLogic with a request built from the client id and stored refresh token, then
 * retries the options call if the refresh succeeds. Every outcome that is reported goes to the
 * constructor's callback.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetAirportTransferOptionsBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOptionsRequest
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferOptionsResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * All four values are set once at construction, and the retry path reuses them unchanged.
 */
class GetAirportTransferOptionsManager(
    val context: Context,
    val preferences: SharedPreferences,
    val request: GetAirportTransferOptionsRequest,
    val callback: (ConnectionHelper.Companion.Result<GetAirportTransferOptionsResult>) -> Unit) : StartManager
{

    /**
     * プロセスごとの処理をimplementsする。
     * @param processName    今から行うプロセス
     * @param backProcess     バック対象のプロセス名
     */
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {

        // backProcess is logged but otherwise ignored by this method.
        LogUtils().d("processName: $processName" + "backProcess: $backProcess")

        // 本処理
        val businessLogic = GetAirportTransferOptionsBusinessLogic(this, this.request)

        // Because the business logic is built before this branch, the refresh callback restarts
        // the same instance with the same request. An unmatched process name does nothing and
        // leaves callback uninvoked.
        when (processName) {

            Constans.PROCESS_NAME.GET_AIRPORT_TRANSFER_OPTIONS -> {
                LogUtils().d("PROCESS_NAME.GET_AIRPORT_TRANSFER_OPTIONS")
                businessLogic.start(this.context, this.preferences,
                    Constans.PROCESS_NAME.GET_AIRPORT_TRANSFER_OPTIONS, null, callback)

            }

            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")

                // 再度requestを作成
                val refreshRequest = RefreshTokenRequest()
                refreshRequest.setGrant_type(Constans.TOKEN_TYPE.TOKEN_REFRESH.value)
                refreshRequest.setClient_id(this.context.getString(R.string.client_id))
                // With no stored refresh token, the request carries the empty-string default.
                refreshRequest.setRefresh_token(this.preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString())

                val refreshBusinessLogic: RefreshTokenBusinessLogic =
                    RefreshTokenBusinessLogic(this, refreshRequest)


                // トークンリフレッシュ処理開始
                refreshBusinessLogic.start(this.context, {
                    // A successful refresh triggers one retry. Failure or timeout reports a
                    // null-payload result, and any other status produces no callback at all.
                    when (it.status) {
                        // トークンをリフレッシュした場合は、本処理を再度開始
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            // The fixed process name here makes the retry take the direct options
                            // path, never the refresh branch again.
                            businessLogic.start(this.context, this.preferences,
                                Constans.PROCESS_NAME.GET_AIRPORT_TRANSFER_OPTIONS, null, callback)
                        }
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            // TOKEN REFRESH FAIL
                            callback.invoke(ConnectionHelper.Companion.Result.failed(null))
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            // TOKEN REFRESH TIMEOUT
                            callback.invoke(ConnectionHelper.Companion.Result.timeout(null))
                        }
                        else -> {

                        }
                    }
                })
            } else -> {

            }
        }
    }

}//[end GetAirportTransferOptionsManager]
