/*
 * Adds a credit card through AddCreditCardBusinessLogic and reports the ConnectionHelper2 result
 * through the callback given at construction. The parameterless startProcess begins at
 * ADD_CREDIT_CARD. The overriding startProcess dispatches on the process name. In the
 * USER_TOKEN_REFLESH branch it first exchanges the stored refresh token for a new one through
 * RefreshTokenBusinessLogic. It then repeats the add with the same request. The refresh result's
 * ConnectionHelper status is converted into the caller's ConnectionHelper2 result type.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.AddCreditCardBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.AddCreditCardRequest
import jp.co.zalvetia.smart.Main.model.api.AddCreditCardResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * The request and callback are bound for the manager's lifetime, and each branch and retry uses
 * them.
 */
class AddCreditCardManager(val context: Context,
                           val preferences: SharedPreferences,
                           val request: AddCreditCardRequest,
                           val callback: (result: ConnectionHelper2.Companion.Result<AddCreditCardResult>) -> Unit): StartManager {


    /**
     * This is the entry point callers use for a first attempt; it has no back process.
     */
    fun startProcess() {
        startProcess(Constans.PROCESS_NAME.ADD_CREDIT_CARD, null)
    }

    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {

        LogUtils().d("processName: " + processName + "backProcess: " + backProcess)

        // The business-logic object is shared by the direct and refresh branches, so the retry
        // uses exactly the request given to the constructor.
        val addCreditCardBusinessLogic = AddCreditCardBusinessLogic(this, request)
        // Unmatched process names fall into an empty else branch and produce no callback.
        when (processName) {
            Constans.PROCESS_NAME.ADD_CREDIT_CARD -> {
                LogUtils().d("PROCESS_NAME.ADD_CREDIT_CARD")
                // ADD_CREDIT_CARD is always passed as the backProcess and nextProcess is null,
                // whatever backProcess arrived.
                addCreditCardBusinessLogic.start(context = context,
                        preferences = preferences,
                        backProcess = Constans.PROCESS_NAME.ADD_CREDIT_CARD,
                        nextProcess = null,
                        callback = callback)
            }

            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                // The request is built from the refresh grant type, the client_id resource and the
                // refresh token in preferences. A missing token falls back to the empty default.
                val refreshTokenRequest = RefreshTokenRequest()
                refreshTokenRequest.grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                refreshTokenRequest.client_id = context.getString(R.string.client_id)
                refreshTokenRequest.refresh_token = preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value,"").toString()
                // Refresh the user token, then retry the original request on success
                RefreshTokenBusinessLogic(this, refreshTokenRequest).start(context) {
                    // The status comes from ConnectionHelper, but the callback expects
                    // ConnectionHelper2. SUCCESS therefore retries, FAILED and TIMEOUT are rebuilt
                    // as ConnectionHelper2 results with null arguments, and other statuses report
                    // nothing.
                    when (it.status) {
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            addCreditCardBusinessLogic.start(context = context,
                                    preferences = preferences,
                                    backProcess = Constans.PROCESS_NAME.ADD_CREDIT_CARD,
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
