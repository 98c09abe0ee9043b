/*
 * Fetches banner images for a caller, optionally after refreshing the user token. The no-argument
 * startProcess is the entry point and runs the GET_BANNER_IMAGE path. USER_TOKEN_REFLESH first
 * refreshes the token using the stored refresh token and starts the same banner fetch only on
 * SUCCESS. Results reach the caller as ConnectionHelper2 results, while the refresh step reports
 * ConnectionHelper statuses, so its failure arms convert between the two. Other process names are
 * only logged, and the callback is not called.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetBannerImageBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetBannerImageRequest
import jp.co.zalvetia.smart.Main.model.api.GetBannerImageResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * バナー画像マネージャ
 */
class GetBannerImageManager(
    val context: Context,
    val preferences: SharedPreferences,
    val request:GetBannerImageRequest,
    val callback: (ConnectionHelper2.Companion.Result<GetBannerImageResult>) -> Unit
) : StartManager{

    /**
     * Entry point that needs no process names; it behaves the same as
     * startProcess(GET_BANNER_IMAGE, null).
     */
    fun startProcess(){
        startProcess(Constans.PROCESS_NAME.GET_BANNER_IMAGE, null)
    }

    /**
     * 実行処理
     *
     * @param processName 処理名
     * @param backProcess 戻り処理名
     */
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {

        LogUtils().d("processName: $processName" + "backProcess: $backProcess")

        // One instance serves both the direct fetch and the retry after a token refresh, and both
        // use the constructor's request.
        val getBannerImageBusinessLogic = GetBannerImageBusinessLogic(this, request)

        when (processName) {
            // バナー画像取得
            Constans.PROCESS_NAME.GET_BANNER_IMAGE -> {
                LogUtils().d("GET_OPENING_NOTIFICATION")

                getBannerImageBusinessLogic.start(
                    context,
                    preferences,
                    Constans.PROCESS_NAME.GET_BANNER_IMAGE,
                    null,
                    callback
                )
            }

            // ユーザートークンリフレッシュ
            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                // Shadows the constructor's banner request within this branch; only the
                // refresh-token fields are set here.
                val request = RefreshTokenRequest()
                request.grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                request.client_id = context.getString(R.string.client_id)
                // Reads the refresh token saved in preferences; a missing entry falls back to the
                // empty string.
                request.refresh_token = preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value,"").toString()

                val refreshBusinessLogic = RefreshTokenBusinessLogic(this, request)

                // The banner fetch waits inside this lambda, so it runs only after the refresh
                // response arrives and only on SUCCESS.
                refreshBusinessLogic.start(context){
                    when(it.status){
                        // 成功の場合、次の処理に進む
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            getBannerImageBusinessLogic.start(
                                context,
                                preferences,
                                Constans.PROCESS_NAME.GET_BANNER_IMAGE,
                                null,
                                callback
                            )
                        }
                        // The refresh status comes from ConnectionHelper, but the caller expects a
                        // ConnectionHelper2 result, so the failure is rebuilt with the
                        // two-argument failed, passing null for both arguments.
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            // 一時的にエラーが発生しております。
                            callback(ConnectionHelper2.Companion.Result.failed(null,null))
                        }
                        // Timeout is converted the same way, as a ConnectionHelper2 timeout result
                        // with both arguments null, and the banner fetch is never started.
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            // 通信に失敗いたしました。
                            callback(ConnectionHelper2.Companion.Result.timeout(null,null))
                        }
                    }
                }

            }
            else -> Log.e(javaClass.simpleName, "Not NextProcess")
        }
    }
}
