package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import java.util.ArrayList
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetSightseeingSpotsManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2.Companion.Result
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleMarkerClickListener
import jp.co.zalvetia.smart.Main.model.api.GetSightseeingSpotsRequest
import jp.co.zalvetia.smart.Main.model.api.GetSightseeingSpotsResult
import jp.co.zalvetia.smart.Main.model.sightseeing.SightseeingCardData

class CreateCourseActivity : BaseActivity() {
    companion object

    private var mapService = mapLandmarkSearch
    var descriptor:BitmapDescriptor?=null
    var selectMarker: Marker?=null
    private var listMarker : MutableList<Marker> = mutableListOf()
    private var args: Args? = null
    private var isNowProcessing = false
    private var previousKeyword:String?=null
    private var previousCategory:Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB?=null
    private var lastSearched:String?=null
    private var sightseeingSpots = ArrayList<SightseeingCardData>()

    private fun getSightseeingSpots(
        targetCategory: Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB?,
        targetKeyword: String?,
        isReSearch: Boolean
    ) {
        LogUtils().d()

        // Calls made while a request is in flight are dropped, not queued. The flag is cleared
        // only by the callback passed to getSightseeingSpotsCallback, on the UI thread, so a
        // request whose callback never arrives blocks every later search.
        if (isNowProcessing) {
            LogUtils().d("スキップ（[$targetCategory]or[$targetKeyword]）")
            return
        }
        isNowProcessing = true

        mapService.clearFixedDistanceMovementFlag()
        Utils.showProgress(this, layoutInflater)

        // 変数
        val sharedPref = getSharedPreferences("MKtaxi", MODE_PRIVATE)

        // 観光地情報取得
        // リクエストを作成
        val apiRequest = GetSightseeingSpotsRequest()
        apiRequest.getSightseeingSpots.appCompanyCode = "000001"
        apiRequest.getSightseeingSpots.appKey = Utils.getAppKey(sharedPref)
        val target = mapService.getTarget()
        apiRequest.getSightseeingSpots.lat = target.latitude
        apiRequest.getSightseeingSpots.lon = target.longitude
        // Radius sent is 1.5 times the zoom-based circle range, capped at 100000. For example, a
        // range of 2000 gives 3000, and a range of 80000 gives 120000, which is capped to 100000.
        val circleRangeBai = (Utils.getCircleRangeBai(this, mapService.getZoomLevel()) * 1.5).toInt()
        apiRequest.getSightseeingSpots.distance = if (circleRangeBai < 100000) circleRangeBai else 100000

        // A re-search reuses the stored keyword. Any other search replaces it, and a null
        // targetKeyword clears it, so the next re-search sends no keyword.
        previousKeyword = if(isReSearch) previousKeyword else targetKeyword
        if(previousKeyword != null)
        {
            apiRequest.getSightseeingSpots.keyword = previousKeyword!!
        }
        // The category follows the same rule. It is stored before the request is sent, so a
        // re-search issued later repeats it even if this request fails.
        val category = if(isReSearch) previousCategory else targetCategory
        previousCategory = category
        if(category != null) {
            when(category) {
                Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB.EAT -> {
                    //食事処
                    apiRequest.getSightseeingSpots.genreId = Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB.EAT.value
                }
                Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB.AMUSEMENT_CENTER -> {
                    //アミューズメント
                    apiRequest.getSightseeingSpots.genreId = Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB.AMUSEMENT_CENTER.value
                }
                Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB.INN -> {
                    //宿泊
                    apiRequest.getSightseeingSpots.genreId = Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB.INN.value
                }
                Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB.SHOPPING -> {
                    //買い物
                    apiRequest.getSightseeingSpots.genreId = Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB.SHOPPING.value
                }
                else -> {}
            }
        }

        val manager = GetSightseeingSpotsManager(
            this,
            sharedPref,
            apiRequest
        ) { result: Result<GetSightseeingSpotsResult> ->
            getSightseeingSpotsCallback(
                result, category, isReSearch
            ) { isNowProcessing = false }
        }
        // 処理開始
        manager.startProcess(Constans.PROCESS_NAME.GET_SIGHTSEEING_SPOTS, Constans.PROCESS_NAME.GET_SIGHTSEEING_SPOTS)
    }

