/*
 * Shows the pickup point on a map and polls a two-step car-location service. A request call
 * returns a request ID, and a result call with that ID is repeated until the result is received.
 * onResume starts each chain as FIRST_TIME, which shows progress and dialogs and zooms the camera;
 * later rounds run as UPDATE and retry quietly. The chain ends on a non-pickup, non-arrival status
 * or on pause. isPossibleGetCarInfo and carInfoGeneration are read by every step, so onPause,
 * which clears one and bumps the other, stops all steps. restoreInstanceState must fill startArgs
 * in onCreate before onResume dereferences it.
 */
package jp.co.zalvetia.smart.Main.view.activity.history

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.gms.maps.SupportMapFragment

import java.io.Serializable

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetCarInfoRequestManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetCarInfoResultManager
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetCarInfoReqRequest
import jp.co.zalvetia.smart.Main.model.api.GetCarInfoReqResult
import jp.co.zalvetia.smart.Main.model.api.GetCarInfoRsltRequest
import jp.co.zalvetia.smart.Main.model.api.GetCarInfoRsltResult
import jp.co.zalvetia.smart.Main.model.api.common.Location
import jp.co.zalvetia.smart.Main.view.activity.common.MapServices

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 配車コース情報画面
 */
class CarLocationActivity : BaseActivity() {

    /**
     * Travels in the intent under KEY and is re-saved through BackUpData. cars and orderId go into
     * every location request. pickupLocation centres the map and is the reference point for the
     * zoom distance. displayRadioNo is only copied into the radio number text.
     */
    class StartArgs : Serializable {
        var orderType : Constans.HISTORY_ORDER_TYPE? = null //予約区分
        var cars: List<GetCarInfoReqRequest.Car> = listOf() // 複数配車サービス配車車両情報リスト
        var orderId = ""
        var pickupLocation = Location()  // 予約情報押下された端末の現在地
        var displayRadioNo = "" // 液晶無線番号

        companion object {
            const val KEY = "CarLocationActivity.StartArgs"
        }
    }

    /**
     * Wraps startArgs for onSaveInstanceState; restoreInstanceState prefers it over the intent
     * extra.
     */
    class BackUpData : Serializable {
        var args : StartArgs? = null
        companion object {
            const val KEY = "CarLocationActivity.BackUp"
        }
    }
    /**
     * Nullable, but every use from onResume on applies !!, so it must be set by
     * restoreInstanceState in onCreate.
     */
    private var startArgs : StartArgs? = null // 画面にStart引数でセットされたもの
    /**
     * Given to getMapAsync as the map callback. It holds the displayed car list, which the update
     * callback reads to choose FIRST_TIME or UPDATE.
     */
    private val mapService = MapServices()

    // 車両位置更新処理の可否
    private var isPossibleGetCarInfo = true

    // Incremented on every pause; a polling chain carries the value it started with, so the replies
    // of a chain started before the pause are dropped.
    @Volatile
    private var carInfoGeneration = 0

    /**
     * 車両位置リクエスト要求フラグ
     */
    enum class GetCarInfoStatus {
        /**
         * FIRST_TIME shows progress and retry dialogs and zooms the camera to a shown car; UPDATE
         * does neither and retries after a one-second sleep.
         */
        FIRST_TIME, //初回
        UPDATE //更新
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()
        super.onCreate(savedInstanceState)
        restoreInstanceState(savedInstanceState)
        setContentView(R.layout.activity_car_location)
        setTabHeader(getString(R.string.car_location), Constans.HEADER_TYPE.NOTHING_COLOR)
        CommonFunction.menuHide(this)
        // Goes through onBackPressed, so the header button also finishes with RESULT_CANCELED.
        getBackButton().setOnSingleClickListener { onBackPressed() }
        // 地図
        (supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment).getMapAsync(mapService)
    }

