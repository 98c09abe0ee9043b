package jp.co.zalvetia.smart.Main.view.activity.taxi

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.google.android.gms.maps.SupportMapFragment
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.IsInBusinessAreaManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaRequest
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaResult
import jp.co.zalvetia.smart.Main.model.geocoding.GeoCodingJSONFormat
import jp.co.zalvetia.smart.Main.model.taxi.RouteDataContainer
import jp.co.zalvetia.smart.Main.view.activity.common.GetRouteInfoFromJsonData
import jp.co.zalvetia.smart.Main.view.activity.common.RouteMap
import kotlinx.serialization.json.Json

class InputOrderInfoActivity : BaseActivity() {
    
    /** 変数 ****************************************************************************************/
    private var inputOrderInfoArgs: InputOrderInfoArgs? = null

    companion object {}

    enum class BusinessAreaCheckItem(var value: String) {
        CAR_TYPES(" 車種"),
        NUMBER_CARS("台数")
    }

    /** Activityライフサイクル ***********************************************************************/

    override fun onResume() {
        LogUtils().d("onResume: ")
        super.onResume()
        // The cast throws if the layout has no mapFragment.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment

        // A stored route draws the route on the map. Without one, the whole map layout is hidden
        // rather than left empty.
        inputOrderInfoArgs?.routeInfo?.routeInfo?.also {
            val routeMap = getRouteMap(inputOrderInfoArgs!!.routeInfo!!.routeInfo!!)
            mapFragment.getMapAsync(routeMap)
            routeMap.setRouteCamera(mapFragment)
        } ?: kotlin.run {
            val mapLayout = findViewById(R.id.mapLayout) as LinearLayout
            mapLayout.visibility = View.GONE
        }
    }

    /**
     * 地図表示用のルート情報を作成
     */
    private fun getRouteMap(routeData: String): RouteMap {
        LogUtils().d()
        val routeContainer = RouteDataContainer()
        // Malformed route JSON makes decodeFromString throw, so the map is never set up.
        val jsonRouteInfo = Json.decodeFromString(GeoCodingJSONFormat.JSONDataRoute.serializer(), routeData)
        val getRouteInfoFromJsonData = GetRouteInfoFromJsonData()
        val steps = getRouteInfoFromJsonData.getSteps(jsonRouteInfo)
        val points = getRouteInfoFromJsonData.getPoints(steps)
        routeContainer.id = Constans.ROUT_CONTAINER_ID.INPUT_ORDER_INFO.ordinal

        // 起点は乗車地、終点は目的地
        val startLocation = inputOrderInfoArgs?.orderDispatchRequest!!.orderDispatch.departure.locationPoint.location
        // The destination location point is nullable, and a missing one throws here, unlike the
        // departure.
        val endLocation = inputOrderInfoArgs?.orderDispatchRequest!!.orderDispatch.destination.locationPoint!!.location
        return RouteMap(routeContainer, startLocation, endLocation, points = points, this)
    }

    /** 業務ロジック ****************************************************************************************/

