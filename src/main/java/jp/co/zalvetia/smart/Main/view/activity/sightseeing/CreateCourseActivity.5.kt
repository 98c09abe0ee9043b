package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.content.Context
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetLocationByAddressManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetLandmarksForHireOrderResult
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressRequest
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressResult
import jp.co.zalvetia.smart.Main.model.api.GetSightseeingSpotsResult
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

class CreateCourseActivity : BaseActivity() {

    companion object

//================================================================================
// フィールド
//================================================================================

    private var args: Args? = null

    /**
     * ポイント設定
     * @param place    ランドマーク
     * @param location ロケーション
     */
    private fun setRouteSpotsLandmarkList(place: GetLandmarksForHireOrderResult.Landmarks, location: String) {
        // Requires args, its hireOrderDispatchRequest and originalRouteOrder to be non-null, or
        // the !! reads below throw.
        LogUtils().d()
        // route_spotsの設定
        val locationSet = HireOrderDispatchRequest.LocationSet()
        locationSet.displayAddress = place.displayName
        locationSet.address = location
        locationSet.locationPoint.location = place.location
        locationSet.memo = null
        // Only this setter marks the spot as a landmark and carries a landmarkId. The sightseeing
        // and map setters clear both.
        locationSet.landmark = true
        locationSet.landmarkId = place.landmarkId

        val routeSpots = HireOrderDispatchRequest.RouteSpots()
        // 訪問順設定
        routeSpots.orderOfVisit = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.size + 1
        // 滞在時間(分)
        routeSpots.stayMinutes = -1
        // 移動時間(分)(次の地点へ移動するまでの時間)
        routeSpots.transitMinutes = null
        // 地点
        routeSpots.spot = locationSet
        routeSpots.hireSightseeingSpot = null
        // Appends to the request held in args in place, so every call adds one more spot at the
        // end.
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.add(routeSpots)   // 地点追加
    }