    private fun getSightseeingSpotsCallback(
        result: Result<GetSightseeingSpotsResult>,
        category: Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB?,
        isReSearch: Boolean,
        callback: () -> Unit,
    ) {
        LogUtils().d(result.status.toString())

        // 変数
        var response: GetSightseeingSpotsResult.ResponseSightseeingSpotsList? = null
        var isOk = false
        var isNotData = false
        var title = ""
        var message = ""
        val status = result.status
        // Requires args and its hireOrderDispatchRequest to be set before any response arrives;
        // otherwise this throws.
        val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        // Falls back to OTHER_ERROR when there is no response body, so the error title and message
        // lookups always get a code.
        val errorCode = result.data?.errorCode
            ?: Constans.ERROR_CODE.OTHER_ERROR.value

        // 結果判定
        when (status) {
            Result.Status.SUCCESS -> {
                // レスポンス解析
                if (result.data != null && result.data.success) {
                    if (result.data.response != null) {
                        response = result.data.response
                        // レスポンスに情報がない場合も検索結果なしのメッセージ処理を行う
                        if ((response!!.sightseeingSpots.size == 0)) isNotData = true

                        isOk = true

                        LogUtils().d("API処理成功:観光地件数=" + response.sightseeingSpots.size)
                    } else {
                        LogUtils().d("API処理成功:レスポンス無し")
                        isNotData = true
                    }
                } else {
                    // A NOT_DATA error code is shown as an empty result, not as an error dialog.
                    if (result.data != null && (result.data.errorCode) == Constans.ERROR_CODE.NOT_DATA.value) {
                        LogUtils().d("API処理失敗:該当データなし")
                        isNotData = true
                    } else {
                        // エラーメッセージ設定
                        LogUtils().d("API処理失敗: errorCode = " + result.data?.errorCode)

                        title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                        message = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                    }
                }
            }
            Result.Status.FAILED -> {
                LogUtils().d("HTTPエラー401以外: " + result.responseCode)
                // エラーメッセージ設定
                title = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                message = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
            }
            Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                // エラーメッセージ設定
                title = getString(R.string.common_dialog_title_connecterror)
                message = getString(R.string.common_dialog_message_timeout)
            }
            else -> {}
        }

