/*
 * Sends the banner image request with a bearer token taken from the shared preferences, and routes
 * the reply. A timeout result goes straight to the caller's callback. Any other result has its
 * response code checked. HTTP 401 makes the manager start the token refresh process instead of
 * calling back. Every other code, including null, is passed to the callback.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.GetBannerImage
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetBannerImageRequest
import jp.co.zalvetia.smart.Main.model.api.GetBannerImageResult

class GetBannerImageBusinessLogic(private val manager : StartManager, private var request: GetBannerImageRequest) {
    fun start(context: Context, preferences: SharedPreferences, nextProcess : Constans.PROCESS_NAME, backProcess : Constans.PROCESS_NAME?,
              callback:(ConnectionHelper2.Companion.Result<GetBannerImageResult>) -> Unit) {
        LogUtils().d()
        // If no user token is stored, the empty-string default leaves only the bearer prefix in
        // the header.
        val token : String = Constans.HEADER_PLUS.BEARER.value + preferences.getString(
            Constans.PREFERENCES_CODE.USER_TOKEN.value,"")
        val getBannerImage: GetBannerImage = GetBannerImage({
            if(it.status == ConnectionHelper2.Companion.Result.Status.TIMEOUT){
                callback(it)
            }else{
                val responseCode = it.responseCode
                LogUtils().d("responseCode: " + responseCode.toString())

                // 401の場合
                if(responseCode != null && responseCode == 401){
                    LogUtils().d("HTTPエラー: " + responseCode.toString())

                    // The callback is never called on this path; backProcess is handed to the
                    // refresh process as is.
                    manager.startProcess(Constans.PROCESS_NAME.USER_TOKEN_REFLESH, backProcess)
                }
                else {
                    LogUtils().d("HTTPResponseCode: " + responseCode.toString())
                    callback(it)
                }
            }
        })
        getBannerImage.start(context, request, token)
    }
}
