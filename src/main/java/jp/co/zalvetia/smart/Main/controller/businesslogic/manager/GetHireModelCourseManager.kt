/*
 * Fetches the hole-rental model course list through GetHireModelCourseBusinessLogic, and can
 * repeat the fetch after renewing the user's access token. The no-argument startProcess is a
 * shortcut into the GET_HIRE_MODEL_COURSE path. On USER_TOKEN_REFLESH, a RefreshTokenRequest is
 * filled and sent, and its status decides between fetching again and handing the caller a failed
 * or timeout result. Results reach the caller as ConnectionHelper2 results, while the refresh
 * outcome is read through ConnectionHelper statuses.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.Constans.TOKEN_TYPE
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetHireModelCourseBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetHireModelCourseRequest
import jp.co.zalvetia.smart.Main.model.api.GetHireModelCourseResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * ホールレンタル モデルコース取得
 */
class GetHireModelCourseManager(
    val context: Context,
    val preferences: SharedPreferences,
    val request: GetHireModelCourseRequest,
    val callback: ((ConnectionHelper2.Companion.Result<GetHireModelCourseResult>) -> Unit)
) : StartManager {

    /**
     * Entry point that needs no process name; backProcess is null, so nothing from a previous
     * screen is forwarded.
     */
    fun startProcess() {
        this.startProcess(PROCESS_NAME.GET_HIRE_MODEL_COURSE, null)
    }

    /**
     * 処理開始
     * @param processName 処理ネーム
     * @param backProcess 前画面の処理 二重で呼び出したいときのみ使用
     */
    override fun startProcess(processName: PROCESS_NAME, backProcess: PROCESS_NAME?) {
        // インスタンス取得
        LogUtils().d("processName: ${processName}backProcess: $backProcess")
        val manager = this
        // Created before the branch so that the refresh lambda can reuse it for the retry with the
        // same request.
        val logic = GetHireModelCourseBusinessLogic(manager, this.request)

        when (processName) {

            // モデルコース取得 BusinessLogic呼び出し
            PROCESS_NAME.GET_HIRE_MODEL_COURSE -> {
                LogUtils().d("PROCESS_NAME.GET_HIRE_MODEL_COURSE")
                // Always sends the fixed process name and a null backProcess, so the backProcess
                // argument given to startProcess is never forwarded here.
                logic.start(context, preferences, PROCESS_NAME.GET_HIRE_MODEL_COURSE, null, callback)
            }
            // リフレス成功　再度モデルコース取得をする
            PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                val refreshRequest = RefreshTokenRequest()
                refreshRequest.grant_type = TOKEN_TYPE.TOKEN_REFRESH.value
                // The grant type comes from the refresh constant and the client id from a string
                // resource; the refresh token is read from preferences below.
                refreshRequest.client_id = context.getString(R.string.client_id)
                // リフレッシュトークン取得
                refreshRequest.refresh_token = preferences.getString(PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()
                val refreshLogic = RefreshTokenBusinessLogic(manager, refreshRequest)
                // The refresh status is matched against ConnectionHelper values, while this
                // manager's callback expects ConnectionHelper2 results. For that reason, each
                // non-success status is turned into a newly built ConnectionHelper2 result.
                refreshLogic.start(context) {
                    when (it.status) {
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            // 自分自身のclassを再度呼び出す
                            logic.start(context, preferences, PROCESS_NAME.GET_HIRE_MODEL_COURSE, null, callback)
                        }
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            // ConnectionHelper2 result factories take two arguments; both are null
                            // here, so the caller learns only the failure status.
                            callback(ConnectionHelper2.Companion.Result.failed<GetHireModelCourseResult>(null, null))
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            callback(ConnectionHelper2.Companion.Result.timeout<GetHireModelCourseResult>(null, null))
                        }
                    }
                }
            }

            else -> {
                // Unknown process names end quietly with no callback and no log. The golf course,
                // options and history detail managers instead throw.
                return
            }
        }
    }
}
