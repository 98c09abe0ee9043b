/*
 * Fetches the empty-car request data for a GetEmptyCarsReqRequest, with a token refresh and retry
 * when startProcess is called with USER_TOKEN_REFLESH. GET_EMPTY_CARS_REQUEST passes context,
 * preferences and the caller's callback to GetEmptyCarsRequestBusinessLogic, which is constructed
 * with this manager as its StartManager. The refresh branch reads the refresh token from
 * preferences, runs RefreshTokenBusinessLogic, and on success reruns the same business logic
 * object. Timeout and failure reach the callback as ConnectionHelper2 results. There is no
 * shorthand entry, so startProcess must be given the process name.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetEmptyCarsRequestBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetEmptyCarsReqRequest
import jp.co.zalvetia.smart.Main.model.api.GetEmptyCarsReqResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/*
 * 空車リクエスト要求取得処理
 */
class GetEmptyCarsRequestManager(
    val context: Context,
    val preferences: SharedPreferences,
    val request: GetEmptyCarsReqRequest,
    val callback: (ConnectionHelper2.Companion.Result<GetEmptyCarsReqResult>) -> Unit
) : StartManager {

    /**
     * backProcess appears only in the log line; the branch taken depends solely on processName.
     */
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {

        LogUtils().d("processName: $processName" +
                "backProcess: $backProcess")
        // Names the manager so it can be passed to both business logic constructors.
        val thisManager = this

        //次回処理
        val businessLogic = GetEmptyCarsRequestBusinessLogic(thisManager, request)
        //各処理内容の振り分け
        when(processName) {
            // Process names other than this one and USER_TOKEN_REFLESH hit an empty else branch,
            // so nothing is started.
            Constans.PROCESS_NAME.GET_EMPTY_CARS_REQUEST -> {
                LogUtils().d("PROCESS_NAME.GET_EMPTY_CARS_REQUEST")
                //次回処理
                businessLogic.start(
                    context,
                    preferences,
                    Constans.PROCESS_NAME.GET_EMPTY_CARS_REQUEST,
                    null,
                    callback
                )
            }
            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                //トークンリフレッシュ認証
                val refreshTokenRequest = RefreshTokenRequest()
                refreshTokenRequest.grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                refreshTokenRequest.client_id = context.getString(R.string.client_id)
                // getString returns the empty-string default when no refresh token has been saved.
                refreshTokenRequest.refresh_token =
                    preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()
                val manager = RefreshTokenBusinessLogic(thisManager, refreshTokenRequest)
                manager.start(context) {
                    //既存の処理の再実行
                    when (it.status) {
                        // The three listed statuses are the only ones that end in a callback. Any
                        // other status produces no callback at all.
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            //次回処理
                            businessLogic.start(
                                context,
                                preferences,
                                Constans.PROCESS_NAME.GET_EMPTY_CARS_REQUEST,
                                null,
                                callback
                            )
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT ->
                            callback(ConnectionHelper2.Companion.Result.timeout(null, null))
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            callback(ConnectionHelper2.Companion.Result.failed(null, null))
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
