/*
 * Lists the airports available for an airport-transfer order and passes the chosen airport and
 * pickup direction on to the location screen. On creation it styles the header, the section and
 * the service banner. It then either restores Args from saved state or builds a fresh order
 * request from stored user data, copying only the reserve date from incoming Args. If Args already
 * holds spots they are listed at once; otherwise the spot API is called and its callback stores
 * and lists them. Tapping a row opens a two-choice dialog that sets the flight type and launches
 * the location screen, whose OK result carries an order ID back to this screen's caller.
 */
package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.Constans.AIRPORT_MODE
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetAirportTransferSpotManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.OnItemClickListener
import jp.co.zalvetia.smart.Main.controller.common.UserDataStore
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.listcontroller.airportlist.AirportAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferSpotRequest
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferSpotResult
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferSpotResult.AirportTransferSpot
import jp.co.zalvetia.smart.Main.model.api.common.Location
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult.ServiceBanners
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchRequest
import jp.co.zalvetia.smart.Main.view.activity.common.WebViewActivity
import jp.co.zalvetia.smart.Main.view.drawer.MenuDrawerHelper

/**
 * Receives row taps from AirportAdapter through OnItemClickListener. Its spot list and order
 * request live in args, which is saved and restored across recreation.
 */
class SelectAirportActivity : BaseActivity(), OnItemClickListener {
    /**
     * Built during field initialisation with this activity as its context, and set up in onCreate
     * with initializeMenuDrawer(false).
     */
    private val drawerHelper = MenuDrawerHelper(this)

    /** 引数  */
    private var args: Args? = null
    /**
     * Kept as a field so the manager that runs the spot request outlives
     * getAirportTransferLandmarks. It stays null until that method runs.
     */
    private var getAirportTransferSpotManager: GetAirportTransferSpotManager? = null
    /**
     * Set in onCreate before restoreInstanceState, because initOrderDispatchRequest and the spot
     * request both read the app key from it.
     */
    private lateinit var preferences: SharedPreferences

    /**
     * The order of steps matters here. Preferences must be loaded before restoreInstanceState, and
     * args must be restored before its spot list is checked.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()
        super.onCreate(savedInstanceState) //  基底クラスのメソッド呼び出し

        // レイアウト設定
        setContentView(R.layout.activity_airport_tranfer_select_airport)
        preferences = getSharedPreferences("MKtaxi", MODE_PRIVATE)

        // ヘッダー設定
        setTabHeader(getString(R.string.select_airport), Constans.HEADER_TYPE.AIRPORT_TRANSFER)
        // ドロワーメニュー
        drawerHelper.initializeMenuDrawer(false)

        // 画面設定
        getBackButton().setOnSingleClickListener { onBackPressed() }
        // Inflates the shared list-section layout into the placeholder container, then sets its
        // colours and title.
        val parentTable = findViewById<LinearLayout>(R.id.LinearLayoutSection)
        this.layoutInflater.inflate(R.layout.select_list_section, parentTable)
        findViewById<LinearLayout>(R.id.list_section).setBackgroundColor(getColor(R.color.color_E7E4F4))
        val sectionTitle = findViewById<TextView>(R.id.section_title)
        sectionTitle.setTextColor(getColor(R.color.color_8578C6))
        sectionTitle.setText(R.string.section_airport)
        // A null result leaves the banner and button without a URL, so their taps do nothing, and
        // displayImageBanners falls back to default text.
        val serviceBanners = findServiceBannersMaster(Constans.SERVICE_TYPE.ITEM_ID_AIRPORTTRANSFER.value)
        setBannerOnClickListener(findViewById(R.id.banner), serviceBanners?.linkUrl)
        setInstructionBtnOnClickListener(findViewById(R.id.instructionBtn), serviceBanners?.linkUrl)
        displayImageBanners(serviceBanners)

        // 引数取得
        restoreInstanceState(savedInstanceState)
        // Only a restored bundle can supply spots here. The fresh-Args branch of
        // restoreInstanceState leaves airportTransferSpots null, so a first launch always calls
        // the API.
        args?.airportTransferSpots?.run {
            // 空港一覧が存在するのでクリックリスナーを設定する
            showLandmarks()
        } ?: run {
            // 空港一覧が存在しないため空港APIを呼び出す
            getAirportTransferLandmarks()
        }
    }

    /**
     * Returns the first banner whose serviceType equals apiItemId. It returns null when the master
     * has no response, has no banner list, or has no match.
     */
    private fun findServiceBannersMaster(apiItemId: Int): ServiceBanners? {
        LogUtils().d()
        val master = ActivityList.getMaster(this)
        val serviceBannersList = master.response?.serviceBanners
        serviceBannersList?.run {
            for (i in 0 until size) {
                if (get(i).serviceType == apiItemId) {
                    return get(i)
                }
            }
        }
        return null
    }

