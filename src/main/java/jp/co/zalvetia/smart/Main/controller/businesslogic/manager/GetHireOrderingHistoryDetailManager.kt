/*
 * Fetches the detail of one hole-rental booking history entry through
 * GetHireOrderingHistoryDetailBusinessLogic, and can retry after renewing the user's access token.
 * The path depends on the process name. GET_HIRE_ORDERING_HISTORY_DETAIL starts the fetch
 * directly. USER_TOKEN_REFLESH sends a RefreshTokenRequest built from preferences and resources,
 * and runs the fetch again only when that refresh succeeds. A refresh that fails or times out is
 * turned into a failed or timeout history detail result for the caller's callback. Any other name
 * is logged and thrown as an exception.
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
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetHireOrderingHistoryDetailBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetHireOrderingHistoryDetailRequest
import jp.co.zalvetia.smart.Main.model.api.GetHireOrderingHistoryDetailResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * ホールレンタル 予約履歴詳細取得
 */
class GetHireOrderingHistoryDetailManager(
    private val context: Context,
    private val preferences: SharedPreferences,
    private val request: GetHireOrderingHistoryDetailRequest,
    private val callback: ((ConnectionHelper.Companion.Result<GetHireOrderingHistoryDetailResult>) -> Unit)) :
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
        // Created before the branch and captured by the refresh lambda, so the retry reuses the
        // same detail request instead of building a new one.
        val logic = GetHireOrderingHistoryDetailBusinessLogic(manager, this.request)

        when (processName) {

            // 予約履歴詳細取得 BusinessLogic呼び出し
            PROCESS_NAME.GET_HIRE_ORDERING_HISTORY_DETAIL -> {
                LogUtils().d("PROCESS_NAME.GET_HIRE_ORDERING_HISTORY_DETAIL")
                // processName and backProcess are passed on exactly as received; the retry path
                // below replaces backProcess with null.
                logic.start(context, preferences, processName, backProcess, callback)
            }
            // リフレス成功　再度予約履歴詳細取得をする
            PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                val refreshRequest = RefreshTokenRequest()
                // The refresh request combines the refresh grant type constant, the client id
                // resource and the refresh token saved under the REFRESH_TOKEN preference key.
                refreshRequest.grant_type = TOKEN_TYPE.TOKEN_REFRESH.value
                refreshRequest.client_id = context.getString(R.string.client_id)
                // リフレッシュトークン取得
                refreshRequest.refresh_token = preferences.getString(PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()
                // The refresh logic also receives this manager, the same owner that the detail
                // logic was given.
                val refreshLogic = RefreshTokenBusinessLogic(manager, refreshRequest)
                // The refresh result decides the next step: SUCCESS repeats the detail fetch,
                // while FAILED and TIMEOUT stop here and answer the caller directly.
                refreshLogic.start(context) {
                    when (it.status) {
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            // 自分自身のclassを再度呼び出す
                            logic.start(
                                context,
                                preferences,
                                PROCESS_NAME.GET_HIRE_ORDERING_HISTORY_DETAIL,
                                null,
                                callback
                            )
                        }
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            // The caller receives a failed detail result with null data, whatever
                            // made the token refresh fail.
                            callback(ConnectionHelper.Companion.Result.failed<GetHireOrderingHistoryDetailResult>(null))
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            // A refresh timeout maps to a timeout detail result, also with null
                            // data.
                            callback(ConnectionHelper.Companion.Result.timeout<GetHireOrderingHistoryDetailResult>(null))
                        }
                    }
                }
            }

            else -> {
                // Names other than the detail fetch and the token refresh are logged, then thrown
                // as a NullPointerException to whoever called startProcess.
                Log.e(this.javaClass.simpleName, "Not Process Name")
                throw NullPointerException()
            }
        }
    }
}
