package jp.co.zalvetia.smart.Main.view.activity.taxi

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetEmptyCarsResultManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.IsInBusinessAreaManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetEmptyCarsRsltRequest
import jp.co.zalvetia.smart.Main.model.api.GetEmptyCarsRsltResult
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaRequest
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaResult
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.view.activity.common.MapServices

class SelectPickupLocationActivity : BaseActivity() {

    // 現在地
    private var nowLocation: CommonArgs.LatLngData? = null

    // 画面引数
    private var selectPickupLocationArgs: SelectPickupLocationArgs? = null

    // mapServices
    private var mapService = MapServices()

    // 空車情報を取得できるかのフラグ
    private var isPossibleGetEmptyCars: Boolean = true

    // 空車情報取得の時間間隔
    private var getEmptyCarsInterval: Long = 2000

    /**
     * Asks for the empty car result of searchingRequestsID; the callback either animates the cars
     * or schedules another attempt.
     */
    private fun getEmptyCarsResult(searchingRequestsID: Int) {

        LogUtils().d()

        // 空車情報問い合わせリクエスト
        val sharedPreferences = getSharedPreferences("MKtaxi", MODE_PRIVATE)
        val request = GetEmptyCarsRsltRequest()
        request.getEmptyCarsResult.appCompanyCode = "000001"
        request.getEmptyCarsResult.appKey =
            sharedPreferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
        request.getEmptyCarsResult.searchingRequestsID = searchingRequestsID

        GetEmptyCarsResultManager(this, sharedPreferences, request, {
            getEmptyCarsResultCallback(it, searchingRequestsID)
        }).startProcess(Constans.PROCESS_NAME.GET_EMPTY_CARS_RESULT)
    }

