package jp.co.zalvetia.smart.Main.view.activity.taxi

import android.content.Context
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetAddressByLocationManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.IsInBusinessAreaManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetAddressByLocationRequest
import jp.co.zalvetia.smart.Main.model.api.GetAddressByLocationResult
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaRequest

class SelectPickupLocationActivity : BaseActivity() {
    private var selectPickupLocationArgs : SelectPickupLocationArgs? = null
    private var centerTaxiCompanyCode: String? = null

    /**
     * Reverse-geocodes the departure point and, once an address is found, continues to the
     * business-area check.
     */
    private fun getPickupAddressByLocation() {
        LogUtils().d()
        val sharedPreferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        // Falls back to the company code of the current location when no center company is set
        val currentLocationTaxiCompanyCode =
            if (centerTaxiCompanyCode.isNullOrEmpty())
                selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.currentLocationTaxiCompanyCode
            else
                centerTaxiCompanyCode

        val request = GetAddressByLocationRequest().apply {
            getAddressByLocation.appCompanyCode = "000001"
            // A missing app key is sent as an empty string rather than null.
            getAddressByLocation.appKey = sharedPreferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value,"").toString()
            getAddressByLocation.taxiCompanyCode = currentLocationTaxiCompanyCode
            // Requires selectPickupLocationArgs and its orderDispatchRequest to be set beforehand;
            // the !! throws otherwise.
            getAddressByLocation.location = selectPickupLocationArgs?.orderDispatchRequest!!.orderDispatch.departure.locationPoint.location
            getAddressByLocation.languageCode = LangUtil().GetLanguageCode()
        }

        LogUtils().d("CallHere>住所検索>乗車地>Company:${currentLocationTaxiCompanyCode ?: ""}>${request.getAddressByLocation.location.lat},${request.getAddressByLocation.location.lon}")

        val apiManager = GetAddressByLocationManager(this, sharedPreferences, request) {
            getPickupAddressByLocationCallBack(it)
        }
        apiManager.startProcess(Constans.PROCESS_NAME.GET_ADDRESS_BY_LOCATION)
    }
    /**
     * Every outcome other than success with a non-blank address ends here by dismissing progress
     * and showing a dialog.
     */
    private fun getPickupAddressByLocationCallBack(result: ConnectionHelper.Companion.Result<GetAddressByLocationResult>) {
        LogUtils().d()

        // Error texts use the current-location company code even when a center company code was
        // used for the lookup.
        val taxiCompanyCode = selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.currentLocationTaxiCompanyCode
        // With no response body, as on HTTP failure, the error falls back to OTHER_ERROR.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                if (result.data!!.success) {
                    // A null or empty address counts as "no matching address" and gets an info
                    // dialog, not an error.
                    if (result.data!!.response?.address != null && result.data!!.response?.address != "") {
                        // Both the stored and the displayed address take the geocoded text, and
                        // the point is marked as not a landmark.
                        selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.departure!!.address = result.data!!.response!!.address
                        selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.departure!!.displayAddress = result.data!!.response!!.address
                        selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.departure!!.landmark = false

                        // The business-area check runs only after the departure address is filled
                        // in.
                        checkPickupBusinessArea()
                    } else {
                        LogUtils().d("API成功: 該当住所なし")
                        // Dialogs are posted to the UI thread, and progress is dismissed before
                        // each one is shown.
                        runOnUiThread {
                            Utils.dismissProgress()
                            Utils.showErrorDialog(
                                this,
                                getString(R.string.common_dialog_title_info),
                                getString(R.string.common_dialog_message_reversegeocodeselectedlocationerror, getString(R.string.ride_pickup)),
                                getString(R.string.btn_close))
                        }
                    }
                } else {
                    LogUtils().d("API失敗: errorCode = ${result.data!!.errorCode}")
                    runOnUiThread {
                        Utils.dismissProgress()
                        Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, taxiCompanyCode, errorCode),
                            Utils.getErrorMessage(this, taxiCompanyCode, errorCode),
                            getString(R.string.btn_close)
                        )
                    }
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                LogUtils().d("HTTP失敗:")
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, taxiCompanyCode, errorCode),
                        Utils.getErrorMessage(this,taxiCompanyCode, errorCode),
                        getString(R.string.btn_close)
                    )
                }
            }
            // A timeout gets a fixed connection-error title instead of a title derived from the
            // error code.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_reversegeocodeselectedlocationtimeout, getString(R.string.ride_pickup), getString(R.string.common_dialog_message_timeout)),
                        getString(R.string.btn_close))
                }
            }
            else -> {}
        }
    }

    /**
     * Asks whether the pickup point is inside the business area for one car at the reserved time.
     */
    private fun checkPickupBusinessArea() {
        LogUtils().d()
        val sharedPreferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val request = IsInBusinessAreaRequest().apply {
            isInBusinessArea().appKey = sharedPreferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value,"").toString()
            isInBusinessArea().appCompanyCode = "000001"
            isInBusinessArea().reserveDatetime = selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.reserveDate
            isInBusinessArea().location = selectPickupLocationArgs?.orderDispatchRequest!!.orderDispatch.departure.locationPoint.location
            isInBusinessArea().orderType = selectPickupLocationArgs?.orderDispatchRequest!!.orderDispatch.orderType
            isInBusinessArea().locationType = Constans.LOCATION_TYPE.PICKUP.value
            isInBusinessArea().numbarCar = Constans.AIRPORT_UNIT_LIST.ONE.value
            // Unlike the address lookup, this always sends the current-location company code and
            // never the center code.
            isInBusinessArea().currentLocationTaxiCompanyCode = selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.currentLocationTaxiCompanyCode
        }

        LogUtils().d("CallHere>営業エリア判定>B>乗車地>CurrCompany:${request.isInBusinessArea().currentLocationTaxiCompanyCode}>${request.isInBusinessArea().location.lat},${request.isInBusinessArea().location.lon}")

        val businessAreaManager = IsInBusinessAreaManager(this, getSharedPreferences("MKtaxi", Context.MODE_PRIVATE), request) {
            checkPickupBusinessAreaCallBack(it)
        }
        businessAreaManager.startProcess(Constans.PROCESS_NAME.CHECK_IS_IN_BUSINESSAREA)
    }

}
