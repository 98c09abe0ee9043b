package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetLandmarksForHireOrderManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetLandmarksForHireOrderRequest
import jp.co.zalvetia.smart.Main.model.api.GetLandmarksForHireOrderResult
import jp.co.zalvetia.smart.Main.model.api.GetRecommendSightseeingSpotResult
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

/*
 * CreateCourseActivity: result handlers for recommended sightseeing spots and landmarks,
 * the landmark request, back navigation with its confirmation dialog, and the nested
 * argument and saved-state holder classes.
 */
class CreateCourseActivity : BaseActivity() {

    companion object

    /**
     * Saved-state holder stored under KEY; it must stay Serializable to be written into saved
     * state.
     */
    class BackUpData : Serializable {
        companion object {
            const val KEY = "CreateCourseActivity.BackUp"
        }

        var args: Args? = null
    }

    class Args : CommonArgs.BaseArgs {
        companion object {
            const val KEY = "CreateCourseActivity.SendData"
        }

        override var activityID: Int
        var firstFlag: Boolean
        var hireOrderDispatchRequest: HireOrderDispatchRequest? = null
        var routeSpotsInitialCount: Int = 0

        /**
         * firstFlag always starts true for a newly built Args.
         */
        constructor(id: Int) : super(id) {
            this.activityID = id
            this.firstFlag = true
        }
    }

    private var args: Args? = null

    var recommendSightseeingSpots: ArrayList<GetRecommendSightseeingSpotResult.ResponseRecommendSightseeingSpot> = ArrayList()
    var landmarkTypes: GetLandmarksForHireOrderResult.GetLandmarksForHireOrderResponse = GetLandmarksForHireOrderResult.GetLandmarksForHireOrderResponse()

