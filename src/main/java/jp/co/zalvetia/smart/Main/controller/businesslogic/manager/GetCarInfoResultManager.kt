/*
 * Fetches the dispatch result for a GetCarInfoRsltRequest and can also refresh the user token and
 * retry the fetch. start() calls startProcess with GET_CAR_INFO_RESULT, which passes context,
 * preferences and the caller's callback to GetCarInfoResultBusinessLogic. That business logic is
 * also given this manager as its StartManager. The USER_TOKEN_REFLESH branch builds a refresh
 * request from the client_id resource and the stored refresh token, and on success starts the same
 * fetch again with the same callback. A refresh timeout or failure reaches the callback as a
 * ConnectionHelper2 result with both arguments null.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetCarInfoResultBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetCarInfoRsltRequest
import jp.co.zalvetia.smart.Main.model.api.GetCarInfoRsltResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * 配車結果取得処理
 */
class GetCarInfoResultManager(
    val context: Context,
    val preferences: SharedPreferences,
    val request: GetCarInfoRsltRequest,
    val callback: (ConnectionHelper2.Companion.Result<GetCarInfoRsltResult>) -> Unit
) : StartManager {

    /**
     * 配車結果取得処理のスタート
     */
    fun start() {
        // backProcess is null here, and startProcess only logs it, so it has no effect on which
        // branch runs.
        startProcess(Constans.PROCESS_NAME.GET_CAR_INFO_RESULT, null)
    }

    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {

        LogUtils().d("processName: $processName" +
                "backProcess: $backProcess")
        // This named value is used to build both business logic objects. The
        // GetCarInfoResultBusinessLogic made next serves both the fetch branch and the retry after
        // a refresh.
        val thisManager = this

        //次回処理
        val businessLogic = GetCarInfoResultBusinessLogic(thisManager, request)
        //各処理内容の振り分け
        when(processName) {
            Constans.PROCESS_NAME.GET_CAR_INFO_RESULT -> {
                LogUtils().d("PROCESS_NAME.GET_CAR_INFO_RESULT")
                businessLogic.start(
                    context,
                    preferences,
                    Constans.PROCESS_NAME.GET_CAR_INFO_RESULT,
                    null,
                    callback
                )
            }
            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                //トークンリフレッシュ認証
                val refreshTokenRequest = RefreshTokenRequest()
                // The refresh request combines the token-refresh grant type, the client_id string
                // resource and the refresh token saved in preferences. A missing preference key
                // gives an empty string.
                refreshTokenRequest.grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                refreshTokenRequest.client_id = context.getString(R.string.client_id)
                refreshTokenRequest.refresh_token =
                    preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()
                val manager = RefreshTokenBusinessLogic(thisManager, refreshTokenRequest)
                manager.start(context) {
                    //既存の処理の再実行
                    when (it.status) {
                        // The refresh reports a ConnectionHelper result, which is translated here
                        // into the ConnectionHelper2 result type the callback expects. Any status
                        // other than the three listed leaves the callback uncalled.
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            businessLogic.start(
                                context,
                                preferences,
                                Constans.PROCESS_NAME.GET_CAR_INFO_RESULT,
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
            else -> {
                Log.e(javaClass.simpleName, "Not NextProcess")
                // Any process name other than the two handled here is logged and then raises
                // NullPointerException.
                throw NullPointerException()
            }
        }
    }
}
