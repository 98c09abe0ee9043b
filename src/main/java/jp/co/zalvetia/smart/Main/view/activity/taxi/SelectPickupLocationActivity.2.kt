package jp.co.zalvetia.smart.Main.view.activity.taxi

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.AppCompatTextView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetLocationByAddressManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.IsInBusinessAreaManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressRequest
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressResult
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaRequest
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaResult
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.view.activity.common.MapServices
import jp.co.zalvetia.smart.Main.view.activity.common.SelectSearchResultLocationActivity

class SelectPickupLocationActivity : BaseActivity() {
    private var selectPickupLocationArgs: SelectPickupLocationArgs? = null
    // データ関連
    private var mapService = MapServices()
    private lateinit var selectSearchResultLocationLauncher: ActivityResultLauncher<Intent>
    // UI部品
    private var callButton: AppCompatTextView? = null

    /**
     * Clearing the text first makes the equality check in setCallButtonTextAndListener fail, so
     * the same label is written back and a click listener is always attached.
     */
    private fun setCallButtonOnClickListener(callButton: AppCompatTextView) {
        LogUtils().d()
        val tmpText = callButton.text.toString()
        callButton.text = ""
        setCallButtonTextAndListener(tmpText)
    }

    private fun setCallButtonTextAndListener(text: String) {
        LogUtils().d()
        val callButton = findViewById<AppCompatTextView>(R.id.callButton)
        // An unchanged label returns early, so the existing listener stays as it is and none is
        // attached again.
        if (callButton.text.toString() == text) return
        callButton.text = text
        // Only the search label gets the 500 ms single-click interval. Every other label uses the
        // extension's default interval.
        if (callButton.text == this.getString(R.string.btn_search)) {
            callButton.setOnSingleClickListener(500){ startCallButtonActivity() }
        } else {
            callButton.setOnSingleClickListener{ startCallButtonActivity() }
        }
    }

    private fun checkSearchIsInBusinessArea(callback: (String?) -> Unit) {
        LogUtils().d()
        val sharedPref = this.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        // The area check uses the map camera's target at the moment of the call, not a searched
        // address.
        val position = this.mapService.target
        val latLng = CommonArgs.LatLngData().apply {
            this.lat = position.latitude
            this.lon = position.longitude
        }
        val data = IsInBusinessAreaRequest()
        data.isInBusinessArea.appKey = sharedPref.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
        data.isInBusinessArea.appCompanyCode = "000001"
        data.isInBusinessArea.location = latLng
        data.isInBusinessArea.orderType = Constans.TAXI_MODE.MODE_NOW.value
        data.isInBusinessArea.locationType = Constans.LOCATION_TYPE.OTHER.value
        data.isInBusinessArea.numbarCar = Constans.AIRPORT_UNIT_LIST.ONE.value

        LogUtils().d("CallHere>営業エリア判定>C>その他：乗車地>${latLng.lat},${latLng.lon}")
        IsInBusinessAreaManager(this, sharedPref, data, {result -> checkSearchIsInBusinessAreaCallback(result, callback)}).startProcess(
            Constans.PROCESS_NAME.CHECK_IS_IN_BUSINESSAREA, null)
    }

    private fun checkSearchIsInBusinessAreaCallback(result: ConnectionHelper.Companion.Result<IsInBusinessAreaResult>, callback: (String?) -> Unit) {
        LogUtils().d()
        var data: String? = null
        // The callback gets null unless the HTTP call succeeded and the API reported success. Any
        // other outcome leaves data null.
        if (result.status == ConnectionHelper.Companion.Result.Status.SUCCESS && result.data!!.success) {
            // This throws if the response has no company list or the list is empty. Only the first
            // company's code is used.
            data = result.data!!.response?.taxiCompanies!!.first().taxiCompanyCode
        }
        callback(data)
    }

    /**
     * 住所検索。
     * @param searchText 住所
     * @param taxiCompanyCode タクシー会社コード
     */
    fun getLocationByAddress(searchText: String, taxiCompanyCode: String) {
        LogUtils().d()
        val sharedPref = this.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        val data = GetLocationByAddressRequest()
        data.getLocationByAddress.appCompanyCode = "000001"
        data.getLocationByAddress.appKey = sharedPref.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
        data.getLocationByAddress.taxiCompanyCode = taxiCompanyCode
        data.getLocationByAddress.searchWord = searchText
        data.getLocationByAddress.languageCode = LangUtil().GetLanguageCode()

        // The progress indicator is dismissed on the UI thread before the result is handled, so it
        // closes on every status, including errors and timeouts.
        GetLocationByAddressManager(this, sharedPref, data, { result -> runOnUiThread { Utils.dismissProgress()}; getLocationByAddressCallback(result) }).start()
    }

