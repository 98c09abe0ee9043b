package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.gms.maps.model.LatLng
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetAddressByLocationManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetAddressByLocationRequest
import jp.co.zalvetia.smart.Main.model.api.GetAddressByLocationResult
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressResult
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.view.activity.common.MapServices
import jp.co.zalvetia.smart.Main.view.activity.common.SelectSearchResultLocationActivity

class CreateCourseActivity : BaseActivity() {

    companion object

    // Activity引数
    private var args: Args? = null

    private var mapService: MapServices = mapLandmarkSearch

    /**
     * 位置検索結果選択画面終了時の処理
     */
    private val selectSearchResultLocationLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
            // 正常終了以外の場合はここで終了
            if (result == null || result.resultCode != RESULT_OK) {
                return@registerForActivityResult
            }
            val data = result.data ?: return@registerForActivityResult
            // The extra key must match the one SelectSearchResultLocationActivity uses for its
            // result; a missing intent or extra ends here with no change.
            val args =
                data.getSerializableExtra("SelectSearchResultLocationActivity.ResultArgs") ?: return@registerForActivityResult
            val resultArgs = args as SelectSearchResultLocationActivity.ResultArgs

            // selectedLocation must be non-null in a returned result, or this throws. The search
            // box is cleared only after the camera has moved.
            mapService.setCamera(resultArgs.selectedLocation?.location!!.toLatLng())
            findViewById<TextView>(R.id.searchBox).text = ""
        }

    private fun showLocationByAddressResult(callback: () -> Unit, isNotData: Boolean, response: GetLocationByAddressResult.GetLocationByAddressResponseObject?, title: String, errormessage: String) {
        // The progress dialog is dismissed and callback runs before branching, so the caller is
        // notified for every outcome, including errors.
        Utils.dismissProgress()

        callback()
        when {
            // データが存在しない場合は、お知らせダイアログを開く
            isNotData -> {
                Utils.showDialog(this,
                    getString(R.string.common_dialog_title_info),
                    getString(R.string.common_dialog_message_searchkeywordnotfound),
                    getString(R.string.btn_close))
            }
            // 位置検索結果が1件の場合は地図を移動し、それ以外は位置検索結果画面を開く
            response != null -> {
                when {
                    // Only exactly one location moves the camera; any other count, including an
                    // empty list, opens the selection screen.
                    response.locationList.size == 1 -> {
                        val location = LatLng(response.locationList[0].location.lat, response.locationList[0].location.lon)
                        mapService.setCamera(location)
                    }
                    else -> {
                        startSelectSearchResultLocationActivity(response.locationList)
                    }
                }
            }
            // エラーが発生した場合は、エラーダイアログを開く
            else -> {
                Utils.showErrorDialog(this, title, errormessage, getString(R.string.btn_close))
            }
        }
    }

    /**
     * 位置検索結果選択画面開始処理
     * <br />位置検索結果が1件でない場合に実行する。
     */
    private fun startSelectSearchResultLocationActivity(locationList: List<GetLocationByAddressResult.LocationList>) {
        LogUtils().d()

        // 画面開始引数
        val startArgs = SelectSearchResultLocationActivity.StartArgs()
        startArgs.locationList = locationList
        startArgs.headerType = Constans.HEADER_TYPE.SIGHTSEEING

        // 画面開始
        val intent =
            Intent(this, SelectSearchResultLocationActivity::class.java)
        // This key must match the one SelectSearchResultLocationActivity reads its start arguments
        // from.
        intent.putExtra(
            "SelectSearchResultLocationActivity.StartArgs",
            startArgs
        )
        selectSearchResultLocationLauncher.launch(intent)
    }

    /**
     * Shows a progress dialog, then requests the address at cameraPosition. callback receives a
     * non-empty address; callbackNg runs after a no-hit or error dialog is closed.
     */
    private fun getAddressByLocation(cameraPosition: CommonArgs.LatLngData, callback: (String) -> Unit, callbackNg: () -> Unit) {
        LogUtils().d()
        // progressダイアログ出現
        Utils.showProgress(this, layoutInflater, getString(R.string.title_pointing_dialog))

        // This one preferences instance supplies the app key and is also handed to the manager.
        val sharedPreferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val request = GetAddressByLocationRequest().apply {
            getAddressByLocation.apply {
                appKey = Utils.getAppKey(sharedPreferences)
                appCompanyCode = "000001"
                languageCode = LangUtil().GetLanguageCode()
                location = cameraPosition
            }
        }

        // The manager's result is routed to getAddressByLocationCallback together with the
        // caller's two callbacks.
        val manager = GetAddressByLocationManager(this, sharedPreferences, request) {
            getAddressByLocationCallback(it, callback, callbackNg)
        }
        manager.startProcess(Constans.PROCESS_NAME.GET_ADDRESS_BY_LOCATION)
    }

    private fun getAddressByLocationCallback(result: ConnectionHelper.Companion.Result<GetAddressByLocationResult>, callback: (String) -> Unit, callbackNg: () -> Unit) {
        LogUtils().d()

        var response: GetAddressByLocationResult.GetAddressByLocationResponseObject? = null
        var o_responseCode = 0
        var isNotData = false
        var title = ""
        var errormessage = ""
        val status = result.status
        // Both args and its hireOrderDispatchRequest must already be set when any result arrives,
        // because the company code is read before the status is checked, even for timeouts.
        val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        // With no response body, such as an HTTP error, the code falls back to OTHER_ERROR, so the
        // title and message lookup still gets a code.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        when (status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                // 処理が成功した場合
                if (result.data!!.success) {
                    if (result.data?.response != null) {
                        // 地点情報を取得できた場合
                        LogUtils().d("API処理成功:")
                        response = result.data?.response
                    }
                    else {
                        // レスポンスが無い場合
                        LogUtils().d("API処理成功:レスポンス無し")
                        isNotData = true
                    }
                }
                // API処理が正常に終了したが、エラーだった場合
                else {
                    // 存在しないエラー以外の場合
                    if (result.data?.errorCode != Constans.ERROR_CODE.NOT_DATA.value) {
                        // エラーが発生した場合
                        LogUtils().d("API処理失敗:")
                        title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                        errormessage = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                    }
                    else {
                        LogUtils().d("API処理失敗:該当データなし")
                        isNotData = true
                    }
                }
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                // タイムアウトの場合
                LogUtils().d("タイムアウト:")
                title = getString(R.string.common_dialog_title_connecterror)
                errormessage = getString(R.string.common_dialog_message_timeout)
            }
            else -> {
                // HTTPエラーの場合
                o_responseCode = ConnectionHelper.getResponseCode()
                LogUtils().d("HTTPエラー401以外: $o_responseCode")
                title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                errormessage = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
            }
        }

        // The dialogs and callbacks below touch views, so the outcome is handed to the UI thread.
        runOnUiThread {
            showAddressByLocationResult(response, callback, isNotData, title, errormessage, callbackNg)
        }
    }

    private fun showAddressByLocationResult(response: GetAddressByLocationResult.GetAddressByLocationResponseObject?, callback: (String) -> Unit, isNotData: Boolean, title: String, errormessage: String, callbackNg: () -> Unit) {
        if (response != null) {
            // 住所を取得できた場合
            Utils.dismissProgress()

            // An empty address counts as no hit and gets the same info dialog as isNotData.
            if (response.address != "") {
                // 正常にヒットした場合
                callback(response.address)
            }
            else {
                // ヒットするデータが無い場合
                val routeOrder = getString(R.string.common_dialog_text_originalrouteorder)
                val title = getString(R.string.common_dialog_title_info)
                val msg = getString(R.string.common_dialog_message_reversegeocodeselectedlocationerror, routeOrder)
                // callbackNg is passed as the close-button listener, so it is not called directly
                // here.
                Utils.showDialog(this, title, msg, getString(R.string.btn_close)) { _: DialogInterface, _: Int -> callbackNg() }
            }
        }
        else {
            Utils.dismissProgress()

            if (isNotData) {
                // ヒットするデータが無い場合
                val routeOrder = getString(R.string.common_dialog_text_originalrouteorder)
                val title = getString(R.string.common_dialog_title_info)
                val msg = getString(R.string.common_dialog_message_reversegeocodeselectedlocationerror, routeOrder)
                // Same info dialog as the empty-address case above; callbackNg again goes through
                // the button listener.
                Utils.showDialog(this, title, msg, getString(R.string.btn_close)) { _: DialogInterface, _: Int -> callbackNg() }
            }
            else {
                // エラーの場合
                Utils.showErrorDialog(this, title, errormessage, getString(R.string.btn_close)) { _: DialogInterface, _: Int -> callbackNg() }
            }
        }
    }

    /// Toastを画面中央付近に表示する。
    ///
    /// @param message Toastに表示する文言。
    internal fun showCenterToast(message: String) {
        LogUtils().d()
        val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
        // A y offset of -150 from Gravity.CENTER places the toast 150 pixels above the centre.
        toast.setGravity(Gravity.CENTER, 0, -150)
        toast.show()
    }

}
