/*
 * Runs the add-card API call for one request, and on the refresh path renews the user token first
 * and then sends that same request. The no-argument startProcess enters at ADD_TACPO_CARD. The
 * override picks a branch by process name and builds an AddTacpoCardBusinessLogic that is given
 * this manager as its StartManager. Results go to the callback supplied at construction.
 * Token-refresh results arrive as ConnectionHelper statuses and are converted into
 * ConnectionHelper2 results for that callback.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.AddTacpoCardBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.AddTacpoCardRequest
import jp.co.zalvetia.smart.Main.model.api.AddTacpoCardResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

class AddTacpoCardManager(
    val context: Context,
    val preferences: SharedPreferences,
    val request: AddTacpoCardRequest,
    val callback: (ConnectionHelper2.Companion.Result<AddTacpoCardResult>) -> Unit
): StartManager {
    fun startProcess() {
        // Entry point for callers; backProcess is null here, and the override only logs it.
        startProcess(Constans.PROCESS_NAME.ADD_TACPO_CARD, null)
    }

    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {
        LogUtils().d("processName: " + processName + "backProcess: " + backProcess)
        val manager = this
        // A new logic object is built on every call, and the refresh branch starts this same
        // instance after renewal, so the card request sent is the one held by this manager.
        val logic = AddTacpoCardBusinessLogic(manager, this.request)
        // Process names other than ADD_TACPO_CARD and USER_TOKEN_REFLESH fall into the empty else,
        // so nothing is sent and the callback is never called.
        when (processName) {
            Constans.PROCESS_NAME.ADD_TACPO_CARD -> {
                LogUtils().d("PROCESS_NAME.ADD_TACPO_CARD")
                logic.start(this.context, this.preferences, Constans.PROCESS_NAME.ADD_TACPO_CARD, null, callback)
            }
            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                val model = RefreshTokenRequest()
                model.grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                model.client_id = this.context.getString(R.string.client_id)
                // The refresh token is read with an empty-string default, so a missing preference
                // still produces a request.
                model.refresh_token = this.preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()
                val refreshTokenBusinessLogic = RefreshTokenBusinessLogic(manager, model)
                // The lambda runs once the refresh finishes; only SUCCESS, FAILED and TIMEOUT
                // reach the callback, and any other status leaves it uncalled.
                refreshTokenBusinessLogic.start(this.context) { result ->
                    when (result.status) {
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            logic.start(this.context, this.preferences, Constans.PROCESS_NAME.ADD_TACPO_CARD, null, this.callback)
                        }
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            // A failed refresh ends the flow: the card call is skipped and the
                            // caller gets a failed result built with both arguments null.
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