    /**
     * 復元処理
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d()
        // A saved bundle wins over the intent, so recreated activities keep their args; checking
        // the key first avoids casting a missing entry.
        if (savedInstanceState?.keySet()?.contains(BackUpData.KEY) == true) {
            val data = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            startArgs = data.args
        } else {
            // If the intent lacks the extra, this cast throws, since the null result is not a
            // StartArgs.
            val args = intent.getSerializableExtra(StartArgs.KEY) as StartArgs
            startArgs = args
        }
    }


    /**
     * 画面復帰、初回、メモリ不足からの復帰時のイベント
     */
    override fun onResume() {
        LogUtils().d()
        super.onResume()
        // [画面表示時の処理] 画面表示に表示される項目の地図表示制御を行います。
        mapService.startSetLocation(this, startArgs!!.pickupLocation.location.toLatLng(),
            if (startArgs!!.orderType == Constans.HISTORY_ORDER_TYPE.TAXI) Constans.CENTER_MARKER.TAXI_PICKUP else Constans.CENTER_MARKER.AIRPORT_PICKUP
        )
        // Polling is re-enabled before the chain starts. The chain takes the generation already
        // bumped by the last onPause, so its replies are accepted.
        isPossibleGetCarInfo = true
        // Marker choice above: TAXI gets the taxi pickup marker; any other order type, including
        // null, gets the airport one.
        getCarInfoRequest(GetCarInfoStatus.FIRST_TIME)
    }

    /**
     * [GPIF 配車要求]
     * 配車ポジション、車両位置リスト(位置情報か無線番号ペア)と車両位置要求情報を渡し
     * 配車要求情報を取得します。
     */
    private fun getCarInfoRequest(status: GetCarInfoStatus, generation: Int = carInfoGeneration) {
        // Called from onResume and retry dialogs without a generation, so the default reads the
        // current value at call time; chained calls pass the generation their chain started with.
        LogUtils().d(status.toString())
        val sharedPref = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val requestObj = GetCarInfoReqRequest()
        val req = requestObj.getCarInfoRequest
        req.appCompanyCode = "000001"
        // A missing app key is sent as an empty string rather than failing here.
        req.appKey = sharedPref.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString() // アプリケーションキー
        req.cars = startArgs!!.cars
        req.orderId = startArgs!!.orderId
        // 画面を起動したタイミングでショートプログレスを表示する
        if (status == GetCarInfoStatus.FIRST_TIME) {
            // Only FIRST_TIME shows progress. Later, the error dialogs, the zoom step, a
            // non-display status, any result-call failure or onPause dismisses it.
            Utils.showProgress(this, layoutInflater)
        }
        GetCarInfoRequestManager(this, sharedPref, requestObj) {
            // A reply from an older generation is ignored, which ends that chain. Example: a chain
            // started at 0, onPause raises the value to 1, and the 0 reply does nothing.
            if (generation == carInfoGeneration) {
                when (status) {
                    GetCarInfoStatus.FIRST_TIME -> getCarInfoRequestFirstTimeCallback(it, status, generation)
                    GetCarInfoStatus.UPDATE -> getCarInfoRequestUpdateCallback(it, status, generation)
                }
            }
        }.start()
    }

