/*
 * Sends a recommended-sightseeing-spot request with a bearer header built from the stored user
 * token and logs each response before routing it. A TIMEOUT result is returned to the callback as
 * is. Any other status has its response code checked, and a 401 starts the token-refresh process
 * through the manager instead of a callback. The API object here is constructed without the
 * context argument.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetRecommendSightseeingSpot
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetRecommendSightseeingSpotRequest
import jp.co.zalvetia.smart.Main.model.api.GetRecommendSightseeingSpotResult

class GetRecommendSightseeingSpotBusinessLogic(private val manager: StartManager, private val request: GetRecommendSightseeingSpotRequest)  {

    fun start(context: Context, preferences: SharedPreferences, nextProcess: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?, callback: (ConnectionHelper2.Companion.Result<GetRecommendSightseeingSpotResult>) -> Unit ) {

        // A missing token falls back to an empty string, leaving only the bearer prefix.
        val authorization =  Constans.HEADER_PLUS.BEARER.value + preferences.getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, "")
        GetRecommendSightseeingSpot(
                // 結果コールバック
                { result ->
                    LogUtils().dCommunicationContent("response", result)
                    when (result.status) {
                        ConnectionHelper2.Companion.Result.Status.TIMEOUT -> callback(result) // Timeout
                        else -> {
                            val responseCode = result.responseCode
                            LogUtils().d("responseCode: " + responseCode)
                            // Example: a non-timeout result carrying 401 goes to refresh, while
                            // one carrying 200 or 404 falls to the else branch.
                            when (responseCode) {
                                401 -> {// user token が無効の場合
                                    LogUtils().d("HTTPエラー: " + responseCode)
                                    // The caller's callback is skipped on this path. backProcess
                                    // is passed to the manager unchanged.
                                    manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                                }
                                else -> {// それ以外の HTTPエラーはそのままコールバック
                                    LogUtils().d("HTTPResponseCode: " + responseCode)
                                    // Every non-401 code, whether success or error, reaches the
                                    // caller unchanged.
                                    callback(result)
                                }
                            }
                        }
                    }
                }).start(request, authorization)
    }
}