    /**
     * ポイント設定
     * @param attractions    観光スポット
     */
    private fun setRouteSpotsLandmark(attractions: GetSightseeingSpotsResult.ResponseSightseeingSpots) {
        LogUtils().d()
        // Missing name, code and prefecture fields become "", coordinates become 0.0 and the
        // status becomes 0. The other fields are passed through as they are, null included.
        val hireSightseeingSpot = HireOrderDispatchRequest.HireSightseeingSpot()
        hireSightseeingSpot.mappleCode = attractions.mappleCode ?: ""
        hireSightseeingSpot.sightseeingSpotName = attractions.sightseeingSpotName ?: ""
        hireSightseeingSpot.genreCode = attractions.genreCode ?: ""
        hireSightseeingSpot.genreName = attractions.genreName ?: ""
        hireSightseeingSpot.sightseeingSpotLat = attractions.sightseeingSpotLat ?: 0.0
        hireSightseeingSpot.sightseeingSpotLng = attractions.sightseeingSpotLng ?: 0.0
        hireSightseeingSpot.pref = attractions.pref ?: ""
        hireSightseeingSpot.county = attractions.county
        hireSightseeingSpot.city = attractions.city
        hireSightseeingSpot.otherAddress = attractions.otherAddress
        hireSightseeingSpot.buildingName = attractions.buildingName
        hireSightseeingSpot.sightseeingSpotTell1 = attractions.sightseeingSpotTell1
        hireSightseeingSpot.sightseeingSpotTellRemarks1 = attractions.sightseeingSpotTellRemarks1
        hireSightseeingSpot.sightseeingSpotTell2 = attractions.sightseeingSpotTell2
        hireSightseeingSpot.sightseeingSpotTellRemarks2 = attractions.sightseeingSpotTellRemarks2
        hireSightseeingSpot.sightseeingSpotStatus = attractions.sightseeingSpotStatus ?: 0
        hireSightseeingSpot.traffic = attractions.traffic
        hireSightseeingSpot.nearStation = attractions.isNearStation
        hireSightseeingSpot.businessPeriod = attractions.businessPeriod
        hireSightseeingSpot.businessHours = attractions.businessHours
        hireSightseeingSpot.closedDay = attractions.closedDay
        hireSightseeingSpot.closedDayRemarks = attractions.closedDayRemarks
        hireSightseeingSpot.fee = attractions.fee
        hireSightseeingSpot.feeRemarks = attractions.feeRemarks
        hireSightseeingSpot.creditCard = attractions.creditCard
        hireSightseeingSpot.existParking = attractions.isExistParking
        hireSightseeingSpot.numberParkingLots = attractions.numberParkingLots
        hireSightseeingSpot.parkingFee = attractions.parkingFee
        hireSightseeingSpot.parkingFeeDetail = attractions.parkingFeeDetail
        hireSightseeingSpot.parkingFeeRemarks = attractions.parkingFeeRemarks
        hireSightseeingSpot.copy = attractions.copy
        hireSightseeingSpot.introduction = attractions.introduction
        hireSightseeingSpot.pictureUrl1 = attractions.pictureUrl1
        hireSightseeingSpot.pictureOrientation1 = attractions.pictureOrientation1
        hireSightseeingSpot.pictureUrl2 = attractions.pictureUrl2
        hireSightseeingSpot.pictureOrientation2 = attractions.pictureOrientation2
        hireSightseeingSpot.pictureUrl3 = attractions.pictureUrl3
        hireSightseeingSpot.pictureOrientation3 = attractions.pictureOrientation3
        hireSightseeingSpot.pictureUrl4 = attractions.pictureUrl4
        hireSightseeingSpot.pictureOrientation4 = attractions.pictureOrientation4

        // route_spotsの設定
        val locationSet = HireOrderDispatchRequest.LocationSet()
        locationSet.displayAddress = attractions.sightseeingSpotName ?: ""
        // The parts are joined with no separator. A null part is appended as the text "null" by
        // Kotlin's String?.plus, unlike the fields above, which fall back to "".
        locationSet.address = attractions.pref + attractions.county + attractions.city + attractions.otherAddress + attractions.buildingName
        // Uses the same 0.0 fallback as hireSightseeingSpot, so both hold the same coordinates.
        locationSet.locationPoint.location.lat = attractions.sightseeingSpotLat ?: 0.0
        locationSet.locationPoint.location.lon = attractions.sightseeingSpotLng ?: 0.0
        locationSet.memo = null
        locationSet.landmark = false
        locationSet.landmarkId = null

        val routeSpots = HireOrderDispatchRequest.RouteSpots()

        // 訪問順設定
        routeSpots.orderOfVisit = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.size + 1
        // 滞在時間(分)
        routeSpots.stayMinutes = -1
        // 移動時間(分)(次の地点へ移動するまでの時間)
        routeSpots.transitMinutes = null
        // 地点
        routeSpots.spot = locationSet
        // Only sightseeing spots carry the detail object. Landmark and map spots set it to null.
        routeSpots.hireSightseeingSpot = hireSightseeingSpot
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.add(routeSpots)   // 地点追加
    }

    /**
     * ポイント設定
     * @param location ロケーション
     * @param address  アドレス
     */
    private fun setRouteSpotsMap(location: CommonArgs.LatLngData, address: String) {
        LogUtils().d()
        // route_spotsの設定
        val locationSet = HireOrderDispatchRequest.LocationSet()
        // A map point has no separate display name, so the address fills both fields.
        locationSet.displayAddress = address
        locationSet.address = address
        locationSet.locationPoint.location = location
        locationSet.memo = null
        locationSet.landmark = false
        locationSet.landmarkId = null

        val routeSpots = HireOrderDispatchRequest.RouteSpots()

        // 訪問順設定
        routeSpots.orderOfVisit = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.size + 1
        // 滞在時間(分)
        routeSpots.stayMinutes = -1
        // 移動時間(分)(次の地点へ移動するまでの時間)
        routeSpots.transitMinutes = null
        // 地点
        routeSpots.spot = locationSet
        routeSpots.hireSightseeingSpot = null
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.add(routeSpots)   // 地点追加
    }

