/*
 * Deletes a Tacpo card through DeleteTacpoCardBusinessLogic and passes a ConnectionHelper2 result
 * to the caller's callback. startProcess() with no arguments begins the DELETE_TACPO_CARD branch.
 * Calling startProcess with USER_TOKEN_REFLESH first refreshes the access token and then repeats
 * the delete if the refresh succeeds. Any other process name is silently ignored.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.DeleteTacpoCardBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.DeleteTacpoCardRequest
import jp.co.zalvetia.smart.Main.model.api.DeleteTacpoCardResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

class DeleteTacpoCardManager (
    val context: Context,
    val preferences: SharedPreferences,
    val request: DeleteTacpoCardRequest,
    val callback: (ConnectionHelper2.Companion.Result<DeleteTacpoCardResult>) -> Unit
) : StartManager {

    /**
     * This no-argument entry point starts the delete with a null back process.
     */
    fun startProcess() {
        startProcess(Constans.PROCESS_NAME.DELETE_TACPO_CARD, null)
    }

    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {
        LogUtils().d("processName: $processName" + "backProcess: $backProcess")
        // The logic object is created before the branch, so a retry after refresh reuses the same
        // request and callback.
        val logic = DeleteTacpoCardBusinessLogic(this, request) // このManagerを格納
        when (processName) {
            Constans.PROCESS_NAME.DELETE_TACPO_CARD -> {
                LogUtils().d("PROCESS_NAME.DELETE_TACPO_CARD")
                logic.start(context, preferences, Constans.PROCESS_NAME.DELETE_TACPO_CARD, null, callback)
            }
            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                // アクセストークンの更新
                RefreshTokenBusinessLogic(
                    this,
                    RefreshTokenRequest().apply {
                        grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                        client_id = context.getString(R.string.client_id)
                        // If no refresh token is stored, an empty string is sent.
                        refresh_token = preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()
                    }
                ).start(context) { result ->
                    when (result.status) {
                        // The delete is run again only when the refresh succeeds.
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> logic.start(context, preferences, Constans.PROCESS_NAME.DELETE_TACPO_CARD, null, callback) // refresh完了
                        // The refresh status is a ConnectionHelper status, but the caller expects
                        // ConnectionHelper2 results. So failure and timeout are rebuilt with both
                        // arguments null, and no delete is attempted.
                        ConnectionHelper.Companion.Result.Status.FAILED -> callback(ConnectionHelper2.Companion.Result.failed(null,null)) // リフレッシュ失敗
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> callback(ConnectionHelper2.Companion.Result.timeout(null,null)) // リフレッシュタイムアウト
                    }
                }
            }
            else -> {}
        }
    }

}
