/*
 * Fetches the app master data for a caller, either directly or after first getting a token.
 * startProcess picks a path from the process name. GET_APP_MASTER starts the master fetch at once,
 * while GET_ACCESS_TOKEN and USER_TOKEN_REFLESH first run a token request and start the same
 * master fetch only when that request reports SUCCESS. Every path reports to the one callback
 * given at construction, and the manager passes itself to each business logic as its StartManager.
 * Any other process name is only logged as an error, and the callback is not called.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetAccessTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetAppMasterBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetAppMasterRequest
import jp.co.zalvetia.smart.Main.model.common.AccessTokenRequest
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * アプリマスタ取得マネージャ
 */
class GetAppMasterManager(
    val context: Context,
    val preferences: SharedPreferences,
    val request:GetAppMasterRequest,
    val callback: (ConnectionHelper.Companion.Result<GetAppMasterResult>) -> Unit
) : StartManager{

    /**
     * 実行処理
     *
     * @param processName 処理名
     * @param backProcess 戻り処理名
     */
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {

        // Logs both names joined with no separator, so the output looks like "processName:
        // GET_APP_MASTERbackProcess: null".
        LogUtils().d("processName: $processName" + "backProcess: $backProcess")

        // Built once per call, before the branch, so the direct path and both token paths start
        // this same instance with the constructor's request.
        val getAppMasterBusinessLogic =  GetAppMasterBusinessLogic(this, request)

        when (processName) {
            // マスタ情報取得
            Constans.PROCESS_NAME.GET_APP_MASTER -> {
                LogUtils().d("PROCESS_NAME.GET_APP_MASTER")
                // No back process is passed (null), and the caller's callback is handed straight
                // through, so the master result reaches the caller unchanged.
                getAppMasterBusinessLogic.start(context, preferences, Constans.PROCESS_NAME.GET_APP_MASTER, null, callback)
            }
            // アクセストークン取得
            Constans.PROCESS_NAME.GET_ACCESS_TOKEN -> {

                // This local request shadows the constructor's GetAppMasterRequest inside this
                // branch and carries only the client-credential fields read from string resources.
                val request = AccessTokenRequest()
                request.grant_type = Constans.TOKEN_TYPE.TOKEN.value
                request.client_id = context.getString(R.string.client_id)
                request.client_secret = context.getString(R.string.client_secret)

                val getAccessTokenBusinessLogic =  GetAccessTokenBusinessLogic(this, request)

                // The master fetch sits inside this lambda, so it starts only after the token
                // response arrives and only when the status is SUCCESS.
                getAccessTokenBusinessLogic.start(context,preferences, Constans.PROCESS_NAME.GET_ACCESS_TOKEN,null){
                    when(it.status){
                        // 成功の場合、次の処理に進む
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            getAppMasterBusinessLogic.start(
                                context,
                                preferences,
                                Constans.PROCESS_NAME.GET_APP_MASTER,
                                null,
                                callback
                            )
                        }
                        // On FAILED or TIMEOUT the master fetch is never started; instead the
                        // caller gets a result of the matching kind with a null payload.
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            // 一時的にエラーが発生しております。
                            callback(ConnectionHelper.Companion.Result.failed(null))
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            // 通信に失敗いたしました。
                            callback(ConnectionHelper.Companion.Result.timeout(null))
                        }
                    }
                }
            }
            // ユーザートークンリフレッシュ
            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                val request = RefreshTokenRequest()
                request.grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                request.client_id = context.getString(R.string.client_id)
                // A missing refresh-token entry falls back to the empty-string default, and the
                // refresh request is still sent.
                request.refresh_token = preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value,"").toString()

                val refreshBusinessLogic = RefreshTokenBusinessLogic(this, request)

                // Unlike the access-token call, this start takes only the context; its SUCCESS arm
                // then reruns the master fetch with the caller's callback.
                refreshBusinessLogic.start(context){
                    when(it.status){
                        // 成功の場合、次の処理に進む
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            getAppMasterBusinessLogic.start(
                                context,
                                preferences,
                                Constans.PROCESS_NAME.GET_APP_MASTER,
                                null,
                                callback
                            )
                        }
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            // 一時的にエラーが発生しております。
                            callback(ConnectionHelper.Companion.Result.failed(null))
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            // 通信に失敗いたしました。
                            callback(ConnectionHelper.Companion.Result.timeout(null))
                        }
                    }
                }
            }
            else -> Log.e(javaClass.simpleName, "Not NextProcess")
        }
    }
}
