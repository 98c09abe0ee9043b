/*
 * Runs the recommended sightseeing spot fetch and passes its outcome to the caller's callback. The
 * no-argument startProcess() enters with GET_RECOMMENDATION_SPOT, sending the request straight
 * through GetRecommendSightseeingSpotBusinessLogic. USER_TOKEN_REFLESH first refreshes the user
 * token with the stored refresh token and, if that succeeds, repeats the fetch. A refresh failure
 * or timeout yields a failed or timeout result with null contents.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetRecommendSightseeingSpotBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.model.api.GetRecommendSightseeingSpotRequest
import jp.co.zalvetia.smart.Main.model.api.GetRecommendSightseeingSpotResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest

/**
 * レコメンド情報取得フロー制御
 */
class GetRecommendSightseeingSpotManager(val context: Context, val preferences: SharedPreferences, val request: GetRecommendSightseeingSpotRequest, val callback: ((ConnectionHelper2.Companion.Result<GetRecommendSightseeingSpotResult>) -> Unit)) : StartManager {

    /**
     * Convenience overload that starts the fetch with no back process.
     */
    fun startProcess(){
        startProcess(Constans.PROCESS_NAME.GET_RECOMMENDATION_SPOT, null)
    }
    /**
     * 次のManager（プロセス）を実行し、終了後に必要な処理を行う
     * @param processName: 開始するプロセス名
     */
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?){

        LogUtils().d("processName: "+processName + "backProcess: "+backProcess)

        // Created on every call; the retry after a token refresh reuses this instance with the
        // same request.
        val bl = GetRecommendSightseeingSpotBusinessLogic(this, request)

        if (processName == Constans.PROCESS_NAME.GET_RECOMMENDATION_SPOT) {
            LogUtils().d("PROCESS_NAME.GET_RECOMMENDATION_SPOT")
            bl.start(context, preferences, Constans.PROCESS_NAME.GET_RECOMMENDATION_SPOT, null, callback)
            return
        } else if(processName == Constans.PROCESS_NAME.USER_TOKEN_REFLESH){
            LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
            // This local hides the request property only inside this branch.
            val request = RefreshTokenRequest()
            request.setGrant_type(Constans.TOKEN_TYPE.TOKEN_REFRESH.value)
            request.setClient_id(context.getString(R.string.client_id))
            // An absent stored refresh token becomes an empty string here.
            request.setRefresh_token(preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString())
            // A status other than SUCCESS, FAILED or TIMEOUT hits the empty branch and leaves the
            // callback uncalled.
            RefreshTokenBusinessLogic(this,request).start(context){
                when(it.status){
                    ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                        bl.start(context, preferences, Constans.PROCESS_NAME.GET_RECOMMENDATION_SPOT, null, callback)
                        // Exits only the lambda.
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
