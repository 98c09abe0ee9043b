/*
 * Fetches the hole-rental option list through GetHireOptionsBusinessLogic, and can run that fetch
 * again after renewing the user's access token. GET_HIRE_OPTIONS hands the request and the
 * caller's callback straight to the fetch logic. USER_TOKEN_REFLESH first sends a refresh request
 * built from the stored refresh token. A successful refresh repeats the fetch, and a failed or
 * timed-out refresh is reported to the same callback. Any other process name is rejected with an
 * exception.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.Constans.TOKEN_TYPE
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetHireOptionsBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetHireOptionsRequest
import jp.co.zalvetia.smart.Main.model.api.GetHireOptionsResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * ホールレンタル オプション取得
 */
class GetHireOptionsManager(
    private val context: Context,
    private val preferences: SharedPreferences,
    private val request: GetHireOptionsRequest,
    private val callback: ((ConnectionHelper.Companion.Result<GetHireOptionsResult>) -> Unit)) :
    StartManager {

    /**
     * 処理開始
     * @param processName 処理ネーム
     * @param backProcess 前画面の処理 二重で呼び出したいときのみ使用
     */
    override fun startProcess(processName: PROCESS_NAME, backProcess: PROCESS_NAME?) {

        // インスタンス取得
        LogUtils().d("processName: $processName, backProcess: $backProcess")
        val manager = this
        // Shared by both branches: the refresh lambda captures this instance, so the repeated
        // fetch uses the same request and manager.
        val logic = GetHireOptionsBusinessLogic(manager, this.request)

        when (processName) {

            // オプション取得 BusinessLogic呼び出し
            PROCESS_NAME.GET_HIRE_OPTIONS -> {
                LogUtils().d("PROCESS_NAME.GET_HIRE_OPTIONS")
                // Forwards processName and backProcess as received, so a caller-supplied
                // backProcess reaches the logic only on this direct path.
                logic.start(context, preferences, processName, backProcess, callback)
            }
            // リフレス成功　再度オプション取得をする
            PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                val refreshRequest = RefreshTokenRequest()
                refreshRequest.grant_type = TOKEN_TYPE.TOKEN_REFRESH.value
                // The client id comes from a string resource and the grant type from the refresh
                // constant; together with the saved refresh token, they make up the request body.
                refreshRequest.client_id = context.getString(R.string.client_id)
                // リフレッシュトークン取得
                refreshRequest.refresh_token = preferences.getString(PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()
                val refreshLogic = RefreshTokenBusinessLogic(manager, refreshRequest)
                // Each of the three statuses ends in exactly one action: a retry with a null
                // backProcess, or a direct callback carrying no result data.
                refreshLogic.start(context) {
                    when (it.status) {
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            // 自分自身のclassを再度呼び出す
                            logic.start(context, preferences, PROCESS_NAME.GET_HIRE_OPTIONS, null, callback)
                        }
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            // A refresh failure is reported as a failed options result with null
                            // data, so the caller cannot tell it apart from a failed fetch by the
                            // status alone.
                            callback(ConnectionHelper.Companion.Result.failed<GetHireOptionsResult>(null))
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            callback(ConnectionHelper.Companion.Result.timeout<GetHireOptionsResult>(null))
                        }
                    }
                }
            }

            else -> {
                // Unhandled process names are logged under the class's simple name and then raised
                // as a NullPointerException.
                Log.e(this.javaClass.simpleName, "Not Process Name")
                throw NullPointerException()
            }
        }
    }
}