    private fun getLocationByAddressCallback(result: ConnectionHelper.Companion.Result<GetLocationByAddressResult>) {
        LogUtils().d("")
        // This requires selectPickupLocationArgs to be set before any search result arrives. It is
        // read for every status, even when no dialog uses it.
        val orderDispatchCurrentLocationTaxiCompanyCode = selectPickupLocationArgs!!.orderDispatchRequest.orderDispatch.currentLocationTaxiCompanyCode
        // If no response body was parsed, as can happen on HTTP failure, the error title and
        // message fall back to the OTHER_ERROR code.
        val errorCode = result.data?.errorCode ?:Constans.ERROR_CODE.OTHER_ERROR.value
        when(result.status)
        {
            ConnectionHelper.Companion.Result.Status.SUCCESS ->
            {
                // On SUCCESS the body is assumed present; a null data object throws here.
                if(result.data?.success!!)
                {
                    if(result.data!!.response != null){
                        LogUtils().d("API成功:")
                        if(result.data!!.response!!.locationList.isNotEmpty())
                        {
                            // A single match moves the camera directly. Two or more matches open
                            // the chooser screen instead.
                            if(result.data!!.response!!.locationList.size == 1)
                            {
                                runOnUiThread{
                                    mapService.setCamera(result.data!!.response!!.locationList[0].location.toLatLng())
                                }
                            }
                            else
                            {
                                startSelectSearchResultLocationActivity(result.data!!.response!!.locationList)
                            }
                        }
                        else
                        {
                            LogUtils().d("API成功:該当住所なし")
                            runOnUiThread{
                                Utils.showErrorDialog(this,
                                                    getString(R.string.common_dialog_title_info),
                                                    getString(R.string.common_dialog_message_searchkeywordnotfound),
                                                    getString(R.string.btn_close))
                            }
                        }
                    }else{
                        LogUtils().d("API成功:該当住所なし")
                        runOnUiThread{
                            Utils.showErrorDialog(
                                this,
                                getString(R.string.common_dialog_title_info),
                                getString(R.string.common_dialog_message_searchkeywordnotfound),
                                getString(R.string.btn_close)
                            )
                        }
                    }
                }
                else
                {
                    LogUtils().d("API失敗: errorCode = ${result.data!!.errorCode}")
                    runOnUiThread {
                        Utils.showErrorDialog(this,
                            Utils.getErrorTitle(this@SelectPickupLocationActivity,orderDispatchCurrentLocationTaxiCompanyCode,errorCode),
                            Utils.getErrorMessage(this@SelectPickupLocationActivity,orderDispatchCurrentLocationTaxiCompanyCode,errorCode),
                            getString(R.string.btn_close))
                    }
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED ->{
                LogUtils().d("HTTP失敗:")
                runOnUiThread {
                    Utils.showErrorDialog(this,
                        Utils.getErrorTitle(this@SelectPickupLocationActivity,orderDispatchCurrentLocationTaxiCompanyCode,errorCode),
                        Utils.getErrorMessage(this@SelectPickupLocationActivity,orderDispatchCurrentLocationTaxiCompanyCode,errorCode),
                        getString(R.string.btn_close))
                }
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT ->{
                LogUtils().d("タイムアウト:")
                runOnUiThread{
                    Utils.showErrorDialog(this,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_searchkeywordtimeout,getString(R.string.common_dialog_message_timeout)),
                        getString(R.string.btn_close))
                }
            }
            else -> {}
        }
    }

    /**
     * 住所検索結果選択画面の起動
     * @param locationList 住所検索結果
     */
    private fun startSelectSearchResultLocationActivity(locationList: List<GetLocationByAddressResult.LocationList>){
        LogUtils().d("")
        // 引数設定
        var args = SelectSearchResultLocationActivity.StartArgs()
        args.locationList = locationList
        args.headerType = Constans.HEADER_TYPE.TAXI

        // 画面起動
        var intent = Intent(this, SelectSearchResultLocationActivity::class.java)
        // This extra key must match the one SelectSearchResultLocationActivity reads its start
        // arguments from.
        intent.putExtra("SelectSearchResultLocationActivity.StartArgs", args)
        selectSearchResultLocationLauncher.launch(intent)
    }

    /**
     * 住所検索結果選択画面からの戻り
     * @param result 住所検索結果選択画面からの戻り値
     */
    private fun onSelectSearchResultLocationResult(result: ActivityResult?) {
        // Cancelling the chooser, or a result without data, leaves the camera where it was.
        if (result != null && result.resultCode == Activity.RESULT_OK) {
            result.data?.let {
                // The key must match the one the chooser uses when it returns its ResultArgs.
                val args = it.getSerializableExtra("SelectSearchResultLocationActivity.ResultArgs") as SelectSearchResultLocationActivity.ResultArgs?
                // 選択した結果の場所情報を取得
                args ?: return
                // A returned result with no selected location or no location throws here.
                this.mapService.setCamera(args.selectedLocation?.location!!.toLatLng())
            }
        }
    }
}
