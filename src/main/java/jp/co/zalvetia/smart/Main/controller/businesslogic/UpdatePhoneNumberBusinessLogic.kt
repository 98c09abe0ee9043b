/*
 * Updates the phone number through the API, whose start here receives only the request and a
 * bearer header built from the stored user token. Its callback forwards a timeout directly, sends
 * a 401 to the StartManager's token-refresh process with backProcess, and passes any other status
 * to the caller.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans.HEADER_PLUS
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.UpdatePhoneNumber
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.UpdatePhoneNumberRequest
import jp.co.zalvetia.smart.Main.model.api.UpdatePhoneNumberResult

/**
 * 電話番号更新
 */
class UpdatePhoneNumberBusinessLogic(
    val manager: StartManager,
    private var request: UpdatePhoneNumberRequest
) {
    /**
     * ビジネスロジックスタート
     */
    fun start(
        context: Context,
        preferences: SharedPreferences,
        nextProcess: PROCESS_NAME,
        backProcess: PROCESS_NAME?,
        callback: (Result<UpdatePhoneNumberResult>) -> Unit
    ) {

        // ログ
        LogUtils().d()

        // ヘッダ
        val header = HEADER_PLUS.BEARER.value + preferences.getString(PREFERENCES_CODE.USER_TOKEN.value, "")

        // API
        UpdatePhoneNumber {
            if(it.status == Result.Status.TIMEOUT) {
                callback(it)
            } else {
                // This status is ConnectionHelper's shared value, read after the response arrives,
                // not a field of the result.
                val responseCode = ConnectionHelper.responseCode
                LogUtils().d("responseCode: $responseCode")
                if (responseCode == 401) {
                    LogUtils().d("HTTPエラー: $responseCode")
                    // With 401 the caller's callback does not run; the refresh process takes over,
                    // carrying backProcess.
                    manager.startProcess(PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                } else {
                    LogUtils().d("HTTPResponseCode: $responseCode")
                    // Every non-401 status, success or error, reaches the caller with the result
                    // unchanged.
                    callback(it)
                }
            }
        }.start(
            request,header
        )

    }

}