    /**
     * APIを実行 住所によるロケーションの取得
     */
    private fun getLocationByAddress(search: String?, callback: () -> Unit) {
        LogUtils().d()
        // The progress dialog stays open until getLocationByAddressCallback finishes.
        Utils.showProgress(this,this.layoutInflater, getString(R.string.title_pointing_dialog))

        val pref = this.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        // リクエスト
        val request = GetLocationByAddressRequest()
        request.getLocationByAddress.appCompanyCode = "000001"
        request.getLocationByAddress.appKey = Utils.getAppKey(pref)
        request.getLocationByAddress.searchWord = search
        request.getLocationByAddress.languageCode = LangUtil().GetLanguageCode()

        val getLocationByAddressManager = GetLocationByAddressManager(
                this,
                pref,
                request,
                fun(result: ConnectionHelper.Companion.Result<GetLocationByAddressResult>) {
                    getLocationByAddressCallback(result,callback)
                })
        getLocationByAddressManager.startProcess(Constans.PROCESS_NAME.GET_LOCATION_BY_ADDRESS)
    }

    /**
     * APIを実行 住所によるロケーションの取得 コールバック
     */
    private fun getLocationByAddressCallback(result: ConnectionHelper.Companion.Result<GetLocationByAddressResult>,
                                             callback: () -> Unit) {
        LogUtils().d()

        var response:GetLocationByAddressResult.GetLocationByAddressResponseObject? = null
        var title:String = ""
        var message:String = ""
        var isNotData:Boolean = false

        // Read before the status check because the error title and message lookups need it.
        val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        val errorCodeObj = result.data
        // レスポンスエラー
        val errorCode: String = if (errorCodeObj == null) Constans.ERROR_CODE.OTHER_ERROR.value else errorCodeObj.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                // 正常レスポンス
                if (result.data!!.success ) {
                    if(result.data?.response != null) {
                        LogUtils().d("API処理成功:" + result.data!!.response!!.locationList.size + "件")
                        response = result.data!!.response
                        // A successful call with an empty list counts as no data, so it shows the
                        // same dialog as a missing response or the NOT_DATA error code.
                        if (response!!.locationList.size == 0) {
                            isNotData = true
                        }
                    }else{
                        LogUtils().d("API処理成功:レスポンス無し")
                        isNotData = true
                    }
                } else if (result.data!!.errorCode == Constans.ERROR_CODE.NOT_DATA.value) {
                    // 該当データなし
                    LogUtils().d("API処理失敗:該当データなし")
                    isNotData = true
                } else {
                    // 異常処理
                    LogUtils().d("API処理失敗:")
                    title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                    message = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                }

            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                title = this@CreateCourseActivity.getString(R.string.common_dialog_title_connecterror)
                // A timeout uses fixed strings instead of the error-code lookup, so
                // taxiCompanyCode and errorCode play no part here.
                message = getString(R.string.common_dialog_message_searchkeywordtimeout, getString(R.string.common_dialog_message_timeout))
            }
            else -> {
                val responseCode = ConnectionHelper.getResponseCode()
                LogUtils().d("HTTPエラー401以外: " + responseCode)
                title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                message = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)

            }
        }

        // The dialogs, the callback and the closing of the progress dialog all run on the UI
        // thread, whichever thread delivers the result.
        runOnUiThread(){

            // 該当データ無しの場合、ダイアログでメッセージを出す
            if(isNotData) {
                var strMessage:String = this@CreateCourseActivity.getString(R.string.point_address_dialog_message)
                Utils.showAlertDialog(this@CreateCourseActivity, getString(R.string.input_address_search_title), strMessage, null)
            } else if (response != null) {
                // The callback runs only on success with a non-empty location list. It takes no
                // arguments.
                callback.invoke()
            } else {
                Utils.showAlertDialog(this@CreateCourseActivity, title, message, null)
            }

            // Runs on every branch, closing the progress dialog opened in getLocationByAddress.
            Utils.hideProgress()    // プロセスダイアログを閉じる
        }
    }

}