    /**
     * Banner taps and instruction-button taps both end in showUrl with the same link.
     */
    private fun setBannerOnClickListener(bannerView: ImageView, linkUrl: String?) {
        LogUtils().d()
        bannerView.setOnSingleClickListener {
            startBannerActivity(linkUrl)
        }
    }

    private fun startBannerActivity(linkUrl: String?) {
        LogUtils().d()
        showUrl(linkUrl)
    }

    private fun setInstructionBtnOnClickListener(instructionBtn: TextView, linkUrl: String?) {
        LogUtils().d()
        instructionBtn.setOnSingleClickListener {
            startInstructionBtnActivity(linkUrl)
        }
    }

    private fun startInstructionBtnActivity(linkUrl: String?) {
        LogUtils().d()
        showUrl(linkUrl)
    }

    /**
     * A null or blank link is ignored. Otherwise the link opens in WebViewActivity with the
     * airport-transfer header.
     */
    private fun showUrl(linkUrl: String?) {
        LogUtils().d()
        linkUrl?.run {
            if (linkUrl.isNotBlank()) {
                val intent = Intent(this@SelectAirportActivity, WebViewActivity::class.java)
                val args = WebViewActivity.Args()
                args.url = linkUrl
                args.headerType = Constans.HEADER_TYPE.AIRPORT_TRANSFER
                args.headerTitle = getString(R.string.at_dialog_show_btn)
                intent.putExtra("WebViewActivity.SendData", args)
                startActivity(intent)
            }
        }
    }

    /**
     * Sets the banner image, the title and the instruction-button visibility from the banner
     * master. Each part has its own fallback when the banner or one of its fields is null.
     */
    private fun displayImageBanners(serviceBanners: ServiceBanners?) {
        LogUtils().d()
        serviceBanners?.imageUrl?.run {
            if (!isNullOrBlank()) {
                // Only the last path segment of the image URL is used as the local file name.
                val urlFields = split("/")

                // 端末保存場所取得＋リソースディレクトリ指定
                val cw = ContextWrapper(this@SelectAirportActivity)
                var absolutePath = cw.filesDir.toString()
                // For example, an image URL ending in a/b/c.png and a banner ID of 7 give
                // filesDir/Resources/ServiceBanners/7/c.png.
                absolutePath += "/Resources/ServiceBanners/${serviceBanners.serviceBannerId.toString()}/${urlFields[urlFields.size - 1]}"
                val imageFile = File(absolutePath)
                // If no cached file exists, the layout's own banner image stays in place; nothing
                // is downloaded here.
                if (imageFile.exists()) {
                    val bitmap = BitmapFactory.decodeFile(absolutePath)
                    val banner = findViewById<ImageView>(R.id.banner)
                    banner.setImageBitmap(bitmap)
                }
            }
        }

        // With no banner master, the title falls back to the fixed airport image title.
        serviceBanners?.run {
            findViewById<TextView>(R.id.image_title).text = serviceBanners.title
        } ?: run {
            findViewById<TextView>(R.id.image_title).text = getString(R.string.image_title_airport)
        }

        // The copy text is always cleared, whatever the banner holds.
        findViewById<TextView>(R.id.image_copy).text = ""

        // A blank link and a missing link are handled the same way. The instruction button is
        // hidden, and the scroll view's margins are zeroed so the list takes the freed space.
        serviceBanners?.linkUrl?.run {
            if (isNullOrBlank()) {
                findViewById<LinearLayout>(R.id.instructionBtnLayout).visibility = View.GONE
                val newParams = findViewById<NestedScrollView>(R.id.airportListView).layoutParams as ViewGroup.MarginLayoutParams
                newParams.setMargins(0, 0, 0, 0)
                findViewById<NestedScrollView>(R.id.airportListView).layoutParams = newParams
            } else {
                findViewById<LinearLayout>(R.id.instructionBtnLayout).visibility = View.VISIBLE
            }
        } ?: run {
            findViewById<LinearLayout>(R.id.instructionBtnLayout).visibility = View.GONE
            val newParams = findViewById<NestedScrollView>(R.id.airportListView).layoutParams as ViewGroup.MarginLayoutParams
            newParams.setMargins(0, 0, 0, 0)
            findViewById<NestedScrollView>(R.id.airportListView).layoutParams = newParams
        }
    }