    private fun getCarInfoRequestFirstTimeCallback(result: ConnectionHelper2.Companion.Result<GetCarInfoReqResult>, status: GetCarInfoStatus, generation: Int) {
        LogUtils().d()
        // With no response body, such as on FAILED, the dialog texts fall back to OTHER_ERROR.
        val errCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        when (result.status) {
            // 受付成功
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                if (result.data!!.success) {
                    LogUtils().d("API成功: ")
                    // 車両位置リクエスト要求までレンジ制限があるのでsleepをいれる
                    Thread.sleep(1000L)
                    // The request ID from the accepted request is what the result call polls for.
                    getCarInfoResult(result.data!!.response!!.taxiLocationRequestID, status, generation)
                } else {
                    LogUtils().d("API失敗:　errorCode = ${result.data!!.errorCode} ")
                    // The retry button restarts from the request step with the current generation,
                    // not the one that failed.
                    runOnUiThread {
                        Utils.dismissProgress()
                        // リトライ可能なエラーダイアログを表示
                        Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, null, errCode),
                            Utils.getErrorMessage(this, null, errCode),
                            getString(R.string.btn_close),
                            null,
                            getString(R.string.btn_retry)
                        ) { _, _ ->
                            getCarInfoRequest(status)
                        }
                    }
                }
            }
            // HTTP通信しなかった扱い
            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                LogUtils().d("HTTP失敗:")
                runOnUiThread {
                    Utils.dismissProgress()
                    // リトライ可能なエラーダイアログを表示
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, null, errCode),
                        Utils.getErrorMessage(this, null, errCode),
                        getString(R.string.btn_close),
                        null,
                        getString(R.string.btn_retry)
                    ) { _, _ ->
                        getCarInfoRequest(status)
                    }
                }
            }
            // Timeouts use fixed connection-error texts instead of the error code.
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.dismissProgress()
                    // リトライ可能なエラーダイアログを表示
                    Utils.showErrorDialog(
                        this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(R.string.btn_close),
                        null,
                        getString(R.string.btn_retry)
                    ) { _, _ ->
                        getCarInfoRequest(status)
                    }
                }
            }
        }
    }

    /**
     * Unlike the first-time callback, failures show no dialog. The request is retried silently
     * after one second while polling is allowed.
     */
    private fun getCarInfoRequestUpdateCallback(result: ConnectionHelper2.Companion.Result<GetCarInfoReqResult>, status: GetCarInfoStatus, generation: Int) {
        LogUtils().d()
        when (result.status) {
            // 受付成功
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                if (result.data!!.success) {
                    LogUtils().d("API成功: ")
                    // 車両位置リクエスト要求までレンジ制限があるのでsleepをいれる
                    Thread.sleep(1000L)
                    // 初回時(まだ車両がない時
                    if (mapService.beforeDisplayOrderCarList.isEmpty()) {
                        // Until some car has been displayed, the result is handled as FIRST_TIME,
                        // so the first car to appear also triggers the zoom.
                        getCarInfoResult(result.data!!.response!!.taxiLocationRequestID, GetCarInfoStatus.FIRST_TIME, generation)
                    } else {
                        getCarInfoResult(result.data!!.response!!.taxiLocationRequestID, GetCarInfoStatus.UPDATE, generation)
                    }
                } else {
                    LogUtils().d("API失敗:　errorCode = ${result.data!!.errorCode} ")
                    // 車両位置リクエスト要求までレンジ制限があるのでsleepをいれる
                    Thread.sleep(1000L)
                    // The flag stops retries after onPause; without it, a retry already sleeping
                    // would still send one more request.
                    if (isPossibleGetCarInfo) {
                        getCarInfoRequest(status, generation)
                    }
                }
            }
            // HTTP通信しなかった扱い
            else -> {
                LogUtils().d("HTTP失敗:")
                // 車両位置リクエスト要求までレンジ制限があるのでsleepをいれる
                Thread.sleep(1000L)
                if (isPossibleGetCarInfo) {
                    getCarInfoRequest(status, generation)
                }
            }
        }
    }

    /**
     * [車両位置結果取得]
     * 車両位置リクエスト要求の結果を取得します。
     */
    private fun getCarInfoResult(requestId : Int, status: GetCarInfoStatus, generation: Int) {
        // Each call polls the same requestId; a not-yet-received status loops back here after one
        // second.
        LogUtils().d()
        val sharedPref = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val requestObj = GetCarInfoRsltRequest()
        val req = requestObj.getCarInfoResult
        req.appCompanyCode = "000001"
        req.appKey = sharedPref.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString() // アプリケーションキー
        req.taxiLocationRequestID = requestId
        GetCarInfoResultManager(this, sharedPref, requestObj) {
            if (generation == carInfoGeneration) {
                getCarInfoResultCallback(it, requestId, status, generation)
            }
        }.start()
    }

    /**
     * コールバック処理"車両位置結果取得"
     *
     * statusによって動作が異なる
     */
    private fun getCarInfoResultCallback(
        result: ConnectionHelper2.Companion.Result<GetCarInfoRsltResult>,
        requestId : Int,
        status: GetCarInfoStatus,
        generation: Int) {
        LogUtils().d()
        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                if (result.data!!.success) {
                    LogUtils().d("API成功: ")
                    if (result.data!!.response!!.requestStatus == Constans.GET_EMPTY_CARS_RESULT_STATUS.RESULT_RECEIVED.value) {
                        // A received result is assumed to carry a non-null list; the !! throws
                        // otherwise.
                        val cars = result.data!!.response!!.cars!!
                        // Only the first car's status decides whether any car is shown. An empty
                        // list shows no car.
                        val carStatus = cars.firstOrNull()?.car?.carStatus
                        // 迎車中・到着時のみ配車車両を地図上に表示
                        if (carStatus == Constans.DISPLAY_CAR_STATUS.WHILE_PICKING_UP.code ||
                            carStatus == Constans.DISPLAY_CAR_STATUS.ARRIVED.code
                        ) {
                            // 初回時のみ地図の位置を変更させる
                            if (status == GetCarInfoStatus.FIRST_TIME) {
                                // 現在地と車の距離を計算し、マップのzoomLvを割り出す
                                val currentL = startArgs!!.pickupLocation.location.toLatLng()
                                // Zoom comes from the pickup-to-first-car distance, but the camera
                                // centres on the pickup point, so a farther car gives a zoom level
                                // chosen to include it.
                                val carL = cars.first().car.carPoint.location.toLatLng()
                                val dist = Utils.getDistance(currentL, carL)
                                val zoomLv = Utils.getZoomLvlFromDist(this, dist)
                                runOnUiThread {
                                    Utils.dismissProgress()
                                    mapService.setZoomCamera(startArgs!!.pickupLocation.location.toLatLng(), zoomLv.toFloat())
                                }
                            }
                            // ここで連続の移動に入る
                            runOnUiThread {
                                // Launches the next request cycle in a coroutine, so it can start
                                // while the 20-step marker animation below is still running.
                                repeatGetCarInfo(generation)
                                // 車情報表示
                                showCarInfo(cars.first())
                                // 複数車両にマーカーをセットする
                                mapService.setOrderCarMarker(cars, this)
                            }
                            // 50ms間隔で20段階に分けてマーカーを移動
                            for (i in 1..20) {
                                // Steps 1 to 20 at 50 ms each spread the move over about one
                                // second; the step index tells the map service how far along to
                                // place each marker.
                                runOnUiThread { mapService.moveOrderCarMarker(cars, i) }
                                Thread.sleep(50L)
                            }
                            //移動完了後に位置情報を更新
                            mapService.setDisplayedOrderCar(cars)
                        } else {
                            // Any other status, including an empty list, removes the car markers
                            // and schedules no further request, so polling stops until the next
                            // onResume.
                            runOnUiThread {
                                Utils.dismissProgress()
                                // 迎車中・到着以外は車両アイコンを削除
                                mapService.deleteOrderCarMarker()
                            }
                        }
                    } else {
                        Thread.sleep(1000L)
                        getCarInfoResult(requestId, status, generation)
                    }
                } else {
                    LogUtils().d("API失敗:　errorCode = ${result.data!!.errorCode} ")
                    Thread.sleep(1000L)
                    runOnUiThread { Utils.dismissProgress() }
                    // A failed result call restarts with a new request as UPDATE, even in a
                    // FIRST_TIME chain, so no dialog appears.
                    getCarInfoRequest(GetCarInfoStatus.UPDATE, generation)

                }
            }
            else -> {
                LogUtils().d("HTTP失敗:")
                Thread.sleep(1000L)
                runOnUiThread { Utils.dismissProgress() }
                getCarInfoRequest(GetCarInfoStatus.UPDATE, generation)
            }
        }
    }

    /**
     * 配車情報の表示
     */
    private fun showCarInfo(carInfo : GetCarInfoRsltResult.Car) {
        // Runs inside the runOnUiThread block of the result callback, so the view lookups happen
        // on the UI thread.
        LogUtils().d()
        findViewById<TextView>(R.id.radioNoText).text = startArgs!!.displayRadioNo
        // A null carTel shows as empty text and leaves the call icon hidden.
        val callCenterPhoneNumber = carInfo.car.carTel ?: ""
        findViewById<TextView>(R.id.phoneNumberText).text = callCenterPhoneNumber
        // 電話押下アイコンの表示制御
        // 空文字もしくは状態が迎車,到着以外なら電話アイコンを非表示にする
        val iconTel = findViewById<ImageView>(R.id.carTellEdit)
        // The icon is hidden first on every update, so it disappears when the number becomes blank
        // or the status leaves pickup or arrival. The row's tap action is cleared as well.
        iconTel.visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.carTellRow).setOnClickListener(null)
        if (callCenterPhoneNumber.isNotBlank()) {
            if (carInfo.car.carStatus == Constans.DISPLAY_CAR_STATUS.WHILE_PICKING_UP.code
                || carInfo.car.carStatus == Constans.DISPLAY_CAR_STATUS.ARRIVED.code
            ) {
                // The tap handler captures the number from this update; the next update replaces
                // or clears it.
                findViewById<LinearLayout>(R.id.carTellRow).setOnSingleClickListener {
                    //　配車電話番号表示
                    showCallDialog(callCenterPhoneNumber)
                }
                iconTel.visibility = View.VISIBLE
            }
        }
    }

    /**
     * 配車電話番号表示
     */
    private fun showCallDialog(callCenterPhoneNumber : String) {
        LogUtils().d()
        // The dialog cannot be cancelled by back or outside taps; only the call or close button
        // leaves it.
        AlertDialog.Builder(this).also { alert ->
            alert.setTitle(getString(R.string.common_dialog_title_cartel))
            alert.setMessage(getString(R.string.common_dialog_message_cartel, callCenterPhoneNumber))
            alert.setCancelable(false)
            alert.setPositiveButton(R.string.btn_tell) { _, _ ->
                callOrDial(callCenterPhoneNumber)
            }
            alert.setNegativeButton(R.string.btn_close) { dialog, _ -> dialog.dismiss() }
            alert.show()
        }
    }

    /**
     * 車両位置リクエストリピート処理
     */
    private fun repeatGetCarInfo(generation: Int) {
        LogUtils().d()
        // A fresh scope is created on each call and nothing cancels it. The flag is read when the
        // coroutine runs, so a pause in between removes markers instead of requesting.
        CoroutineScope(Dispatchers.Default).launch {
            if (isPossibleGetCarInfo) {
                getCarInfoRequest(GetCarInfoStatus.UPDATE, generation)
            } else {
                runOnUiThread { mapService.deleteOrderCarMarker() }
            }
        }
    }

    /**
     * 画面遷移、メモリ不足、不可視状態になった場合のイベント
     */
    override fun onPause() {
        LogUtils().d("onPause: ")
        super.onPause()
        // Clearing the flag stops retries, and bumping the generation drops replies already in
        // flight; both must happen together to end every chain.
        isPossibleGetCarInfo = false
        carInfoGeneration++
        // A reply dropped by the pause ends its chain here; onResume shows both again.
        Utils.dismissProgress()
        mapService.deleteOrderCarMarker()
        // ポーズ時は位置情報の受信はしなくてよい
        mapService.stopCurrentLocation()
    }

    /**
     * メモリ不足時のイベント 画面再構成時の下記イベントより前に発生する
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)
        // edittextのテキストやスピナーの選択などは復元してくれるのでこの項目にやることはないが
        // 値を保持して、画面復帰時のイベントでメモリ不足で殺される前の状態に復元するならここで、メモリ不足時に状態保存しておく
        val data = BackUpData()
        // Only the start args are saved; markers, camera and polling are rebuilt by onResume.
        data.args = startArgs
        outState.putSerializable(BackUpData.KEY, data)
    }

    /**
     * 戻るボタンを押した時
     */
    override fun onBackPressed() {
        LogUtils().d()
        // Always reports cancellation; this screen returns no data to its caller.
        setResult(RESULT_CANCELED)
        finish()
    }
}
