/*
 * Sends a TACPO card deletion request authenticated with a bearer token built from the stored user
 * token, and screens the response before it reaches the caller. A timeout, or any response code
 * other than 401, goes to the callback unchanged. A 401 instead asks the StartManager to start the
 * user-token refresh process with backProcess, and the callback is not invoked for that request.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.DeleteTacpoCard
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.DeleteTacpoCardRequest
import jp.co.zalvetia.smart.Main.model.api.DeleteTacpoCardResult

/**
 * TACPOカード削除API
 */
class DeleteTacpoCardBusinessLogic(private val manager: StartManager, private val request: DeleteTacpoCardRequest) {
    fun start(
            context: Context,
            preferences: SharedPreferences,
            nextProcess: Constans.PROCESS_NAME,
            backProcess: Constans.PROCESS_NAME?,
            callback: (ConnectionHelper2.Companion.Result<DeleteTacpoCardResult>) -> Unit
    ) {
        /* API通信 */
        // ヘッダ情報の作成
        val accessToken = Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")

        val deleteTacpoCard: DeleteTacpoCard = DeleteTacpoCard(context, {
            // レスポンスコード確認
            if (it.status == ConnectionHelper2.Companion.Result.Status.TIMEOUT) {
                callback(it)
            } else {
                val code = it.responseCode
                LogUtils().d("responseCode: " + code)
                // Only 401 is singled out, so callers receive every other code, error codes
                // included, and must check it themselves.
                when (code) {
                    401 -> {
                        LogUtils().d("HTTPエラー: " + code)
                        // On 401 the result is dropped here, so a caller waiting on the callback
                        // gets no reply for this call; backProcess is passed along to the refresh
                        // process.
                        manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                    }
                    else -> {
                        LogUtils().d("HTTPResponseCode: " + code)
                        callback(it)
                    }
                }
            }
        })

        deleteTacpoCard.start(request, accessToken)

    }
}