    /**
     * 空港乗降場ポイント一覧を取得する.
     */
    private fun getAirportTransferLandmarks() {

        // アニメーション表示開始
        Utils.showProgress(this, this.layoutInflater)

        // 空港ポイント取得
        // パラメータクラスにAPIに渡す入力項目の値を設定する
        val request = GetAirportTransferSpotRequest()
        // The request carries the current language code and the stored app key.
        request.getAirportTransferSpot.languageCode = LangUtil().GetLanguageCode()
        request.getAirportTransferSpot.appKey = Utils.getAppKey(
            preferences
        )
        // サーバ側API 呼び出し用のマネージャークラスを生成
        getAirportTransferSpotManager = GetAirportTransferSpotManager(
            this,
            preferences,
            request
        ) {
            // The manager's callback may not run on the UI thread, so the result handler posts its
            // view work through runOnUiThread.
            getAirportTransferLandmarksCallback(it)
        }

        // サーバ側API を呼び出す
        getAirportTransferSpotManager!!.startProcess(Constans.PROCESS_NAME.GET_AIRPORT_TRANSFER_SPOT)
    }

    /**
     * Activity再生成時の復元処理.
     *
     *
     * onSaveInstanceState()で保存したデータからActivityを再生成する
     *
     * @param savedInstanceState 前回保存したデータ
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        // When the bundle holds BackUpData, the saved Args, including any fetched spots and flight
        // type, is reused as is. Otherwise new Args is built.
        LogUtils().d("restoreInstanceState: ")

        // 引数復元
        if (null != savedInstanceState
            && savedInstanceState.keySet().contains(BackUpData.KEY)
        ) {
            val backUpData = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            args = backUpData.args
        } else {

            // 空港一覧取得前(引数初期化)
            args = Args()
            // Fills the fresh request with fixed defaults and the stored user profile before any
            // values passed in the intent are copied over it.
            initOrderDispatchRequest(/* init target */ args!!.orderDispatchRequest)

            intent?.run {
                // 画面遷移時に引数が渡されている場合
                if (hasExtra(Args.KEY) && getSerializableExtra(Args.KEY) != null) {
                    // Of the incoming Args, only the order request's reserve date is used. Its
                    // spot list and other fields are ignored.
                    val changeScreenArgs = getSerializableExtra(Args.KEY) as Args
                    copyOrderingRequestValue(
                        coryTo = args!!.orderDispatchRequest,
                        copyFrom = changeScreenArgs.orderDispatchRequest
                    )
                }
            }
        }
    }

    /**
     * OrderDispatchRequest 初期化処理.
     *
     * @param initTarget 初期化対象
     */
    private fun initOrderDispatchRequest(initTarget: OrderDispatchRequest) {
        // Resets every order field this screen depends on. Fixed codes are set for order type,
        // fare type and payment method, along with one car and toll roads on. A new
        // AirpotTransferOrder is created so the flight type can be set later.
        LogUtils().d("initOrderDispatchRequest: ")

        // アプリキー
        initTarget.orderDispatch.appKey = Utils.getAppKey(preferences)
        // 予約区分
        initTarget.orderDispatch.orderType = 3
        // 予約時間
        initTarget.orderDispatch.reserveDate = null
        // 料金タイプ
        initTarget.orderDispatch.fareType = 1
        // ルートID
        initTarget.orderDispatch.routeId = null
        // 出発走行
        initTarget.orderDispatch.departure.displayAddress = null
        initTarget.orderDispatch.departure.address = null
        initTarget.orderDispatch.departure.locationPoint = Location()
        initTarget.orderDispatch.departure.memo = null
        initTarget.orderDispatch.departure.isLandmark = false
        initTarget.orderDispatch.departure.landmarkId = null
        // 乗客
        initTarget.orderDispatch.passenger.numberPassenger = null
        initTarget.orderDispatch.passenger.numberLaggage = null
        // 支払い方法
        initTarget.orderDispatch.paymentMethod = 0
        initTarget.orderDispatch.paymentFare = null
        initTarget.orderDispatch.authAccountId = null
        // 有料道
        initTarget.orderDispatch.useTollRoad = true
        // 乗務員
        initTarget.orderDispatch.radioNos = null
        initTarget.orderDispatch.carTypes = ArrayList()
        initTarget.orderDispatch.driverCode = null
        initTarget.orderDispatch.driverAbilities = null
        initTarget.orderDispatch.driverRating = null
        initTarget.orderDispatch.maxCars = null
        initTarget.orderDispatch.numberCars = 1
        // 言語コード
        initTarget.orderDispatch.languageCode = LangUtil().GetLanguageCode()
        // 割引フラグ
        initTarget.orderDispatch.useDiscount = Constans.USE_DISCOUNT.NOT_USE.value
        // 空港送迎情報
        initTarget.orderDispatch.airpotTransferOrders = OrderDispatchRequest.AirpotTransferOrder()
        // The stored user data must supply passengerName, phoneNumber and phoneCountryCode, since
        // the lines below assert each of them non-null.
        val userData = UserDataStore(this).userDataFromPreference
        // 乗車者名(申し込み者名)
        initTarget.orderDispatch.applierName = userData.passengerName
        // 乗客
        initTarget.orderDispatch.passenger.passengerName = userData.passengerName!!
        initTarget.orderDispatch.passenger.kanjiName = userData.kanjiName
        initTarget.orderDispatch.passenger.englishName = userData.englishName
        initTarget.orderDispatch.passenger.tel1 = userData.phoneNumber!!
        initTarget.orderDispatch.passenger.tel2 = null
        // 国コード
        initTarget.orderDispatch.passenger.phoneCountryCode = userData.phoneCountryCode!!
        // メールアドレス
        if (userData.emailStatus) {
            initTarget.orderDispatch.passenger.email = userData.email
        }
        // 性別
        initTarget.orderDispatch.passenger.gender = userData.gender
    }

    /**
     * OrderDispatchRequestへ情報をコピーします.
     *
     * @param coryTo コピー先
     * @param copyFrom コピー元
     */
    private fun copyOrderingRequestValue(coryTo: OrderDispatchRequest, copyFrom: OrderDispatchRequest) {
        // 予約時間
        coryTo.orderDispatch.reserveDate = copyFrom.orderDispatch.reserveDate
    }

    /**
     * 空港一覧取得後のコールバック
     *
     * @param result 空港一覧API結果
     */
    private fun getAirportTransferLandmarksCallback(result: ConnectionHelper.Companion.Result<GetAirportTransferSpotResult>) {
        // Stores the spots and draws the list only when both the transport status is SUCCESS and
        // the response's own success flag is true.
        LogUtils().d("getAirportTransferLandmarks: ")
        // On failure the progress is dismissed and a log line is written. No list is shown, and
        // args keeps a null spot list.
        if (result.status == ConnectionHelper.Companion.Result.Status.SUCCESS && result.data?.success == true) {
            LogUtils().d("API処理成功:")

            // 画面更新系の処理はUIスレッドで実行する
            runOnUiThread {

                // アニメーション表示終了
                Utils.dismissProgress()

                // 取得した空港乗降場を設定する
                args?.airportTransferSpots = result.data!!.response!!.airportTransferSpots

                // 空港乗降場リストを表示する
                showLandmarks()
            }
        } else {
            LogUtils().d("API処理失敗:")
            runOnUiThread {
                Utils.dismissProgress()
            }
        }
    }

    /**
     * 空港乗降場ポイント一覧を表示する.
     */
    private fun showLandmarks() {
        LogUtils().d("showLandmarks: ")
        val airportLandmarksList = ArrayList<String>()
        // Names are added in the same order as the spot list, so an adapter position indexes the
        // same spot in onItemClickListener.
        for (airport in args!!.airportTransferSpots!!) {
            airportLandmarksList.add(airport.landmark.displayName)
        }

        // Lay Outを生成
        val mLayoutManager = LinearLayoutManager(this)

        // RecyclerView
        val recyclerView = findViewById<RecyclerView>(R.id.listView_airport)
        recyclerView.layoutManager = mLayoutManager
        // Adapter 生成
        val mAdapter = AirportAdapter()
        mAdapter.setList(airportLandmarksList)
        // This activity receives the taps through onItemClickListener.
        mAdapter.setOnItemClickListener(this)
        // Set Adapter
        recyclerView.adapter = mAdapter
    }

    /**
     * リストがクリックされた時に呼ばれる
     *
     * @param v リストビュー
     * @param pos クリック位置
     */
    override fun onItemClickListener(v: View, pos: Int) {
        LogUtils().d(pos.toString())
        // The tapped spot is captured here so the dialog's item lambda can pass it on after the
        // dialog is shown.
        val landmarkList = args!!.airportTransferSpots!![pos]
        val pickUpFormat = getString(R.string.dialog_item_airport_transfer_pickup_pattern_to_airport)
        val departureFormat = getString(R.string.dialog_item_airport_transfer_pickup_pattern_from_airport)
        val airportTransferSpot = args!!.airportTransferSpots!![pos].landmark.displayName
        // Row 0 is the to-airport pickup text and row 1 is the from-airport text, both formatted
        // with the spot's display name.
        val items = arrayOf<String>(
            String.format(pickUpFormat, airportTransferSpot),
            String.format(departureFormat, airportTransferSpot)
        )
        // リスト部の設定
        val listAdapter = ArrayAdapter<String>(
            this, R.layout.airport_transfer_list_item, items
        )
        // ダイアログの生成
        val builder = AlertDialog.Builder(this)
        // Because the dialog is not cancelable, the only ways to close it are picking a row or
        // pressing the back button.
        builder.setCancelable(false)
        builder.setTitle(getString(R.string.title_show_to_select_dialog_airport))
            .setAdapter(listAdapter) { dialog, which ->
                // 選択処理
                val mode = AIRPORT_MODE.values()[which]
                startSelectAirportTransferLocationActivity(mode, landmarkList)
            }
            .setPositiveButton(
                R.string.btn_back
            ) { dialog, which ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * 出発・迎えリストで選択された場合に、場所選択画面へ遷移する
     *
     * @param mode 送迎パターン
     * @param landmarkList 選択された空港
     */
    private fun startSelectAirportTransferLocationActivity(
        mode: AIRPORT_MODE, landmarkList: AirportTransferSpot
    ) {
        // Writes the flight type into the shared order request before the request is handed to the
        // next screen.
        LogUtils().d("startSelectAirportTransferLocationActivity: ")
        when (mode) {
            AIRPORT_MODE.MODE_PICKUP -> {
                // MODE_PICKUP sets flightType 1, MODE_DEPARTURE sets flightType 2, and any other
                // mode leaves the current value unchanged.
                args!!.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType = 1
            }
            AIRPORT_MODE.MODE_DEPARTURE -> {
                args!!.orderDispatchRequest.orderDispatch.airpotTransferOrders!!.flightType = 2
            }
            else -> {
            }
        }
        val selectAirportTransferLocationArgs = SelectAirportTransferLocationActivity.Args()
        selectAirportTransferLocationArgs.airportTransferSpot = landmarkList
        // The next screen receives this activity's own order request, including the defaults, the
        // reserve date and the flight type set above.
        selectAirportTransferLocationArgs.orderDispatchRequest = args!!.orderDispatchRequest
        val intent = Intent(this@SelectAirportActivity, SelectAirportTransferLocationActivity::class.java)
        intent.putExtra("SelectAirportTransferLocationActivity.SendData", selectAirportTransferLocationArgs)
        selectAirportTransferLocationActivityLauncher.launch(intent)
    }

    /**
     * The launcher is registered as a field initializer, because registerForActivityResult must be
     * called before the activity reaches the STARTED state.
     */
    private val selectAirportTransferLocationActivityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {

            // Any result other than RESULT_OK leaves this screen open, so the user can pick
            // another airport.
            when (it.resultCode) {
                // 空港送迎位置選択で予約完了したときの処理
                RESULT_OK -> {
                    // On RESULT_OK, the order ID from the location screen is rewrapped in
                    // SelectAirportResult and returned to this screen's caller, and this screen
                    // then finishes.
                    val selectAirportTransferLocationResult: SelectAirportTransferLocationActivity.SelectAirportTransferLocationResult =
                        it.data!!.getSerializableExtra("SelectAirportTransferLocationResult") as SelectAirportTransferLocationActivity.SelectAirportTransferLocationResult
                    val selectAirportLocationResult = SelectAirportResult()
                    selectAirportLocationResult.orderId = selectAirportTransferLocationResult.orderId
                    val intent = Intent()
                    intent.putExtra(SelectAirportResult.KEY, selectAirportLocationResult)
                    setResult(RESULT_OK, intent)
                    finish()
                }
                else -> {
                }
            }
        }

    /**
     * Saves the whole Args, including any fetched spots, so restoreInstanceState can rebuild the
     * screen without re-initialising the request.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)

        // バックアップデータ作成
        val backUpData = BackUpData()
        backUpData.args = args

        // アウトバンドデータに保存する
        outState.putSerializable(BackUpData.KEY, backUpData)
    }

    /**
     * 戻るボタン押下時の処理.
     */
    override fun onBackPressed() {
        // Returns RESULT_CANCELED with an empty result whose orderId is null.
        LogUtils().d()
        val result = SelectAirportResult()
        val intent = Intent()
        intent.putExtra(SelectAirportResult.KEY, result)
        setResult(RESULT_CANCELED, intent)
        finish()
    }

    /** 引数クラス  */
    class Args : Serializable {
        /** 空港乗降場ポイント一覧  */
        var airportTransferSpots: List<AirportTransferSpot>? = null
        /**
         * Starts as an empty request. restoreInstanceState then fills it, either through
         * initOrderDispatchRequest or from the saved BackUpData.
         */
        var orderDispatchRequest: OrderDispatchRequest = OrderDispatchRequest()

        /**
         * The KEY constant is the intent extra key that restoreInstanceState reads the caller's
         * Args from.
         */
        companion object {
            /** 引数Key  */
            const val KEY = "SelectAirportActivity.SendData"
        }
    }

    /** BackUpクラス  */
    class BackUpData : Serializable {
        /**
         * Null means nothing was saved. When set, it holds the Args restored by
         * restoreInstanceState.
         */
        var args: Args? = null

        /**
         * The KEY constant is the bundle key that restoreInstanceState looks for before it reads
         * BackUpData.
         */
        companion object {
            /** BackUpKey  */
            const val KEY = "SelectAirportActivity.BackUp"
        }
    }

    /** 空港選択結果  */
    class SelectAirportResult : Serializable {
        /** 予約ID  */
        var orderId: String? = null

        /**
         * The KEY constant is the extra key used for this result on both the OK path and the back
         * path.
         */
        companion object {
            /** 結果Key  */
            const val KEY = "SelectAirportActivity.SelectAirportResult"
        }
    }
}
