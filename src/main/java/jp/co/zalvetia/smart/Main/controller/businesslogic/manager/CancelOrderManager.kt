/*
 * Cancels an order through the API, with an optional token-renewal step before the cancel request
 * is sent. startProcess() starts at CANCEL_ORDER. The override sends the request directly, or
 * first refreshes the user token with the stored refresh token and this app's client id. After a
 * successful refresh, the same CancelOrderBusinessLogic instance runs with CANCEL_ORDER. Refresh
 * outcomes use ConnectionHelper statuses and are turned into ConnectionHelper2 failed or timeout
 * results for the caller's callback.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.CancelOrderBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.CancelOrderRequest
import jp.co.zalvetia.smart.Main.model.api.CancelOrderResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

// 注文キャンセル
class CancelOrderManager(
    val context: Context,
    val preferences: SharedPreferences,
    val request: CancelOrderRequest,
    val callback: (ConnectionHelper2.Companion.Result<CancelOrderResult>) -> Unit
): StartManager {

    /**
     * Default entry point: cancels directly, with no backProcess.
     */
    fun startProcess() {
        startProcess(Constans.PROCESS_NAME.CANCEL_ORDER, null)
    }

    override fun startProcess(
        processName: Constans.PROCESS_NAME,
        backProcess: Constans.PROCESS_NAME?
    ) {
        // backProcess is only written to this log; neither branch passes it on.
        LogUtils().d("processName: " + processName + "backProcess: " + backProcess)
        val manager = this
        // The logic receives this manager as its StartManager. It is created once per call and
        // reused in the refresh lambda, so the cancel request sent after renewal is the one in
        // this manager.
        val logic = CancelOrderBusinessLogic(manager, request)
        // Names other than CANCEL_ORDER and USER_TOKEN_REFLESH match the empty else branch, and
        // the callback is never invoked.
        when (processName) {
            Constans.PROCESS_NAME.CANCEL_ORDER -> {
                LogUtils().d("PROCESS_NAME.CANCEL_ORDER")
                logic.start(this.context, this.preferences, Constans.PROCESS_NAME.CANCEL_ORDER, null, callback)
            }
            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                val model = RefreshTokenRequest()
                model.grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                model.client_id = this.context.getString(R.string.client_id)
                // The stored refresh token is read with an empty-string default and made non-null
                // by toString.
                model.refresh_token = this.preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()
                val refreshTokenBusinessLogic = RefreshTokenBusinessLogic(manager, model)
                // This runs asynchronously after the refresh. SUCCESS hands off to the cancel
                // call, FAILED and TIMEOUT answer the caller directly, and other statuses are
                // dropped.
                refreshTokenBusinessLogic.start(this.context) { result ->
                    when (result.status) {
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            logic.start(this.context, this.preferences, Constans.PROCESS_NAME.CANCEL_ORDER, null, this.callback)
                        }
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            // The cancel request is never sent in this case; both result arguments
                            // are null.
                            this.callback(ConnectionHelper2.Companion.Result.failed(null, null))
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            this.callback(ConnectionHelper2.Companion.Result.timeout(null, null))
                        }
                        else -> {}
                    }
                }
            }
            else -> {}
        }
    }
}
