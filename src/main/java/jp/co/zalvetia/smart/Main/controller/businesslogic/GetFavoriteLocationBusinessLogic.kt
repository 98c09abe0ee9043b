/*
 * Fetches favorite locations through GetFavoriteLocation, which, unlike the other calls here, also
 * takes the Context. It then decides whether the caller gets the result or a token refresh starts.
 * It uses ConnectionHelper, whose response code is read from a companion-level field rather than
 * from the result object, so the value is whatever that shared field holds when the callback runs.
 * The response content is logged before any branching.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.Constans.HEADER_PLUS.BEARER
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE.USER_TOKEN
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME.USER_TOKEN_REFLESH
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetFavoriteLocation
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetFavoriteLocationRequest
import jp.co.zalvetia.smart.Main.model.api.GetFavoriteLocationResult

/**
 *
 * 行先ビジネスロジック
 *
 */
class GetFavoriteLocationBusinessLogic(private val manager: StartManager, private var request: GetFavoriteLocationRequest) {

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
            callback: (ConnectionHelper.Companion.Result<GetFavoriteLocationResult>) -> Unit

            ) {
        //ログ
        LogUtils().d()

        //アクセストークン保持
        val accessToken = BEARER.value +
                preferences.getString(USER_TOKEN.value, "")

            //APIアクセスクラス
            GetFavoriteLocation {
                //ログ（レスポンス内容）
                LogUtils().dCommunicationContent(
                        "response",
                        it
                )
                //接続結果がタイムアウトの場合
                if(it.status == ConnectionHelper.Companion.Result.Status.TIMEOUT){

                    // A timeout is handed to the caller before the response code is read, so a
                    // timeout never triggers a token refresh.
                    callback(it)

                }else{
                    //レスポンスコードの取得
                    val resultCode = ConnectionHelper.Companion.responseCode
                    // No status other than TIMEOUT is excluded, so a 401 found here starts a
                    // refresh whatever the result status is.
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

                        // Example: a code of 200 is logged as the HTTP response code, and the
                        // result is passed on.
                        callback(it)
                    }

                }

            }.start(context, request, accessToken)
    }
}
