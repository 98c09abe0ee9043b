/*
 * Runs the order history fetch and passes its outcome to the caller's callback. start() enters
 * with GET_ORDER_HISTORY, which hands the request straight to GetOrderHistoryBusinessLogic.
 * USER_TOKEN_REFLESH first refreshes the user token from the stored refresh token, then runs the
 * same fetch again on success. A refresh failure or timeout becomes a failed or timeout result
 * with null contents, and any other process name is treated as an error.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetOrderHistoryBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetOrderHistoryRequest
import jp.co.zalvetia.smart.Main.model.api.GetOrderHistoryResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * 注文履歴リスト取得フロー制御
 */
class GetOrderHistoryManager(val context: Context, val preferences: SharedPreferences, val request: GetOrderHistoryRequest, val callback: ((ConnectionHelper2.Companion.Result<GetOrderHistoryResult>) -> Unit)) : StartManager {

    /**
     * Entry point for callers; no back process is given.
     */
    fun start(){
        startProcess(Constans.PROCESS_NAME.GET_ORDER_HISTORY, null)
    }
    /**
     * 次のManager（プロセス）を実行し、終了後に必要な処理を行う
     * @param processName: 開始するプロセス名
     * @throws NullPointerException: 有効な nextProcessName が指定されないとき
     */
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?){

        LogUtils().d("processName: "+processName + "backProcess: "+backProcess)

        // A fresh business logic object is built on every call, and the retry after a token
        // refresh reuses this one with the same request.
        val bl = GetOrderHistoryBusinessLogic(this, request)

        if (processName == Constans.PROCESS_NAME.GET_ORDER_HISTORY) {
            LogUtils().d("PROCESS_NAME.GET_ORDER_HISTORY")
            bl.start(context, preferences, Constans.PROCESS_NAME.GET_ORDER_HISTORY, null, callback)
            return
        } else if(processName == Constans.PROCESS_NAME.USER_TOKEN_REFLESH){
            LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
            // This local shadows the request property; the fetch still sends the property.
            val request = RefreshTokenRequest()
            request.setGrant_type(Constans.TOKEN_TYPE.TOKEN_REFRESH.value)
            request.setClient_id(context.getString(R.string.client_id))
            // If no refresh token is stored, an empty string is sent.
            request.setRefresh_token(preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString())
            // Statuses other than SUCCESS, FAILED and TIMEOUT fall into the empty branch, so the
            // callback is never called for them.
            RefreshTokenBusinessLogic(this,request).start(context){
                when(it.status){
                    ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                        bl.start(context, preferences, Constans.PROCESS_NAME.GET_ORDER_HISTORY, null, callback)
                        // This labelled return leaves only the lambda, not startProcess.
                        return@start
                    }
                    ConnectionHelper.Companion.Result.Status.FAILED -> {
                        callback(ConnectionHelper2.Companion.Result.failed(null,null))
                    }
                    ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                        callback(ConnectionHelper2.Companion.Result.timeout(null,null))
                    }
                    else -> {}
                }
            }
            return
        }

        // Any process name other than the two handled ones ends here with a NullPointerException,
        // as the KDoc above states.
        Log.e(javaClass.simpleName, "Not NextProcess")
        throw NullPointerException()
    }

}
