/*
 * Deletes a saved favorite location through the DeleteFavoriteLocation API with the same routing
 * as the credit card deletion. Timeouts go straight to the caller. A 401 starts the
 * USER_TOKEN_REFLESH process through StartManager instead of calling back, and every other code
 * passes the result on.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.DeleteFavoriteLocation
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.DeleteFavoriteLocationRequest
import jp.co.zalvetia.smart.Main.model.api.DeleteFavoriteLocationResult

class DeleteFavoriteLocationBusinessLogic(private val manager: StartManager, private var request: DeleteFavoriteLocationRequest) {

    /**
     * 処理を開始<br>
     *
     */
    fun start(context: Context, preferences: SharedPreferences, nextProcess: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?, callback: (ConnectionHelper.Companion.Result<DeleteFavoriteLocationResult>) -> Unit) {

        LogUtils().d()
        // AccessToken生成
        val accessToken = Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")

        val api = DeleteFavoriteLocation { result: ConnectionHelper.Companion.Result<DeleteFavoriteLocationResult> ->
            if (result.status == ConnectionHelper.Companion.Result.Status.TIMEOUT) {
                callback.invoke(result)
            }else{
                // Read from ConnectionHelper rather than from result, so it holds whatever value
                // ConnectionHelper last stored.
                val responseCode = ConnectionHelper.responseCode

                LogUtils().d("responseCode: "+ responseCode)
                when(responseCode) {
                    // エラーが発生した場合（リフレッシュトークンを実行）
                    401 -> {
                        // A 401 ends here without invoking callback; backProcess is handed to
                        // StartManager together with the refresh process.
                        LogUtils().d("HTTPエラー: " + responseCode)
                        // アクセストークンを取得
                        manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                    }
                    else -> {
                        LogUtils().d("HTTPResponseCode: " + responseCode)
                        // Any non-401 code, including success codes, returns the result unchanged.
                        callback.invoke(result)
                    }
                }
            }
        }

        // Unlike DeleteCreditCard, this API receives the context in start rather than in its
        // constructor.
        api.start(context, request, accessToken)
    }

}
