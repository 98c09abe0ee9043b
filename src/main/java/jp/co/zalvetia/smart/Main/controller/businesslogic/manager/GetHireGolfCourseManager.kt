/*
 * Fetches the hole-rental golf course list through GetHireGolfCourseBusinessLogic, and can repeat
 * that fetch after renewing the user's access token. startProcess chooses the path from the
 * process name. GET_HIRE_GOLF_COURSE starts the fetch at once. USER_TOKEN_REFLESH first runs
 * RefreshTokenBusinessLogic with the stored refresh token, and only a successful refresh leads to
 * the fetch again. Every outcome reaches the caller through the one constructor callback: either
 * the fetch logic receives it, or this class calls it directly with a failed or timeout result.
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
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetHireGolfCourseBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetHireGolfCourseRequest
import jp.co.zalvetia.smart.Main.model.api.GetHireGolfCourseResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * ホールレンタル ゴルフ場一覧取得
 */
class GetHireGolfCourseManager(
    private val context: Context,
    private val preferences: SharedPreferences,
    private val request: GetHireGolfCourseRequest,
    private val callback: ((ConnectionHelper.Companion.Result<GetHireGolfCourseResult>) -> Unit)) :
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
        // Built once per call and captured by the refresh lambda below, so the retry after a
        // refresh sends the same request object with this manager as owner.
        val logic = GetHireGolfCourseBusinessLogic(manager, this.request)

        when (processName) {

            // ゴルフ場取得 BusinessLogic呼び出し
            PROCESS_NAME.GET_HIRE_GOLF_COURSE -> {
                LogUtils().d("PROCESS_NAME.GET_HIRE_GOLF_COURSE")
                // Passes the caller's processName and backProcess through unchanged, whereas the
                // retry after a refresh always passes null for backProcess.
                logic.start(context, preferences, processName, backProcess, callback)
            }
            // リフレス成功　再度ゴルフ場取得をする
            PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                val refreshRequest = RefreshTokenRequest()
                // The refresh request is assembled from three sources: the refresh grant type
                // constant, the client id string resource and the refresh token saved in
                // preferences; toString turns the nullable getString result into the non-null
                // String the field holds.
                refreshRequest.grant_type = TOKEN_TYPE.TOKEN_REFRESH.value
                refreshRequest.client_id = context.getString(R.string.client_id)
                // リフレッシュトークン取得
                refreshRequest.refresh_token =
                    preferences.getString(PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()
                val refreshLogic = RefreshTokenBusinessLogic(manager, refreshRequest)
                // Only SUCCESS triggers the second fetch; FAILED and TIMEOUT end the flow by
                // reporting to the caller without any payload.
                refreshLogic.start(context) {
                    when (it.status) {
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            // 自分自身のclassを再度呼び出す
                            logic.start(
                                context,
                                preferences,
                                PROCESS_NAME.GET_HIRE_GOLF_COURSE,
                                null,
                                callback
                            )
                        }
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            // The data is null, so the caller receives a failed golf course result
                            // even though it was the token refresh that failed.
                            callback(ConnectionHelper.Companion.Result.failed<GetHireGolfCourseResult>(null))
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            callback(ConnectionHelper.Companion.Result.timeout<GetHireGolfCourseResult>(null))
                        }
                    }
                }
            }

            else -> {
                // Any process name other than the two handled above is logged and then thrown to
                // the caller as a NullPointerException.
                Log.e(this.javaClass.simpleName, "Not Process Name")
                throw NullPointerException()
            }
        }
    }
}
