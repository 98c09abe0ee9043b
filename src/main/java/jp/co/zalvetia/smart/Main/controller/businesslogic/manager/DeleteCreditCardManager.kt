/*
 * Deletes a credit card through the server and passes the result to the caller's callback. If the
 * user token has expired, it refreshes the token and retries once. startProcess branches on the
 * process name. DELETE_CREDIT_CARD runs the delete right away. USER_TOKEN_REFLESH sends a refresh
 * request built from the stored refresh token and the app's client id, then repeats the delete on
 * success. One business-logic instance, given this manager as its StartManager, serves both
 * branches together with the caller's callback.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.DeleteCreditCardBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.DeleteCreditCardRequest
import jp.co.zalvetia.smart.Main.model.api.DeleteCreditCardResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

class DeleteCreditCardManager(val context: Context, val preferences: SharedPreferences, val request: DeleteCreditCardRequest, val callback: (ConnectionHelper2.Companion.Result<DeleteCreditCardResult>) -> Unit): StartManager {
    /**
     * Convenience entry that starts with the delete itself, with no back process.
     */
    fun startProcess(){
        startProcess(Constans.PROCESS_NAME.DELETE_CREDIT_CARD, null)
    }

    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {

        LogUtils().d("processName: " + processName + "backProcess: " + backProcess)

        val logic = DeleteCreditCardBusinessLogic(this, request)

        // Other process names reach an empty branch and produce no callback.
        when(processName){
            Constans.PROCESS_NAME.DELETE_CREDIT_CARD ->{
                LogUtils().d("PROCESS_NAME.DELETE_CREDIT_CARD")
                //カード削除
                logic.start(context, preferences, Constans.PROCESS_NAME.DELETE_CREDIT_CARD, null, callback)
            }
            Constans.PROCESS_NAME.USER_TOKEN_REFLESH ->{
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                // This local request shadows the constructor's delete request only inside this
                // branch; the logic created above still holds the delete request.
                var request : RefreshTokenRequest = RefreshTokenRequest()
                request.grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                request.client_id = context.getString(R.string.client_id)
                request.refresh_token = preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()
                RefreshTokenBusinessLogic(this, request).start(context)
                {
                    // Refresh failure and timeout are mapped from ConnectionHelper statuses to
                    // ConnectionHelper2 results with null arguments, so the caller sees them as a
                    // failed or timed-out delete.
                    when(it.status){
                        ConnectionHelper.Companion.Result.Status.SUCCESS ->{
                            // A successful refresh reruns the delete with the unchanged request
                            // and callback.
                            logic.start(context, preferences, Constans.PROCESS_NAME.DELETE_CREDIT_CARD, null, callback)
                        }
                        ConnectionHelper.Companion.Result.Status.FAILED ->{
                            callback.invoke(ConnectionHelper2.Companion.Result.failed(null, null))
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT ->{
                            callback.invoke(ConnectionHelper2.Companion.Result.timeout(null, null))
                        }
                    }
                }
            }
            else ->{}
        }
    }
}
