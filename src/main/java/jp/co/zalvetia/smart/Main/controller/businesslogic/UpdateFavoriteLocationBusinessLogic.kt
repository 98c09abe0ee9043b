/*
 * Updates the user's favorite location through the API, sending the request with a bearer header
 * made of the stored user token. The API's callback result is filtered before it reaches the
 * caller: a timeout passes through at once, a 401 status starts the StartManager's token-refresh
 * process with backProcess instead of calling back, and every other status is forwarded.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans.HEADER_PLUS
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.UpdateFavoriteLocation
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.UpdateFavoriteLocationRequest
import jp.co.zalvetia.smart.Main.model.api.UpdateFavoriteLocationResult

/**
 * お気に入り場所更新
 */
class UpdateFavoriteLocationBusinessLogic(
    val manager: StartManager,
    private var request: UpdateFavoriteLocationRequest
) {
    /**
     * ビジネスロジックスタート
     */
    fun start(
        context: Context,
        preferences: SharedPreferences,
        nextProcess: PROCESS_NAME,
        backProcess: PROCESS_NAME?,
        callback: (Result<UpdateFavoriteLocationResult>) -> Unit
    ) {

        // ログ
        LogUtils().d()

        // ヘッダ
        val header = HEADER_PLUS.BEARER.value + preferences.getString(PREFERENCES_CODE.USER_TOKEN.value, "")

        // API
        UpdateFavoriteLocation {
            // Timeout is checked first, so a timed-out call reaches the callback whatever the
            // shared response code holds.
            if(it.status == Result.Status.TIMEOUT) {
                callback(it)
            } else {
                val responseCode = ConnectionHelper.responseCode
                LogUtils().d("responseCode: $responseCode")
                if (responseCode == 401) {
                    LogUtils().d("HTTPエラー: $responseCode")
                    // Token refresh replaces the callback here; backProcess, which may be null, is
                    // passed on unchanged.
                    manager.startProcess(PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                } else {
                    LogUtils().d("HTTPResponseCode: $responseCode")
                    // For example, 200 and 404 both land here, and the caller must tell success
                    // from failure itself.
                    callback(it)
                }
            }
        }.start(
            context,request,header
        )

    }

}
