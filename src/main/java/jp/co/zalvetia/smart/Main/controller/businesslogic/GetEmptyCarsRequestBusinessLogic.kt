/*
 * Sends the empty-car request through GetEmptyCarsRequest and routes the result. The header is
 * BEARER plus the user token saved in preferences. If no token is stored, the getString default of
 * an empty string leaves the header as the BEARER prefix alone. A FAILED result with HTTP 401
 * hands control to the manager's USER_TOKEN_REFLESH process, passing backProcess as the process to
 * resume, and the callback is not called on that path. Every other outcome goes to the callback
 * unchanged.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.Constans.HEADER_PLUS.BEARER
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE.USER_TOKEN
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME.USER_TOKEN_REFLESH
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetEmptyCarsRequest
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetEmptyCarsReqRequest
import jp.co.zalvetia.smart.Main.model.api.GetEmptyCarsReqResult

/**
 *
 * 空車要求ビジネスロジック
 *
 */
class GetEmptyCarsRequestBusinessLogic(
    private val manager: StartManager,
    private val request: GetEmptyCarsReqRequest
) {

    /**
     *
     * ビジネスロジック実行
     *
     */
    fun start(
        context: Context,
        preferences: SharedPreferences,
        nextProcess: Constans.PROCESS_NAME,
        backProcess: Constans.PROCESS_NAME?,
        callback: (ConnectionHelper2.Companion.Result<GetEmptyCarsReqResult>) -> Unit
    ) {
        //ログ（関数の開始位置）
        LogUtils().d()

        //アクセストークン保持
        val accessToken = BEARER.value + (preferences.getString(
            USER_TOKEN.value, ""
        ))

        //APIアクセスクラス
        GetEmptyCarsRequest {

            //結果ステータス
            when (it.status) {

                //失敗の場合
                ConnectionHelper2.Companion.Result.Status.FAILED -> {

                    // The code is taken from this result object, so it belongs to this call.
                    val resultCode = it.responseCode

                    //リクエストが不正の場合
                    if (resultCode == 401) {

                        //ログ（HTTPエラーコードをリクエストが不正と判断）
                        LogUtils().d("HTTPエラー: $resultCode")

                        //トークンリフレッシュAPI呼び出し（再処理の画面を引数に渡す）
                        manager.startProcess(USER_TOKEN_REFLESH, backProcess)
                    } else {
                        //ログ
                        LogUtils().d("HTTPエラー401以外: $resultCode")

                        // Example: a FAILED result with code 500 is logged as a non-401 error and
                        // passed to the caller as is.
                        callback(it)
                    }

                }
                //失敗以外
                else -> {
                    // Results whose status is not FAILED, including TIMEOUT, reach the caller
                    // without any response-code check.
                    callback(it)
                }
            }
        }.start(request, accessToken)
    }
}
