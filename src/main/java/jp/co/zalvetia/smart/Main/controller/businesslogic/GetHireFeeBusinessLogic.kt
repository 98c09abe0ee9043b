/*
 * Fetches the hire fee through GetHireFee with a bearer header built from the stored user token.
 * Like the favorite-location logic, it uses ConnectionHelper. A timeout is returned to the caller
 * directly; otherwise the response code is read from the ConnectionHelper companion field. A 401
 * starts USER_TOKEN_REFLESH with backProcess and suppresses the callback, and every other code is
 * passed on.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.Constans.HEADER_PLUS.BEARER
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE.USER_TOKEN
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME.USER_TOKEN_REFLESH
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetHireFee
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetHireFeeRequest
import jp.co.zalvetia.smart.Main.model.api.GetHireFeeResult

/**
 *
 * 料金取得ビジネスロジック
 *
 */
class GetHireFeeBusinessLogic(private val manager: StartManager, private var request: GetHireFeeRequest) {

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
            callback: (ConnectionHelper.Companion.Result<GetHireFeeResult>) -> Unit
            ) {
        //ログ
        LogUtils().d()

        //アクセストークン保持
        val accessToken = BEARER.value +
                preferences.getString(USER_TOKEN.value, "")

        // Unlike GetFavoriteLocation, GetHireFee is started without the Context, and the response
        // content is not logged.
        GetHireFee {
            //接続結果がタイムアウトの場合
            if(it.status == ConnectionHelper.Companion.Result.Status.TIMEOUT){

                callback(it)

            }else{
                //レスポンスコードの取得
                val resultCode = ConnectionHelper.Companion.responseCode
                // This reads a value shared through the ConnectionHelper companion, not a field of
                // the result, so it reflects the last value stored there.
                LogUtils().d("responseCode: $resultCode")
                //結果コード401（リクエストが不正）の場合
                if (resultCode == 401) {
                    //ログ
                    LogUtils().d("HTTPエラー: $resultCode")

                    //トークンリフレッシュAPI呼び出し（再処理の画面を引数に渡す）
                    manager.startProcess(USER_TOKEN_REFLESH, backProcess)

                }else {
                    //ログ(HTTPレスポンスコード)
                    LogUtils().d("HTTPResponseCode: $resultCode")

                    // Example: a non-timeout result with code 500 is logged as "HTTPResponseCode:
                    // 500" and handed to the caller.
                    callback(it)
                }
            }
        }.start(request,accessToken)
    }
}
