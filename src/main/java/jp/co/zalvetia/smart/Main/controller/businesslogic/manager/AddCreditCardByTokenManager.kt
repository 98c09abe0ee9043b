/*
 * Registers a credit card by token through AddCreditCardByTokenBusinessLogic and hands the
 * ConnectionHelper2 result to the caller's callback. startProcess picks a branch by process name.
 * ADD_CREDIT_CARD_BY_TOKEN sends the request directly. USER_TOKEN_REFLESH first runs a
 * refresh-token call and sends the same request again only if that call succeeds. The context,
 * preferences, request and callback fixed at construction are shared by both branches, and the
 * manager passes itself as the StartManager to each business-logic object.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.AddCreditCardByTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.AddCreditCardByTokenRequest
import jp.co.zalvetia.smart.Main.model.api.AddCreditCardByTokenResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * All constructor values are read-only, so a different card request needs a new manager instance.
 */
class AddCreditCardByTokenManager(val context: Context,
                                  val preferences: SharedPreferences,
                                  val request: AddCreditCardByTokenRequest,
                                  val callback: (result: ConnectionHelper2.Companion.Result<AddCreditCardByTokenResult>) -> Unit): StartManager {


    /**
     * This is the normal entry point: it always begins with ADD_CREDIT_CARD_BY_TOKEN and no back
     * process.
     */
    fun startProcess() {
        startProcess(Constans.PROCESS_NAME.ADD_CREDIT_CARD_BY_TOKEN, null)
    }

    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {

        LogUtils().d("processName: " + processName + "backProcess: " + backProcess)

        // This is created once, before the branch, so the refresh path retries with this same
        // instance and request rather than building another.
        val addCreditCardByTokenBusinessLogic = AddCreditCardByTokenBusinessLogic(this, request)
        // A process name other than the two handled matches the empty else branch, so nothing is
        // sent and the callback is never called.
        when (processName) {
            Constans.PROCESS_NAME.ADD_CREDIT_CARD_BY_TOKEN -> {
                LogUtils().d("PROCESS_NAME.ADD_CREDIT_CARD_BY_TOKEN")
                // The backProcess handed on is fixed to ADD_CREDIT_CARD_BY_TOKEN; the incoming
                // backProcess is only logged.
                addCreditCardByTokenBusinessLogic.start(context = context,
                        preferences = preferences,
                        backProcess = Constans.PROCESS_NAME.ADD_CREDIT_CARD_BY_TOKEN,
                        nextProcess = null,
                        callback = callback)
            }

            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                // The refresh request combines the refresh grant type, the app's client_id string
                // resource and the stored refresh token. If no token is stored, the empty default
                // is sent.
                val refreshTokenRequest = RefreshTokenRequest()
                refreshTokenRequest.grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                refreshTokenRequest.client_id = context.getString(R.string.client_id)
                refreshTokenRequest.refresh_token = preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value,"").toString()
                // Refresh the user token, then retry the original request on success
                RefreshTokenBusinessLogic(this, refreshTokenRequest).start(context) {
                    // A SUCCESS status repeats the original add. FAILED and TIMEOUT become
                    // ConnectionHelper2 failed and timeout results with both arguments null. Any
                    // other status leaves the callback uncalled.
                    when (it.status) {
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            addCreditCardByTokenBusinessLogic.start(context = context,
                                    preferences = preferences,
                                    backProcess = Constans.PROCESS_NAME.ADD_CREDIT_CARD_BY_TOKEN,
                                    nextProcess = null,
                                    callback = callback)
                        }
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            callback(ConnectionHelper2.Companion.Result.failed(null,null))
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            callback(ConnectionHelper2.Companion.Result.timeout(null,null))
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
