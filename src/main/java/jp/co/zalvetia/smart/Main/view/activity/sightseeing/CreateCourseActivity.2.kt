package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.gms.maps.model.LatLng
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult
import jp.co.zalvetia.smart.Main.view.activity.common.MapServices
import jp.co.zalvetia.smart.Main.view.activity.favorites.FavoritesTopActivity

class CreateCourseActivity : BaseActivity() {
    private var args: Args? = null
    private var isNowProcessing = false
    private var mapService: MapServices = mapLandmarkSearch
    private val favoritesTopActivityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            favoritesTopActivityLauncherResult(this, result)
        }

    class BackUpData : Serializable {
        var args: Args? = null

        companion object {
            const val KEY = "CreateCourseActivity.BackUp"
        }
    }

    private fun findHireCompanyMaster(companyCode: String?): GetAppMasterResult.HireCompanies {
        LogUtils().d()

        val hireCompanies = ActivityList.getMaster(this).response?.hireCompanies
        if (hireCompanies != null) {
            // If the master list exists but has no company with this code, find returns null and
            // this throws. A missing list falls back to a default HireCompanies.
            return hireCompanies.find { it.companyCode == companyCode }!!
        }
        return GetAppMasterResult.HireCompanies()
    }

    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d()

        // A saved backup takes priority over the launch intent. It restores args after recreation
        // instead of the original extras.
        if (savedInstanceState != null && savedInstanceState.keySet().contains(BackUpData.KEY)) {
            args = (savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData).args
            return
        }
        // Throws if the activity was started without this extra, because the cast is to a non-null
        // Args.
        args = intent.getSerializableExtra("CreateCourseActivity.SendData") as Args
    }

    private fun setSearchBoxLandmark(searchBox: TextView) {
        // The emoji filter is appended, so existing filters such as a length limit stay in effect.
        // If removeEmoji returns null, the input is kept unchanged.
        searchBox.filters = searchBox.filters + InputFilter { source, _, _, _, _, _ ->
            Utils.removeEmoji(source) ?: source
        }
    }

    private fun setSearchButtonLandmarkOnClickListener(SearchButton: ImageView) {
        LogUtils().d()

        SearchButton.setOnSingleClickListener {
            startSearchButtonLandmarkActivity()
        }
    }

    private fun startSearchButtonLandmarkActivity() {
        LogUtils().d()
        val searchBox: TextView = findViewById(R.id.searchBoxLandmark)
        // Blank or empty input is ignored without hiding the keyboard.
        if (searchBox.text == null || searchBox.text.isBlank() || searchBox.text.length == 0) {
            return
        }

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchBox.windowToken, 0)

        getSightseeingSpots(null, searchBox.text.toString())
    }

    private fun setSearchBox(searchBox: TextView) {
        searchBox.filters = searchBox.filters + InputFilter { source, _, _, _, _, _ ->
            Utils.removeEmoji(source) ?: source
        }
    }

    private fun setSearchButtonOnClickListener(SearchButton: ImageView) {
        LogUtils().d()

        SearchButton.setOnSingleClickListener {
            startSearchButtonActivity()
        }
    }

    private fun startSearchButtonActivity() {
        LogUtils().d()
        val searchBox: TextView = findViewById(R.id.searchBox)
        if (searchBox.text == null || searchBox.text.isBlank() || searchBox.text.length == 0) {
            return
        }

        if (isNowProcessing) {
            LogUtils().d("スキップ（検索ボックス）")
            return
        }
        isNowProcessing = true

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchBox.windowToken, 0)

        this.getLocationByAddress(
            searchBox.text.toString(),
            {
                isNowProcessing = false
            }
        )
    }

    private fun setCallButtonOnClickListener(callButton: AppCompatTextView) {
        LogUtils().d()

        val buttonText = callButton.text.toString()
        // 同じテキストでもリスナーが設定されるよう、処理する前にテキストを空にする。
        callButton.text = ""
        setCallButtonTextAndListener(buttonText)
    }

    private fun setCallButtonTextAndListener(data: String) {
        LogUtils().d()

        val callButton = findViewById<AppCompatTextView>(R.id.callButton)
        // Returns early when the label is unchanged, so the listener is replaced only when the
        // text changes. This is why the caller clears the text first.
        if (callButton.text.toString() == data)
            return
        callButton.text = data

        // For this label, taps within 500 ms of the last one are ignored. Other labels use the
        // listener's default interval.
        if (callButton.text == getString(R.string.accept_text_other_create_course)) {
            callButton.setOnSingleClickListener(500) {
                startCallButtonActivity()
            }
        } else {
            callButton.setOnSingleClickListener {
                startCallButtonActivity()
            }
        }
    }

    private fun startCallButtonActivity() {
        LogUtils().d()

        // At zoom 19 or closer, a tap resolves the map centre to an address. Below 19, the first
        // tap only zooms in to 19 and relabels the button, so a spot is picked only after a second
        // tap.
        if (mapService.zoomLevel >= 19.0f) {
            // This flag is shared with the address search, so a call button tap is skipped while a
            // search is running, and the reverse. The flag is cleared only in the callbacks.
            if (isNowProcessing) {
                LogUtils().d("スキップ（地点拡大選択ボタン）")
                return
            }
            isNowProcessing = true

            val position = mapService.target
            val locationData = CommonArgs.LatLngData()
            locationData.lat = position.latitude
            locationData.lon = position.longitude
            this.getAddressByLocation(
                locationData,
                {
                    // 成功時の処理
                    isNowProcessing = false
                    // After the spot is added, the camera zooms back out to 15 and the label goes
                    // back to the zoomed-out text.
                    setRouteSpotsMap(locationData, it)
                    mapService.setZoomCamera(locationData.toLatLng(), 15.0f)
                    setCallButtonTextAndListener(getString(R.string.accept_text_other_create_course))
                    showCenterToast(getString(R.string.set_landmark_list))
                },
                {
                    // 失敗時の処理
                    isNowProcessing = false
                }
            )
        } else {
            mapService.setZoomlevel(19f)
            setCallButtonTextAndListener(getString(R.string.btn_accept_sightseeing))
        }
    }

    private fun startFavoritesTopActivity() {
        LogUtils().d()
        val intent = Intent(this, FavoritesTopActivity::class.java)
        val args = FavoritesTopActivity.StartArgs()
        args.displayType = FavoritesTopActivity.FavoritesTopDisplayType.FROM_MAP
        intent.putExtra("FavoritesTopActivity.StartArgs", args)
        favoritesTopActivityLauncher.launch(intent)
    }

    private fun favoritesTopActivityLauncherResult(
        activity: CreateCourseActivity,
        result: ActivityResult?
    ) {
        if (result?.resultCode == Activity.RESULT_OK) {
            val data: Intent? = result.data
            if (data != null) {
                // A missing extra leaves the camera where it is. A present extra must carry a
                // favoritePoint, or the line below throws.
                val resultArgsForMap = data.getSerializableExtra(
                    "FavoritesTopActivity.ResultArgsForMap"
                ) ?: return

                val args = resultArgsForMap as FavoritesTopActivity.ResultArgsForMap
                activity.mapService.setCamera(args.favoritePoint!!.location.toLatLng())
            }
        }
    }

    override fun onResume() {
        LogUtils().d()
        super.onResume()

        // The company's default coordinates are passed as the starting map position.
        val company = this.findHireCompanyMaster(this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
        mapService.startCurrentLocation(
            this,
            LatLng(
                company.defaultLatitude,
                company.defaultLongitude
            ),
            Constans.CENTER_MARKER.SIGHTSEEING_STOPPING
        )

        startMapLandmarkSearch()
    }

    override fun onPause() {
        LogUtils().d()
        super.onPause()

        // Marker tracking is switched off before location updates stop, so the next touch turns
        // tracking on again.
        mapService.moveCenterMarker = false
        mapService.stopCurrentLocation()

        stopMapLandmarkSearch()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)

        val backUpData = BackUpData().apply {
            // backUpData shares the activity's Args object, so setting firstFlag below also
            // changes this.args.
            args = this@CreateCourseActivity.args
            args!!.firstFlag = true
        }
        outState.putSerializable(BackUpData.KEY, backUpData)
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        LogUtils().d(ev.toString())
        // The result of super is ignored and every event is routed to onTouchEvent. Touches
        // consumed by child views, such as the map, still update the centre marker and the button
        // label.
        super.dispatchTouchEvent(ev)

        return this.onTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        LogUtils().d(event.toString())

        // Centre-marker tracking starts once per resume. onPause resets the flag, so the first
        // touch after resuming starts it again.
        if (!mapService.moveCenterMarker) {
            mapService.moveCenterMarker = true
            mapService.moveCenterMarker(this)
        }

        if (mapService.zoomLevel >= 19.0f) {
            setCallButtonTextAndListener(getString(R.string.btn_accept_sightseeing))
        } else {
            setCallButtonTextAndListener(getString(R.string.accept_text_other_create_course))
        }

        // A null event throws here.
        when (event!!.action) {
            MotionEvent.ACTION_UP -> {
                mapService.checkZoomLevel()
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * 結果をセットして画面を終了する
     */
    private fun nextActivity() {
        LogUtils().d()

        val argsNew = Args(3)
        argsNew.firstFlag = true

        // 配車リクエストを引き継ぐ
        argsNew.hireOrderDispatchRequest = this.args!!.hireOrderDispatchRequest

        val intent = Intent(this, CreateCourseActivity::class.java)
        // The result reuses the same extra key that this activity reads at launch.
        intent.putExtra("CreateCourseActivity.SendData", argsNew)

        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
