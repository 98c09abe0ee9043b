package jp.co.zalvetia.smart.Main.view.activity.taxi

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaResult
import jp.co.zalvetia.smart.Main.view.activity.common.MapServices

class SelectPickupLocationActivity : BaseActivity() {

    private var selectPickupLocationArgs: SelectPickupLocationArgs? = null
    private var mapService = MapServices()

    private lateinit var carPointButton: ImageView
    private var getEmptyCarsInterval:Long = 2000L

    //乗車地営業エリアチェックの結果
    private fun checkPickupBusinessAreaCallBack(result: ConnectionHelper.Companion.Result<IsInBusinessAreaResult>) {

        LogUtils().d()
        val localTaxiCompanyCode: String? = selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.currentLocationTaxiCompanyCode
        // Falls back to OTHER_ERROR when the response carries no data, so the error lookup always
        // gets a code.
        val errorCode: String = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                LogUtils().d("HTTP失敗:")
                // Dialogs and progress changes are posted with runOnUiThread because they must run
                // on the UI thread.
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        this@SelectPickupLocationActivity,
                        Utils.getErrorTitle(this@SelectPickupLocationActivity, localTaxiCompanyCode, errorCode),
                        Utils.getErrorMessage(this@SelectPickupLocationActivity, localTaxiCompanyCode, errorCode),
                        getString(R.string.btn_close)
                    )
                }
                return
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        this@SelectPickupLocationActivity,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_timeout),
                        getString(R.string.btn_close)
                    )
                }
                return
            }
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                when (result.data!!.success) {
                    true -> {
                        LogUtils().d("API成功：" )


                        // The checks run in a fixed order: phone-only company first, then Taiwan,
                        // then requireDestination, then the normal destination choice. Each branch
                        // returns, so only one dialog or screen is shown. Only the first company
                        // is examined.
                        if ( !result.data?.response?.taxiCompanies.isNullOrEmpty() &&
                            result.data?.response?.taxiCompanies?.first()?.telOrderOnly != null &&
                            result.data?.response?.taxiCompanies?.first()?.telOrderOnly!!) {
                            //電話注文のみの会社
                            runOnUiThread {
                                Utils.dismissProgress()

                                showUseTellDialog(result.data!!.response?.taxiCompanies?.first()?.taxiCompanyCode!!)
                            }

                            return
                        }

                        //会社はFirstに
                        val pickupBusinessAreaCompanyCode: String? = if (result.data?.response?.taxiCompanies.isNullOrEmpty()) {
                            ""
                        } else {
                            //複数会社あってもFirstに
                            result.data!!.response!!.taxiCompanies!!.first().taxiCompanyCode
                        }
                        // Taiwan pickups skip the destination dialog and go straight to direct
                        // input.
                        if (Utils.isTaiwan(pickupBusinessAreaCompanyCode)) {

                            selectPickupLocationArgs?.pickupLocationIsOutBusinessArea = false
                            selectPickupLocationArgs!!.pickupLocationCompanyCode = pickupBusinessAreaCompanyCode

                            runOnUiThread {
                                Utils.dismissProgress()
                                directInputOrderInfoActivity()
                            }

                            return
                        }
                        // Throws if requireDestination is missing. When it is true, the pickup is
                        // marked out of area and its company code is cleared.
                        if (result.data!!.response?.requireDestination!!) {
                            selectPickupLocationArgs?.pickupLocationIsOutBusinessArea = true
                            selectPickupLocationArgs!!.pickupLocationCompanyCode = null
                            runOnUiThread {
                                Utils.dismissProgress()
                                showHowToSelectDestinationOutofareaDialog()
                            }

                            return
                        }
                        selectPickupLocationArgs?.pickupLocationIsOutBusinessArea = false
                        selectPickupLocationArgs!!.pickupLocationCompanyCode = result.data!!.response!!.taxiCompanies!!.first().taxiCompanyCode


                        runOnUiThread {
                            Utils.dismissProgress()
                            showHowToSelectDestinationDialog()
                        }
                    }
                    false -> {
                        LogUtils().d("API失敗: " + "errorCode = " + result.data!!.errorCode)

                        runOnUiThread {
                            Utils.dismissProgress()

                            // For DISPATCH_PROHIBITION the server's own title and message are
                            // shown. Other codes are mapped locally from the current-location
                            // company and the error code.
                            if(result.data?.errorCode == Constans.ERROR_CODE.DISPATCH_PROHIBITION.value){
                                Utils.showErrorDialog(
                                    this@SelectPickupLocationActivity,
                                    result.data!!.response!!.displayErrorTitle!!,
                                    result.data!!.response!!.displayErrorMessage!!,
                                    getString(R.string.btn_close)
                                )
                            }else{
                                Utils.showErrorDialog(
                                    this@SelectPickupLocationActivity,
                                    Utils.getErrorTitle(this@SelectPickupLocationActivity, localTaxiCompanyCode, errorCode),
                                    Utils.getErrorMessage(this@SelectPickupLocationActivity, localTaxiCompanyCode, errorCode),
                                    getString(R.string.btn_close)
                                )
                            }
                        }
                        return
                    }
                }
            }
            else -> {}
        }
    }

    //電話専用
    private fun showUseTellDialog(taxiCompanyCode: String) {

        LogUtils().d()

        val builder: AlertDialog.Builder = AlertDialog.Builder(this@SelectPickupLocationActivity)
        builder.setTitle(getString(R.string.taxi_dialig_title_usetell))
        builder.setMessage(getString(R.string.taxi_dialog_message_usetell))
        // The dialog cannot be cancelled, so it closes only through Call or Close.
        builder.setCancelable(false)

        builder.setPositiveButton(
            R.string.btn_tell
        ) { _, _ ->
            val uri = ActivityList.getMaster(this).response!!.taxiCompanies!!.find {
                it.taxiCompanyCode == taxiCompanyCode
            }?.callcenterPhoneNumber
            uri?.let {
                // ACTION_CALL dials immediately rather than opening the dialer, and it needs the
                // CALL_PHONE permission.
                val intent = Intent(
                    Intent.ACTION_CALL,
                    Uri.parse("tel:$it")
                )
                startActivity(intent)
            }
        }

        builder.setNegativeButton(
            R.string.btn_close
        ) { dialogInterface, _ ->
            dialogInterface.dismiss()
        }

        builder.show()

    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        LogUtils().d("dispatchTouchEvent: " + ev)
        // The result of super is discarded and onTouchEvent is always run, so zoom and marker
        // handling sees every touch, including ones the map view consumes.
        super.dispatchTouchEvent(ev)
        return onTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        LogUtils().d("onTouchEvent: " + event)
        // The flag is set before the call, so moveCenterMarker(this) runs only on the first touch
        // while the flag is false.
        if(!mapService.moveCenterMarker){
            mapService.moveCenterMarker = true
            mapService.moveCenterMarker(this)
        }


        // At zoom 19 or above the call button gets the btn_search_up label, otherwise the
        // btn_search label.
        if(mapService.getZoomLevel() >= 19F){
            setCallButtonTextAndListener(getString(R.string.btn_search_up))
        }else{
            setCallButtonTextAndListener(getString(R.string.btn_search))
        }

        // The empty-car button's visibility is only updated while the polling interval is 10000L.
        // At other intervals it keeps its current state.
        if (getEmptyCarsInterval == 10000L) {
            when {
                mapService.getZoomLevel() >= 14F -> carPointButton.visibility = View.VISIBLE

                else -> carPointButton.visibility = View.GONE
            }
        }
        //空車マーカ削除
         if (mapService.getZoomLevel() < 14F) {
         mapService.deleteEmptyCarsMarkers()
         }
        // Throws if the event is null. The zoom level is rechecked only once per gesture, when the
        // finger lifts.
        if (event!!.action == MotionEvent.ACTION_UP) {
            mapService.checkZoomLevel()
        }
        return super.onTouchEvent(event)
    }


    private fun showHowToSelectDestinationOutofareaDialog() {

        LogUtils().d()
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.title_show_to_select_dialog))
        builder.setPositiveButton(getString(R.string.cancel_kana), { dialogInterface: DialogInterface, i: Int ->
            dialogInterface.cancel()
        })

        val currentItemName = resources.getStringArray(R.array.outofarea_dialog_item)
        builder.setItems(currentItemName, DialogInterface.OnClickListener { dialog, which ->

            when (Constans.SELECT_OUTOFAREA_DIALOG_MODE.values()[which]) {
                Constans.SELECT_OUTOFAREA_DIALOG_MODE.MODE_FAVORITE_MAP -> {
                       startFavoritesInputOrderInfoActivity()
                }
                Constans.SELECT_OUTOFAREA_DIALOG_MODE.MODE_MAP -> {
                    startSelectDestinationLocationActivity()
                }
                else -> {}
            }
        })

        builder.show()
    }


    private fun showHowToSelectDestinationDialog() {

        LogUtils().d("showToSelectDialog: ")

        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.title_show_to_select_dialog))
        builder.setPositiveButton(
            getString(R.string.cancel_kana),
            { dialogInterface: DialogInterface, i: Int ->
                dialogInterface.cancel()
            })
        val currentItemName = resources.getStringArray(R.array.dialog_item)
        builder.setItems(currentItemName, DialogInterface.OnClickListener { dialog, which ->
            //直接入力
            if (which == 0) {
                directInputOrderInfoActivity()
                //マップ
            } else if (which == 1) {
                startSelectDestinationLocationActivity()
                //お気に入り
            } else if (which == 2) {
                startFavoritesInputOrderInfoActivity()
            }
        })

        builder.show()

    }
}
