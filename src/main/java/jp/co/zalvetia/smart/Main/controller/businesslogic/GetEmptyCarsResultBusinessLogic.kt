/*
 * Sends the empty-car result request through GetEmptyCarsResult with a bearer header made from the
 * token stored under USER_TOKEN, then branches on the result status. Only a FAILED result carrying
 * HTTP 401 is held back from the callback. That result instead starts the USER_TOKEN_REFLESH
 * process, with backProcess as the process to rerun after the refresh. The flow matches the
 * empty-car request logic step for step and differs only in the API class and the request and
 * result types.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.Constans.HEADER_PLUS.BEARER
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE.USER_TOKEN
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME.USER_TOKEN_REFLESH
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetEmptyCarsResult
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetEmptyCarsRsltRequest
import jp.co.zalvetia.smart.Main.model.api.GetEmptyCarsRsltResult

/**
 *
 * 空車結果ビジネスロジック
 *
 */
class GetEmptyCarsResultBusinessLogic(
    private val manager: StartManager,
    private val request: GetEmptyCarsRsltRequest
) {

    /**
     *
     * ビジネスロジック実行
     *
     */
    fun start(
        context: Context,
        preferences: SharedPreferences,
        nextProcess: Constans.PROCESS_NAME?,
        backProcess: Constans.PROCESS_NAME?,
        callback: (ConnectionHelper2.Companion.Result<GetEmptyCarsRsltResult>) -> Unit

    ) {
        //ログ
        LogUtils().d()

        //アクセストークン保持
        val accessToken = BEARER.value +
                preferences.getString(USER_TOKEN.value, "")

        //APIアクセスクラス
        GetEmptyCarsResult {

            //結果
            when (it.status) {

                //失敗の場合
                ConnectionHelper2.Companion.Result.Status.FAILED -> {
                    //結果コードを取得
                    val resultCode = it.responseCode

                    //結果コード401（リクエストが不正）の場合
                    if (resultCode == 401) {
                        //ログ
                        LogUtils().d("HTTPエラー: $resultCode")

                        //トークンリフレッシュAPI呼び出し（再処理の画面を引数に渡す）
                        manager.startProcess(USER_TOKEN_REFLESH, backProcess)
                    } else {
                        //ログ
                        LogUtils().d("HTTPエラー401以外: $resultCode")
                        // For example, a FAILED result with code 404 or 503 is logged and returned
                        // to the caller, so the caller has to handle non-401 failures itself.
                        callback(it)
                    }
                }
                //失敗以外
                else -> {
                    // Success and timeout results go straight to the caller, and their response
                    // code is not inspected here.
                    callback(it)
                }
            }
        }.start(request, accessToken)
    }
}
