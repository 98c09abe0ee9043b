/*
 * Runs the push contents fetch and passes its outcome to the caller's callback. The no-argument
 * startProcess() enters with GET_PUSH_CONTENTS, which hands the request straight to
 * GetPushContentsBusinessLogic. USER_TOKEN_REFLESH first refreshes the user token using the stored
 * refresh token and, on success, runs the same fetch again. A refresh failure or timeout is
 * reported as a failed or timeout result with null contents.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetPushContentsBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetPushContentsRequest
import jp.co.zalvetia.smart.Main.model.api.GetPushContentsResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * プッシュコンテンツ取得フロー制御
 */
class GetPushContentsManager(val context: Context, val preferences: SharedPreferences, val request: GetPushContentsRequest, val callback: ((ConnectionHelper2.Companion.Result<GetPushContentsResult>) -> Unit)) : StartManager {

    /**
     * Convenience overload that starts the fetch with no back process.
     */
    fun startProcess(){
        startProcess(Constans.PROCESS_NAME.GET_PUSH_CONTENTS, null)
    }
    /**
     * 次のManager（プロセス）を実行し、終了後に必要な処理を行う
     * @param processName: 開始するプロセス名
     */
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?){

        LogUtils().d("processName: "+processName + "backProcess: "+backProcess)

        // Built anew on each call; the retry after a token refresh reuses this instance and the
        // same request.
        val bl = GetPushContentsBusinessLogic(this, request)

        if (processName == Constans.PROCESS_NAME.GET_PUSH_CONTENTS) {
            LogUtils().d("PROCESS_NAME.GET_PUSH_CONTENTS")
            bl.start(context, preferences, Constans.PROCESS_NAME.GET_PUSH_CONTENTS, null, callback)
            return
        } else if(processName == Constans.PROCESS_NAME.USER_TOKEN_REFLESH){
            LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
            // This local shadows the request property, which is what the fetch keeps sending.
            val request = RefreshTokenRequest()
            request.setGrant_type(Constans.TOKEN_TYPE.TOKEN_REFRESH.value)
            request.setClient_id(context.getString(R.string.client_id))
            // A missing stored refresh token is sent as an empty string.
            request.setRefresh_token(preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString())
            // Only SUCCESS, FAILED and TIMEOUT reach the callback; any other status matches the
            // empty branch and the caller hears nothing.
            RefreshTokenBusinessLogic(this,request).start(context){
                when(it.status){
                    ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                        bl.start(context, preferences, Constans.PROCESS_NAME.GET_PUSH_CONTENTS, null, callback)
                        // Returns from the lambda only.
                        return@start
                    }
                    ConnectionHelper.Companion.Result.Status.FAILED -> {
                        callback(ConnectionHelper2.Companion.Result.failed(null,null))
                    }
                    ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                        callback(ConnectionHelper2.Companion.Result.timeout(null,null))
                    }
                    else -> {}
                }
            }
            return
        }
    }

}
