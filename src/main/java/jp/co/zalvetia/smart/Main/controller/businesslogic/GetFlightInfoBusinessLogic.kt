/*
 * Requests flight information through GetFlightInfo and passes the result on unless the server
 * answers 401. The header is BEARER plus the user token stored in preferences. A timeout goes to
 * the callback at once. Any other status, success or failure, has its own responseCode checked,
 * and a 401 starts the USER_TOKEN_REFLESH process with backProcess instead of calling back.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.Constans.HEADER_PLUS.BEARER
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE.USER_TOKEN
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME.USER_TOKEN_REFLESH
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetFlightInfo
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetFlightInfoRequest
import jp.co.zalvetia.smart.Main.model.api.GetFlightInfoResult

/**
 * Holds the manager used to start the token refresh and the request sent on each start call; both
 * are fixed at construction.
 */
class GetFlightInfoBusinessLogic(
    private val manager: StartManager,
    private val request: GetFlightInfoRequest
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
        callback: (ConnectionHelper2.Companion.Result<GetFlightInfoResult>) -> Unit

    ) {
        //アクセストークン保持
        val accessToken = BEARER.value + preferences.getString(
            USER_TOKEN.value,
            ""
        )

        GetFlightInfo {
            //ログ（レスポンス内容）
            LogUtils().dCommunicationContent("response", it)

            // The status is checked before the code, so a timed-out result is passed on without
            // its code being read.
            when (it.status) {
                //タイムアウトの場合
                ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                    callback(it)
                }
                //タイムアウト以外
                else -> {
                    //レスポンスコードの取得
                    val resultCode = it.responseCode
                    // The code comes from this result, unlike the logic built on ConnectionHelper,
                    // which reads a shared companion field.
                    LogUtils().d("responseCode: $resultCode")

                    //結果コード401（リクエストが不正）の場合
                    if (resultCode == 401) {
                        //ログ
                        LogUtils().d("HTTPエラー: $resultCode")

                        //トークンリフレッシュAPI呼び出し（再処理の画面を引数に渡す）
                        manager.startProcess(USER_TOKEN_REFLESH, backProcess)

                    } else {
                        //ログ(HTTPレスポンスコード)
                        LogUtils().d("HTTPResponseCode: $resultCode")

                        // Any code other than 401, for example 200 or 500, reaches the caller with
                        // the result unchanged.
                        callback(it)
                    }
                }
            }
        }.start(request, accessToken)
    }
}
