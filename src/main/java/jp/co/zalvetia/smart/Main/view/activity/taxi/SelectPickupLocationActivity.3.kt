package jp.co.zalvetia.smart.Main.view.activity.taxi

import android.content.Intent
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.AppCompatTextView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans.HEADER_TYPE
import jp.co.zalvetia.smart.Main.common.Constans.TAXI_MODE
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.view.activity.common.MapServices
import jp.co.zalvetia.smart.Main.view.activity.common.SelectReservationDatetimeAcrivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SelectPickupLocationActivity : BaseActivity() {

    private var nowLocation: CommonArgs.LatLngData? = null
    private var selectPickupLocationArgs: SelectPickupLocationArgs? = null
    private val mapService: MapServices = MapServices()
    private var isActiveGetEmptyCars: Boolean = false
    private var isPossibleGetEmptyCars: Boolean = true
    private var centerTaxiCompanyCode: String? = null

    private lateinit var selectReservationDatetimeActivityLauncher: ActivityResultLauncher<Intent>

    private fun startCallButtonActivity() {
        LogUtils().d()
        // Coordinates are committed only at zoom 19 or closer. A first tap from a wider view zooms
        // in and relabels the button, so the order needs a second tap.
        if (mapService.zoomLevel >= 19f) {
            val target = mapService.getTarget()
            selectPickupLocationArgs?.orderDispatchRequest!!.orderDispatch.departure.locationPoint.location.lat = target.latitude
            selectPickupLocationArgs?.orderDispatchRequest!!.orderDispatch.departure.locationPoint.location.lon = target.longitude
            if (nowLocation != null) {
                Utils.showProgress(this, layoutInflater)
                // The area check passes a taxi company code, and the Taiwan rule is applied to
                // that code. Nothing is checked when no current location is known.
                checkSearchIsInBusinessArea { data -> checkTaiwanCallNow(data) }
            }
        } else {
            mapService.setZoomlevel(19f)
            val buttonText = getString(R.string.btn_search_up)
            setCallButtonTextAndListener(buttonText)
        }
    }

    private fun checkTaiwanCallNow(taxiCompanyCode: String) {
        LogUtils().d()
        // 台湾のタクシー会社の場合は目的地をクリアし、予約注文であれば即時注文に切り替える
        if (Utils.isTaiwan(taxiCompanyCode)) {
            centerTaxiCompanyCode = taxiCompanyCode
            selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.destination?.address = ""
            selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.destination?.displayAddress = ""
            selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.destination?.locationPoint = null
            // A reservation cannot stay a reservation here. The user must confirm a switch to an
            // immediate order before the area check continues.
            if (selectPickupLocationArgs!!.orderDispatchRequest!!.orderDispatch!!.orderType == TAXI_MODE.MODE_RESERVATION.value) {
                runOnUiThread {
                    // The progress shown before the area check is dismissed so the dialog can be
                    // used. It is shown again after confirmation.
                    Utils.dismissProgress()
                    val title = getString(R.string.common_dialog_title_info)
                    val message = getString(R.string.common_dialog_message_taiwan_call_now)
                    Utils.showDialog(
                        this,
                        title,
                        message,
                        getString(R.string.btn_check),
                        { dialog, _ ->
                            dialog.dismiss()
                            selectPickupLocationArgs!!.orderDispatchRequest!!.orderDispatch!!.orderType = TAXI_MODE.MODE_NOW.value
                            // The reservation date is cleared together with the mode switch so no
                            // stale time goes with an immediate order.
                            selectPickupLocationArgs!!.orderDispatchRequest!!.orderDispatch!!.reserveDate = null
                            changeSelect(false)
                            Utils.showProgress(this, layoutInflater)
                            checkCurrentLocationBusinessArea()
                        }
                    )
                }
            } else {
                checkCurrentLocationBusinessArea()
            }
        } else {
            checkCurrentLocationBusinessArea()
        }
    }

    private fun setNowButtonOnClickListener(setNowButton: AppCompatTextView) {
        setNowButton.setOnSingleClickListener() {
            // Switching to an immediate order also drops any chosen reservation time.
            selectPickupLocationArgs!!.orderDispatchRequest!!.orderDispatch!!.orderType = TAXI_MODE.MODE_NOW.value
            selectPickupLocationArgs!!.orderDispatchRequest!!.orderDispatch!!.reserveDate = null
            changeSelect(false)
        }
    }

    private fun setDatetimeButtonOnClickListener(setDatetimeButton: AppCompatTextView) {
        setDatetimeButton.setOnSingleClickListener() {
            startSelectReservationDateTimeActivity()
        }
    }

    private fun setCarPointButtonOnClickListener(setCarPointButton: ImageView) {
        setCarPointButton.setOnSingleClickListener() {
            // Activation needs zoom 14 or closer. Nothing here resets the flag, so one activation
            // lasts for this screen.
            if (!isActiveGetEmptyCars) {
                if (mapService.zoomLevel >= 14f) {
                    isActiveGetEmptyCars = true
                }
            }
        }
    }

    /**
     * Each pass re-invokes itself after a one-second sleep, so polling continues while
     * isPossibleGetEmptyCars stays true. Once it is false, markers are cleared and no further pass
     * is scheduled.
     */
    internal fun checkStartGetEmptyCars() {
        LogUtils().d("")
        selectPickupLocationArgs!!.needsToShowEmptyCars = true
        // 空車表示の条件を1秒ごとに確認する
        CoroutineScope(Dispatchers.Default).launch {
            if (isPossibleGetEmptyCars) {
                if (isActiveGetEmptyCars) {
                    runOnUiThread {
                        // Below zoom 14, markers are removed but polling still continues, so they
                        // can come back after zooming in.
                        if (mapService.zoomLevel >= 14f) {
                            CoroutineScope(Dispatchers.Default).launch {
                                Thread.sleep(1000)
                                checkStartGetEmptyCars()
                            }
                        } else {
                            mapService.deleteEmptyCarsMarkers()
                            CoroutineScope(Dispatchers.Default).launch {
                                Thread.sleep(1000)
                                checkStartGetEmptyCars()
                            }
                        }
                    }
                } else {
                    runOnUiThread {
                        mapService.deleteEmptyCarsMarkers()
                    }
                    Thread.sleep(1000)
                    checkStartGetEmptyCars()
                }
            } else {
                runOnUiThread {
                    mapService.deleteEmptyCarsMarkers()
                }
                Thread.sleep(1000)
            }
        }
    }

    private fun startSelectReservationDateTimeActivity() {
        var arg = SelectReservationDatetimeAcrivity.DatetimeSelectArgs(1)
        arg.setFirstFlag(true)
        val dispatch = selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch
        // 現在地のタクシー会社のマスタから予約可能時間を取得し、会社コードがなければ30分をセットする
        val companyCode = dispatch?.currentLocationTaxiCompanyCode
        if (companyCode != null) {
            // The current company code must exist in the master list. Both the master response and
            // the matching entry are asserted non-null.
            val list = ActivityList.getMaster(this).response!!.taxiCompanies!!
            val company = list.firstOrNull { it.taxiCompanyCode == companyCode }!!
            arg.setMinimumIntervalMinutesToReservation(company.minimumIntervalMinutesToReservation)
        } else {
            // When no current-location company is known, a fixed 30-minute minimum lead time is
            // used.
            arg.setMinimumIntervalMinutesToReservation(30)
        }
        arg.setMin(0)
        arg.setMax(365)
        arg.setTypeName("CallTaxi")
        arg.setHeaderType(HEADER_TYPE.TAXI)
        arg.setHeaderTitle(getString(R.string.text_hope_datetime))
        arg.setJustAdvance(true)
        // An earlier time is preselected only when the order is already a reservation with a date
        // set.
        if (selectPickupLocationArgs!!.orderDispatchRequest!!.orderDispatch!!.orderType == TAXI_MODE.MODE_RESERVATION.value
            && selectPickupLocationArgs!!.orderDispatchRequest!!.orderDispatch!!.reserveDate != null){
            arg.setOrderTime(Utils.isoToOrderTime(selectPickupLocationArgs!!.orderDispatchRequest!!.orderDispatch!!.reserveDate!!))
        }
        val intent = Intent(this, SelectReservationDatetimeAcrivity::class.java)
        intent.putExtra("SelectReservationDatetimeActivity.SendData", arg)
        selectReservationDatetimeActivityLauncher.launch(intent)
    }

}