    /**
     * 車種・台数制限チェック
     */
    private fun checkBusinessArea(checkItem: BusinessAreaCheckItem) {
        LogUtils().d()
        val prefs = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        // ProgressDialog開始
        Utils.showProgress(this, layoutInflater)
        // 業務対象エリアチェック要求作成
        val requestData = IsInBusinessAreaRequest()
        requestData.isInBusinessArea().appCompanyCode = "000001"
        requestData.isInBusinessArea().appKey = "${prefs.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "")}"
        requestData.isInBusinessArea().location = inputOrderInfoArgs?.orderDispatchRequest!!.orderDispatch.departure.locationPoint.location
        // The reserve time is read with safe calls and may be sent as null.
        requestData.isInBusinessArea().reserveDatetime = inputOrderInfoArgs?.orderDispatchRequest?.orderDispatch?.reserveDate
        requestData.isInBusinessArea().address = inputOrderInfoArgs?.orderDispatchRequest!!.orderDispatch.departure.address
        requestData.isInBusinessArea().orderType = inputOrderInfoArgs?.orderDispatchRequest!!.orderDispatch.orderType
        requestData.isInBusinessArea().locationType = Constans.LOCATION_TYPE.PICKUP.value
        requestData.isInBusinessArea().numbarCar = inputOrderInfoArgs?.orderDispatchRequest!!.orderDispatch.numberCars
        // Only the first car type and first company code are sent, and an empty list throws here,
        // before the request is made.
        requestData.isInBusinessArea().carTypeId = inputOrderInfoArgs?.orderDispatchRequest!!.orderDispatch.carTypes[0]
        requestData.isInBusinessArea().departureTaxiCompanyCode = inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.companyCodes[0]
        // The current-location company code is sent only for MODE_NOW orders.
        if (inputOrderInfoArgs?.orderDispatchRequest!!.orderDispatch.orderType == Constans.TAXI_MODE.MODE_NOW.value) {
            requestData.isInBusinessArea().currentLocationTaxiCompanyCode = inputOrderInfoArgs?.orderDispatchRequest?.orderDispatch?.currentLocationTaxiCompanyCode
        }

        // 業務エリアマネージャー
        IsInBusinessAreaManager(this ,prefs, requestData) { result ->
            // ProgressDialog終了
            Utils.dismissProgress()
            // 完了通知
            checkBusinessAreaCallback(checkItem, result)
        }.start()
    }

    /**
     * 業務対象エリアチェック結果通知
     */
    private fun checkBusinessAreaCallback(
        checkItem: BusinessAreaCheckItem,
        result: ConnectionHelper.Companion.Result<IsInBusinessAreaResult>
    ) {

        LogUtils().d()
        // firstOrNull keeps an empty company list from throwing while the error dialogs are built.
        val taxiCompanyCode = inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.companyCodes.firstOrNull()
        // When the result has no data, OTHER_ERROR stands in, so the error dialogs always receive
        // a code.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        when(result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                // 成功
                if (result.data!!.success) {
                    // エラーなし
                    LogUtils().d("営業エリア内:")
                    // UI work is posted with runOnUiThread, so it runs on the main thread
                    // whichever thread delivers the result.
                    runOnUiThread {
                        // 問題ないので次に遷移
                        showOrder()
                    }
                } else {
                    // エラーあり
                    if (result.data?.errorCode == Constans.ERROR_CODE.NOT_DATA.value) {
                        // 営業エリア外
                        LogUtils().d("営業エリア外: ${result.data?.errorCode}")
                        runOnUiThread {
                            // Out of area blocks only the car-count check. A car-type check still
                            // moves on, without a confirmation popup.
                            if (checkItem == BusinessAreaCheckItem.CAR_TYPES) {
                                // 確認ポップ無しで遷移
                                setNextButtonClick("000008", true)
                            } else {
                                // NG
                                showNonWorkingAreaServiceError("台数", "")
                            }
                        }
                    } else if (result.data?.errorCode == Constans.ERROR_CODE.DISPATCH_PROHIBITION.value) {
                        // タクシー会社からの指導による配車停止エラー
                        LogUtils().d("API失敗: errorCode = ${result.data?.errorCode}")
                        runOnUiThread {
                            Utils.showTaxiCompanyError(this,result.data?.errorCode, "$taxiCompanyCode","000009", this.layoutInflater)
                        }
                    } else {
                        LogUtils().d("API失敗: errorCode = ${result.data?.errorCode}")
                        runOnUiThread {
                            // Any error other than out-of-area or dispatch prohibition is shown
                            // and then treated as passable.
                            Utils.showOtherTaxiCompanyError(this,errorCode, "$taxiCompanyCode", this.layoutInflater)
                            // 確認ポップ無しで遷移
                            setNextButtonClick("000010", true)
                        }

                    }
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                // 失敗
                LogUtils().d("HTTP失敗:")
                runOnUiThread {
                    // An HTTP failure shows an error but still lets the user continue without a
                    // confirmation popup.
                    Utils.showTaxiCompanyError(this,errorCode, "$taxiCompanyCode", "000011", this.layoutInflater)
                    // 会社Codeを渡していいのか確認
                    setNextButtonClick("000012", true)
                }
            }
            // A timeout only shows an error and never enables the next step, unlike the FAILED
            // branch.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                // タイムアウト
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.showTimeoutError(this)
                }
            }
        }
    }

}