    // 空車情報問い合わせコールバック
    private fun getEmptyCarsResultCallback(
        result: ConnectionHelper2.Companion.Result<GetEmptyCarsRsltResult>,
        methodBeforeSearchingRequestsID: Int
    ) {

        LogUtils().d()

        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                // On SUCCESS the data is taken as present; success false means the API answered
                // with an error.
                if (result.data!!.success) {

                    LogUtils().d("API成功:")

                    if (result.data.response.requestStatus == Constans.GET_EMPTY_CARS_RESULT_STATUS.RESULT_RECEIVED.value) {

                        // 空車データ取得
                        val currentCars = result.data.response.cars

                        // マーカー表示
                        runOnUiThread {
                            if (mapService.zoomLevel >= 14.0f) {
                                mapService.setEmptyCarsMarkers(currentCars!!,this)
                            }
                        }

                        // マーカー移動
                        for (moveCount in 1..20) {
                            runOnUiThread {
                                // Zoom is checked again on every step because it can change while
                                // the markers move; below 14 the markers are removed, not moved.
                                if (mapService.zoomLevel >= 14.0f) {
                                    if (mapService.getEmptyCarsMarkerList().isNotEmpty()) {

                                        // 現在のMapに表示しているタクシー
                                        // マーカー移動
                                        mapService.moveEmptyCarsMarkers(currentCars!!, moveCount)
                                    }
                                }else{
                                    //マーカーだけ削除
                                    mapService.deleteEmptyCarsMarkers()
                                }
                            }
                            // The 20 steps of 50 ms each take about 1000 ms, so the wait after
                            // them is getEmptyCarsInterval - 1000 and a full cycle stays near
                            // getEmptyCarsInterval: 2000 - 1000 gives 1000 ms more, about 2000 ms
                            // in all.
                            Thread.sleep(50)
                        }

                        // ステータスコード更新
                        mapService.setDisplayedEmptyCars(currentCars!!)

                        // 次回の空車情報更新APIの呼び出しタイミング待機
                        Thread.sleep(getEmptyCarsInterval - 1000)

                        runOnUiThread {
                            checkStartGetEmptyCars()
                        }
                    } else {
                        // The result is not ready yet, so the same searchingRequestsID is polled
                        // again after 1 second instead of starting a new request.
                        if (isPossibleGetEmptyCars) {
                            // 1秒間待ってから再実行
                            Thread.sleep(1000)
                            getEmptyCarsResult(methodBeforeSearchingRequestsID)
                        } else {
                            // When isPossibleGetEmptyCars is false, no retry is made and control
                            // goes back to checkStartGetEmptyCars.
                            checkStartGetEmptyCars()
                        }
                    }
                } else {

                    // 待ってから再実行
                    LogUtils().d("API失敗:")
                    // When success is false, polling restarts through getEmptyCarsRequest rather
                    // than reusing methodBeforeSearchingRequestsID.
                    if (isPossibleGetEmptyCars) {
                        Thread.sleep(getEmptyCarsInterval - 1000)
                        getEmptyCarsRequest()
                    } else {
                        checkStartGetEmptyCars()
                    }
                }
            }
            else -> {
                // 待ってから再実行
                LogUtils().d("HTTP失敗:")
                if (isPossibleGetEmptyCars) {
                    Thread.sleep(getEmptyCarsInterval - 1000)
                    getEmptyCarsRequest()
                } else {
                    checkStartGetEmptyCars()
                }
            }
        }
    }

    // 現在地が営業エリアかを判断し、コールバック後、タクシー会社コードを設定する
    private fun checkCurrentLocationBusinessArea() {

        LogUtils().d()

        // SharedPreferences取得
        val sharedPreferences = getSharedPreferences("MKtaxi", MODE_PRIVATE)

        // 営業エリア判定リクエスト作成
        val request =
            IsInBusinessAreaRequest()
        request.isInBusinessArea().appKey =
            sharedPreferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
        // Sends the fixed company code "000001", the same one used for the empty car request.
        request.isInBusinessArea().appCompanyCode = "000001"
        // nowLocation and selectPickupLocationArgs must be set before this is called, or the !!
        // throws.
        request.isInBusinessArea().location = nowLocation!!
        request.isInBusinessArea().orderType = selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.orderType
        request.isInBusinessArea().locationType = Constans.LOCATION_TYPE.OTHER.value
        request.isInBusinessArea().numbarCar = Constans.AIRPORT_UNIT_LIST.ONE.value
        LogUtils().d("CallHere>営業エリア判定>A>その他：端末位置>" + nowLocation!!.lat + "," + nowLocation!!.lon)

        // 営業エリア判定マネージャー処理
        IsInBusinessAreaManager(this, sharedPreferences, request, {
            checkCurrentLocationBusinessAreaCallback(it)
        }).startProcess(Constans.PROCESS_NAME.CHECK_IS_IN_BUSINESSAREA, null)

    }

    // 現在地が営業エリアかを判定(コールバック)
    private fun checkCurrentLocationBusinessAreaCallback(result: ConnectionHelper.Companion.Result<IsInBusinessAreaResult>) {

        LogUtils().d()

        // 現在地のタクシー会社コード
        val firstTaxiCompanyCode = selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.currentLocationTaxiCompanyCode

        // エラーコード（取得できない場合はその他エラー）
        val errorCode: String = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        // 結果分岐
        when (result.status) {

            ConnectionHelper.Companion.Result.Status.SUCCESS -> {

                // 営業エリア判定結果の取得
                if (result.data!!.success) {

                    // 現在地営業エリア内

                    LogUtils().d("営業エリア内: ")
                            // Order依頼の準備 先頭のタクシー会社コードを入れ込む
                            selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.currentLocationTaxiCompanyCode =
                                result.data.response?.taxiCompanies!!.first().taxiCompanyCode

                        // The first entry of taxiCompanies becomes the pickup company code;
                        // first() throws if the list is empty.
                        getPickupAddressByLocation()

                }

                else {

                    // 現在地営業エリア外

                    // エラーコード
                    val resultErrorCode = result.data.errorCode
                    when {

                        // Outside the orderable area is not an error here: the company code is
                        // left as passed in and address lookup still goes ahead.
                        resultErrorCode == Constans.ERROR_CODE.NOT_DATA.value || resultErrorCode == Constans.ERROR_CODE.OUT_OF_ORDERABLE_AREA.value -> {

                            // エラーコード：営業エリア外
                            LogUtils().d("営業エリア外: ${result.data.errorCode}")

                            getPickupAddressByLocation()
                        }


                        // エラーコード：配車禁止表示
                        resultErrorCode == Constans.ERROR_CODE.DISPATCH_PROHIBITION.value -> {

                            LogUtils().d("API失敗: errorCode = ${result.data.errorCode}")
                            runOnUiThread {

                                // プログレス非表示
                                Utils.dismissProgress()
                                // エラーダイアログ表示
                                Utils.showErrorDialog(
                                    this,
                                    result.data.response!!.displayErrorTitle!!,
                                    result.data.response!!.displayErrorMessage!!,
                                    getString(R.string.btn_close)
                                )
                            }
                        }

                        // エラーコード：その他
                        else -> {

                            LogUtils().d("API失敗: errorCode = ${result.data.errorCode}")
                            runOnUiThread {

                                // プログレス非表示
                                Utils.dismissProgress()

                                // エラーダイアログ表示
                                Utils.showErrorDialog(
                                    this,
                                    Utils.getErrorTitle(this, firstTaxiCompanyCode, errorCode),
                                    Utils.getErrorMessage(this, firstTaxiCompanyCode, errorCode),
                                    getString(R.string.btn_close)
                                )
                            }
                        }
                    }
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {

                LogUtils().d("HTTP失敗:")
                runOnUiThread {

                    // プログレス非表示
                    Utils.dismissProgress()

                    // エラーダイアログ表示
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, firstTaxiCompanyCode, errorCode),
                        Utils.getErrorMessage(this, firstTaxiCompanyCode, errorCode),
                        getString(R.string.btn_close)
                    )
                }
            }
            // A timeout shows fixed connection error text and does not use the error code.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {

                LogUtils().d("タイムアウト:")
                runOnUiThread {

                    // プログレス非表示
                    Utils.dismissProgress()

                    // エラーダイアログ表示
                    Utils.showErrorDialog(
                        this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(
                            R.string.btn_close
                        )
                    )
                }
            }
            else -> {}
        }
    }

}
