/*
 * Runs the notification-list fetch and retries it once after a token refresh when asked to. The
 * no-argument startProcess enters the dispatch at GET_NOTIFICATION_LIST. The override either
 * starts GetNotificationListBusinessLogic directly or first runs RefreshTokenBusinessLogic and, on
 * success, starts the same business-logic instance again. Every outcome reaches the caller only
 * through callback.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.Constans.TOKEN_TYPE
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetNotificationListBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result.Status.FAILED
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result.Status.SUCCESS
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result.Status.TIMEOUT
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetNotificationListRequest
import jp.co.zalvetia.smart.Main.model.api.GetNotificationListResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * @description お知らせ一覧情報取得
 *
 */
class GetNotificationListManager(
    val context: Context,
    val preferences: SharedPreferences,
    val request: GetNotificationListRequest,
    val callback:(ConnectionHelper2.Companion.Result<GetNotificationListResult>) -> Unit
): StartManager {

    /**
     * Convenience entry point that starts at the list fetch with no back process.
     */
    fun startProcess(){
        startProcess(PROCESS_NAME.GET_NOTIFICATION_LIST,null)
    }

    /**
     * 処理の実行
     * processName : 実行するプロセス名
     * backProcess : バックボックの場合に戻り先へ遷移のために設定するプロセス
     */
    override fun startProcess(processName: PROCESS_NAME, backProcess: PROCESS_NAME?) {
        LogUtils().d("processName: " + processName + "backProcess: " + backProcess)

        // Built once per call and given this manager, so after a refresh the same instance resends
        // the same request.
        val getNotificationListBusinessLogic = GetNotificationListBusinessLogic(this, request)
        // Any other process name falls into the empty else branch, so nothing runs and callback is
        // never invoked.
        when(processName){
            //お知らせ一覧情報取得
            PROCESS_NAME.GET_NOTIFICATION_LIST -> {
                LogUtils().d("PROCESS_NAME.GET_NOTIFICATION_LIST")
                getNotificationListBusinessLogic.start(context, preferences, PROCESS_NAME.GET_NOTIFICATION_LIST,null, callback)
            }
            //トークンリフレッシュ
            PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")

                // The refresh request combines the refresh grant type, the client ID from string
                // resources and the refresh token stored under REFRESH_TOKEN, which defaults to an
                // empty string when absent.
                val requestObject = RefreshTokenRequest()
                requestObject.grant_type = TOKEN_TYPE.TOKEN_REFRESH.value
                val client_id = context.getString(R.string.client_id)
                requestObject.client_id = client_id

                val refresh_token = preferences.getString(PREFERENCES_CODE.REFRESH_TOKEN.value, "")
                requestObject.refresh_token = refresh_token.toString()
                RefreshTokenBusinessLogic(this, requestObject).start(context){
                    // SUCCESS retries the list fetch; FAILED and TIMEOUT report to callback with
                    // null payloads; any other status is dropped and callback is not called.
                    when (it.status) {
                        SUCCESS -> {
                            getNotificationListBusinessLogic.start(context, preferences, PROCESS_NAME.GET_NOTIFICATION_LIST,null, callback)
                        }
                        FAILED -> {
                            callback(ConnectionHelper2.Companion.Result.failed(null, null))
                        }
                        TIMEOUT -> {
                            callback(ConnectionHelper2.Companion.Result.timeout(null, null))
                        }
                        else -> {}
                    }
                }
            }
            else -> {
            }
        }
    }

}
