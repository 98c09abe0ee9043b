/*
 * Requests a token through GetTokenMPN and returns the outcome. Unlike the other business logic
 * classes, no authorization value is built. There is no timeout branch and no 401 branch. The
 * completion lambda only logs the response code shared on the ConnectionHelper companion, and then
 * always passes the result to the callback.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.controller.mpn.GetTokenMPN
import jp.co.zalvetia.smart.Main.model.mpn.GetTokenMPNRequest
import jp.co.zalvetia.smart.Main.model.mpn.GetTokenMPNResult

/**
 * トークン取得API連携ﾋﾞｼﾞﾈｽﾛｼﾞｯｸ
 */
class GetTokenMPNBusinessLogic(
        private val manager: StartManager,
        private var request: GetTokenMPNRequest
) {
    fun start(
            context: Context,
            preferences: SharedPreferences,
            nextProcess: PROCESS_NAME,
            backProcess: PROCESS_NAME?,
            callback: (ConnectionHelper.Companion.Result<GetTokenMPNResult>) -> Unit
    ) {
        LogUtils().d()
        // GetTokenMPN is started with the context and the held request; it receives no bearer
        // value.
        GetTokenMPN({ result ->
            val responseCode = ConnectionHelper.responseCode
            // The code is only logged here, so a 401 also reaches the caller rather than starting
            // a token refresh.
            LogUtils().d("responseCode: $responseCode")
            // レスポンスコードに関わらずコールバックに受け渡す。
            callback(result)
        }).start(context, request)
    }
}