        // UIスレッドで結果を反映
        runOnUiThread {
            val res = response
            val nd = isNotData

            Utils.dismissProgress()
            // Releases isNowProcessing after the progress indicator is dismissed, so a new search
            // can start from this point.
            callback.invoke()

            if(nd)
            {   //マーカーを表示しない
                sightseeingSpots = ArrayList()
                setSightseeingSpots(category)
                setSightseeingSpotsMarker()
                setSightSeeingSpots()
                setMapLandmarkSearch()
                // The zero-result dialog appears only for keyword searches. An empty category
                // search just clears the map.
                if(category == null) {
                    Utils.showDialog(
                        this,
                        getString(R.string.dialog_title_keyword_result_zero),
                        getString(R.string.dialog_msg_keyword_result_zero),
                        getString(R.string.dialog_btn_keyword_result_confirm)
                    )
                }
            }
            else if (isOk) {
                // Each card gets its position i and the total count. The marker click handler
                // scrolls to that position through spotsIndex.
                sightseeingSpots.clear()
                for (i in 0 until res!!.sightseeingSpots.size) {
                    sightseeingSpots.add(
                        SightseeingCardData(
                            i,
                            res.sightseeingSpots.size,
                            res.sightseeingSpots[i]
                        )
                    )
                }
                setSightseeingSpots(category)
                setSightseeingSpotsMarker()
                setSightSeeingSpots()
                setMapLandmarkSearch()
            } else {
                sightseeingSpots = ArrayList()
                // Passing null re-enables every category button and sets lastSearched to "", so a
                // failed search leaves no tab selected.
                setSightseeingSpots(null)
                setSightseeingSpotsMarker()
                setSightSeeingSpots()
                setMapLandmarkSearch()
                // エラーダイアログ
                Utils.showErrorDialog(
                    this,
                    title,
                    message,
                    getString(R.string.btn_close)
                )
            }
        }
    }

    /**
     * Disables the button for the active category and enables all others. Choosing a category also
     * empties the keyword box.
     */
    private fun setSightseeingSpots(category : Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB?) {
        LogUtils().d()
        val btnEat = findViewById<ImageView>(R.id.btnEat)
        if(category == Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB.EAT)
        {
            btnEat.isEnabled = false
        }else{
            btnEat.isEnabled = true
        }
        val btnAmuse = findViewById<ImageView>(R.id.btnAmusement)
        if(category == Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB.AMUSEMENT_CENTER)
        {
            btnAmuse.isEnabled = false
        }else{
            btnAmuse.isEnabled = true
        }
        val btnInn = findViewById<ImageView>(R.id.btnInn)
        if(category == Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB.INN)
        {
            btnInn.isEnabled = false
        }else{
            btnInn.isEnabled = true
        }
        val btnShopping = findViewById<ImageView>(R.id.btnShopping)
        if(category == Constans.CREATE_COURSE_LANDMARK_SEARCH_TAB.SHOPPING)
        {
            btnShopping.isEnabled = false
        }else{
            btnShopping.isEnabled = true
        }
        if(category != null)
        {
            val searchLandmark = findViewById<TextView>(R.id.searchBoxLandmark)
            searchLandmark.text = ""
        }
        lastSearched = category?.value ?: ""
    }

    private fun setSightseeingSpotsMarker() {
        LogUtils().d()

        // Clearing the map removes every marker. listMarker and selectMarker are reset here so
        // they never point at removed markers.
        mapService.getGoogleMap().clear()
        listMarker.clear()
        selectMarker = null
        for (i in sightseeingSpots.indices) {

            LogUtils().d(
                i.toString() + ", " + sightseeingSpots[i].spots.sightseeingSpotName + ", " + sightseeingSpots[i].spots.sightseeingSpotLat + ", " + sightseeingSpots[i].spots.sightseeingSpotLng
            )

            // Spots without coordinates get no marker but stay in sightseeingSpots, so card
            // positions still match list indices.
            if (sightseeingSpots[i].spots.sightseeingSpotLat != null && sightseeingSpots[i].spots.sightseeingSpotLng != null) {
                val latLng =
                    LatLng(sightseeingSpots[i].spots.sightseeingSpotLat!!, sightseeingSpots[i].spots.sightseeingSpotLng!!)
                val options = MarkerOptions()
                options.icon(descriptor)
                options.anchor(0.5f,0.5f)
                options.position(latLng)
                val marker = mapService.getGoogleMap().addMarker(options)
                // addMarker can return null; such a spot has no marker and cannot be selected from
                // the map.
                if(marker != null)
                {
                    marker.tag = sightseeingSpots[i]
                    listMarker.add(marker)
                }
            }
        }
        // The listener is installed again on every redraw, so it only ever sees markers built from
        // the current sightseeingSpots.
        mapService.getGoogleMap().setOnSingleMarkerClickListener(500) { marker ->
            LogUtils().d("観光地の選択=" + marker.tag)
            val tag = marker.tag
            if(tag is SightseeingCardData)
            {
                val card : SightseeingCardData = tag
                // Restores the previously selected marker to the normal icon before highlighting
                // the tapped one, so only one marker is highlighted.
                selectMarker?.setIcon(descriptor)
                marker.setIcon(descriptorSel)
                selectMarker = marker
                val recyclerView = findViewById<RecyclerView>(R.id.horizontalList)
                recyclerView.scrollToPosition(card.spotsIndex)
            }
            false
        }
    }
}