    private fun getRecommendSightseeingSpotCallback(result: ConnectionHelper2.Companion.Result<GetRecommendSightseeingSpotResult>, callback: (Boolean, String, String) -> Unit) {
        LogUtils().d(result.status.toString())

        val status = result.status
        // Requires args and its hireOrderDispatchRequest to be set before any result arrives;
        // either being null throws here.
        val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode

        // With no response body, the error text falls back to the OTHER_ERROR code.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        var title = ""
        var message = ""
        var response: GetRecommendSightseeingSpotResult.ResponseRecommendSightseeingSpotList? = null
        var responseNot = false

        when (status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                if (result.data != null && result.data!!.success == true) {
                    if (result.data!!.response != null) {
                        LogUtils().d("API処理成功:")
                        response = result.data!!.response
                    } else {
                        LogUtils().d("API処理成功:レスポンス無し")
                        responseNot = true
                    }
                } else {
                    // NOT_DATA counts as an empty result rather than an error, so title and
                    // message stay empty and no error text is produced.
                    if (result.data != null && result.data?.errorCode == Constans.ERROR_CODE.NOT_DATA.value) {
                        LogUtils().d("API処理失敗:該当データなし")
                        responseNot = true
                    } else {
                        LogUtils().d("API処理失敗: errorCode = ${result.data?.errorCode}")
                        title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                        message = Utils.getErrorMessage(this,taxiCompanyCode, errorCode)
                    }
                }
            }
            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                val responseCode = result.responseCode

                LogUtils().d("HTTPエラー401以外: $responseCode")
                title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                message = Utils.getErrorMessage(this,taxiCompanyCode, errorCode)
            }
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                title = getString(R.string.common_dialog_title_connecterror)
                message = getString(R.string.common_dialog_message_timeout)
            }
            else -> {}
        }

        // Every outcome other than a usable response replaces the list with an empty one, so spots
        // from an earlier call never survive a failed or empty one.
        if (response != null) {
            recommendSightseeingSpots = response.sightseeingSpots
        } else if (responseNot) {
            recommendSightseeingSpots = ArrayList()
        } else {
            recommendSightseeingSpots = ArrayList()
        }

        // The first argument is true for every status; failure reaches the caller only through a
        // non-empty title and message.
        callback(true, title, message)
    }

    private fun getLandmarks(callback: (Boolean, String, String) -> Unit)
    {
        LogUtils().d()

        // The preferences handle is used both for the app key and by the manager.
        val preferences = getSharedPreferences("MKtaxi", MODE_PRIVATE)

        val getLandmarksRequest = GetLandmarksForHireOrderRequest()
        getLandmarksRequest.getLandmarksForHireOrder.appCompanyCode = "000001"
        getLandmarksRequest.getLandmarksForHireOrder.appKey = Utils.getAppKey(preferences)
        getLandmarksRequest.getLandmarksForHireOrder.languageCode = LangUtil().GetLanguageCode()
        getLandmarksRequest.getLandmarksForHireOrder.companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        // Only landmarks of the recommendation-spot type are requested.
        getLandmarksRequest.getLandmarksForHireOrder.landmarkTypeId = Constans.LANDMARK_TYPE_ID.RECOMMENDATION_SPOT.value

        // The manager's result goes through getLandmarksForHireOrderCallback before the caller's
        // callback runs.
        GetLandmarksForHireOrderManager(this, preferences, getLandmarksRequest) NEXT@{
            getLandmarksForHireOrderCallback(it, callback)
        }.startProcess(Constans.PROCESS_NAME.GET_LANDMARKS_FOR_HIRE_ORDER, Constans.PROCESS_NAME.GET_LANDMARKS_FOR_HIRE_ORDER)
    }

    private fun getLandmarksForHireOrderCallback(result: ConnectionHelper.Companion.Result<GetLandmarksForHireOrderResult>, callback: (Boolean, String, String) -> Unit) {
        LogUtils().d(result.status.toString())

        val status = result.status
        // Requires args and its hireOrderDispatchRequest to be set, as in the sightseeing spot
        // callback.
        val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode

        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        var title = ""
        var message = ""
        var response: GetLandmarksForHireOrderResult.GetLandmarksForHireOrderResponse? = null
        var responseNot = false
        var timeout = false
        var completed = false

        when (status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                if (result.data != null && result.data!!.success == true) {
                    if (result.data!!.response != null) {
                        LogUtils().d("API処理成功:")
                        response = result.data!!.response
                    } else {
                        LogUtils().d("API処理成功:レスポンス無し")
                        responseNot = true
                    }
                } else {
                    if (result.data != null && result.data?.errorCode == Constans.ERROR_CODE.NOT_DATA.value) {
                        LogUtils().d("API処理失敗:該当データなし")
                        responseNot = true
                    } else {
                        LogUtils().d("API処理失敗: errorCode = ${result.data?.errorCode}")
                        title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                        message = Utils.getErrorMessage(this,taxiCompanyCode, errorCode)
                    }
                }
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                // A timeout still counts as completed below, but it carries a connection error
                // title and message for the caller to show.
                timeout = true
                title = getString(R.string.common_dialog_title_connecterror)
                message = getString(R.string.common_dialog_message_timeout)
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                val responseCode = ConnectionHelper.responseCode

                LogUtils().d("HTTPエラー401以外: $responseCode")
                title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                message = Utils.getErrorMessage(this,taxiCompanyCode, errorCode)
            }
            else -> {}
        }

        // Only an API error or connection failure reports the request as not completed
        if (response != null) {
            landmarkTypes = response
            completed = true
        } else if (responseNot) {
            // landmarkTypes is reset to an empty response on every path without data, so earlier
            // landmarks never survive.
            landmarkTypes = GetLandmarksForHireOrderResult.GetLandmarksForHireOrderResponse()
            completed = true
        } else if (timeout) {
            landmarkTypes = GetLandmarksForHireOrderResult.GetLandmarksForHireOrderResponse()
            completed = true
        } else {
            landmarkTypes = GetLandmarksForHireOrderResult.GetLandmarksForHireOrderResponse()
        }

        callback(completed, title, message)
    }

    private fun backActivity()
    {
        LogUtils().d()

        // RESULT_CANCELED is set before finish so the calling screen receives a cancel rather than
        // the default result.
        setResult(RESULT_CANCELED)
        finish()
    }

    override fun onBackPressed() {
        LogUtils().d()

        // Leaving without a prompt is allowed only when the spot count still equals the count
        // recorded on entry.
        val routeSpotInitialCount = args!!.routeSpotsInitialCount
        // A missing route or spot list counts as 0 spots; for example, initial 0 with no route
        // leaves at once, while initial 2 and 3 current spots shows the confirmation dialog.
        val routeSpotsCount = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder?.routeSpots?.size ?: 0

        if (routeSpotInitialCount == routeSpotsCount) {
            backActivity()
        } else {
            Utils.showDialog(this,
                    getString(R.string.common_dialog_title_createcourse),
                    getString(R.string.common_dialog_message_createcourse),
                    getString(R.string.btn_back_createcourse),
                    {
                        // Confirming leaves through backActivity, so the caller also gets
                        // RESULT_CANCELED on this path.
                        di, i -> backActivity()
                    },
                    getString(R.string.btn_close),
                    {
                        // Closing only dismisses the dialog and keeps the screen open with its
                        // changes.
                        di, i -> di.dismiss()
                    })
        }
    }
}
