/*
 * Fetches car type information for a GetCarTypesRequest and can also refresh the token and retry
 * the fetch. There is no shorthand entry: the fetch runs when startProcess receives GET_CAR_TYPES.
 * USER_TOKEN_REFLESH refreshes the token using the stored refresh token and, on success, reruns
 * GetCarTypesBusinessLogic with the caller's callback. Results here use ConnectionHelper.Result
 * rather than ConnectionHelper2, so a refresh timeout or failure is reported with a single null
 * argument.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetCarTypesBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesRequest
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * 車種情報取得処理
 */
class GetCarTypesManager(
    val context: Context,
    val preferences: SharedPreferences,
    val request: GetCarTypesRequest,
    val callback: (ConnectionHelper.Companion.Result<GetCarTypesResult>) -> Unit
) : StartManager {

    /**
     * backProcess is only logged. Unhandled process names fall into the empty else branch, so
     * nothing runs and the callback is not called.
     */
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {

        LogUtils().d("processName: $processName" +
                "backProcess: $backProcess")
        // A GetCarTypesBusinessLogic is built on every call, before the branch is chosen, but only
        // the retry in the refresh branch uses this instance.
        val thisManager = this

        //次回処理
        val businessLogic = GetCarTypesBusinessLogic(thisManager, request)
        //各処理内容の振り分け
        when(processName) {
            Constans.PROCESS_NAME.GET_CAR_TYPES -> {
                LogUtils().d("PROCESS_NAME.GET_AIRPORT_TRANSFER_SPOT")
                //次回処理
                val businessLogicGetCarTypes = GetCarTypesBusinessLogic(thisManager, request)
                // This branch starts its own fresh instance instead. Both instances wrap the same
                // request and this manager.
                businessLogicGetCarTypes.start(context, preferences, Constans.PROCESS_NAME.GET_CAR_TYPES, null, callback)
            }
            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                //トークンリフレッシュ認証
                val refreshTokenRequest = RefreshTokenRequest()
                refreshTokenRequest.grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                refreshTokenRequest.client_id = context.getString(R.string.client_id)
                // Reads the saved refresh token; if the key is absent, the request carries an
                // empty string.
                refreshTokenRequest.refresh_token =
                    preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()
                val manager = RefreshTokenBusinessLogic(thisManager, refreshTokenRequest)
                manager.start(context) {
                    //既存の処理の再実行
                    when (it.status) {
                        // Only SUCCESS reruns the fetch. TIMEOUT and FAILED end the flow through
                        // the callback, and any other status ends it without a callback.
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            businessLogic.start(context, preferences, Constans.PROCESS_NAME.GET_CAR_TYPES, null, callback)
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT ->
                            callback(ConnectionHelper.Companion.Result.timeout(null))
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            callback(ConnectionHelper.Companion.Result.failed(null))
                        }
                        else -> {
                        }
                    }
                }
            }
            else -> {}
        }
    }
}
