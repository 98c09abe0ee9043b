/*
 * Serves as the app's top menu screen. It wires the service buttons and link rows, then runs a
 * chain of background requests. The chain takes one location fix, asks which taxi companies serve
 * that spot, and uses the first company code to fetch and show an opening notice and then a
 * banner. Each manager reports through a callback that starts the next step, so a failure or empty
 * answer ends the chain quietly. Launched screens return through result launchers: a cancelled
 * result with drawer arguments becomes a new navigation, and a finished order opens history.
 */
package jp.co.zalvetia.smart.Main.view.activity.menu

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

import java.io.Serializable

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.CheckUnreadNotificationManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetBannerImageManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetBannerManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetOpeningNotificationManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.IsInBusinessAreaManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.CheckUnreadNotificationRequest
import jp.co.zalvetia.smart.Main.model.api.CheckUnreadNotificationResult
import jp.co.zalvetia.smart.Main.model.api.GetBannerImageRequest
import jp.co.zalvetia.smart.Main.model.api.GetBannerImageResult
import jp.co.zalvetia.smart.Main.model.api.GetBannerRequest
import jp.co.zalvetia.smart.Main.model.api.GetBannerResult
import jp.co.zalvetia.smart.Main.model.api.GetNotificationListResult
import jp.co.zalvetia.smart.Main.model.api.GetOpeningNotificationRequest
import jp.co.zalvetia.smart.Main.model.api.GetOpeningNotificationResult
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaRequest
import jp.co.zalvetia.smart.Main.model.api.IsInBusinessAreaResult
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchRequest
import jp.co.zalvetia.smart.Main.view.activity.airporttransfer.SelectAirportActivity
import jp.co.zalvetia.smart.Main.view.activity.common.LocationManager
import jp.co.zalvetia.smart.Main.view.activity.faresearch.FarePickupLocationActivity
import jp.co.zalvetia.smart.Main.view.activity.favorites.FavoritesTopActivity
import jp.co.zalvetia.smart.Main.view.activity.golfpack.SelectGolfPackActivity
import jp.co.zalvetia.smart.Main.view.activity.history.HistoryTopActivity
import jp.co.zalvetia.smart.Main.view.activity.misc.WebView
import jp.co.zalvetia.smart.Main.view.activity.misc.aboutCompany.AboutCompanyActivity
import jp.co.zalvetia.smart.Main.view.activity.misc.aboutThisApplication.AboutThisApplicationActivity
import jp.co.zalvetia.smart.Main.view.activity.misc.callServiceCenter.CallServiceCenterActivity
import jp.co.zalvetia.smart.Main.view.activity.notifications.NotificationDetailActivity
import jp.co.zalvetia.smart.Main.view.activity.notifications.NotificationTopActivity
import jp.co.zalvetia.smart.Main.view.activity.otherhire.SelectOtherHireActivity
import jp.co.zalvetia.smart.Main.view.activity.settlementMethodSeeing.SettlementMethodTopActivity
import jp.co.zalvetia.smart.Main.view.activity.sightseeing.SelectSightseeingActivity
import jp.co.zalvetia.smart.Main.view.activity.taxi.SelectPickupLocationActivity
import jp.co.zalvetia.smart.Main.view.dialog.InstructionDialog
import jp.co.zalvetia.smart.Main.view.drawer.ActivityWithDrawerCancelArgs
import jp.co.zalvetia.smart.Main.view.drawer.MenuDrawerHelper

class ApTopPageActivity : BaseActivity() {

    //-----------------------------------------------
    //
    //	Args
    //
    //-----------------------------------------------
    class ApTopPageArgs : Serializable {

        /**
         * Serializable state held in args and also read by onNewIntent from the extra under KEY.
         * currentLocation and currentCompanyCode are filled in by the startup chain.
         * notificationItem and isLastUnread are read only from an incoming intent's copy, never
         * from args.
         */
        companion object {
            const val KEY = "ApTopPageActivity.SendData"
        }

        /**
         * Set once by the location callback. While it is non-null, each later location result only
         * stops updates and never starts a second business area check.
         */
        var currentLocation: CommonArgs.LatLngData? = null
        /**
         * Holds the code of the first taxi company from the business area answer.
         * startOpeningNotification and startOpeningBanner both return at once while it is null, so
         * no notice or banner is requested outside that check.
         */
        var currentCompanyCode: String? = null
        var notificationItem: GetNotificationListResult.NotificationItem? = null
        var isLastUnread: Boolean? = null
    }

    //-----------------------------------------------
    //
    //	Variables
    //
    //-----------------------------------------------
    var args = ApTopPageArgs()
    /**
     * Assigned in onCreate before any request is built, because every request in this class reads
     * the app key from it through Utils.getAppKey.
     */
    private lateinit var preferences: SharedPreferences
    /**
     * Created during construction with this activity as its owner. onCreate asks it for the last
     * location, and the callback below stops it after the first usable fix.
     */
    private var locationManager = LocationManager(this )
    private val drawerHelper = MenuDrawerHelper(this)

    //-----------------------------------------------
    //
    //	Override
    //
    //-----------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        // The order matters here. Views are looked up before the listener setters, which read the
        // lateinit fields. Preferences are opened before the location request, whose callback
        // chain needs the app key. Saved state is restored before getLastLocation, so a restored
        // currentLocation makes the callback stop without repeating the chain.
        LogUtils().d()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.ap_top_page_layout)

        setTabHeader(null, Constans.HEADER_TYPE.MK_TAXI_LOGO)
        backButton.visibility = View.GONE
        btnCallTaxi = findViewById(R.id.top_button_taxi)
        btnCallAirport = findViewById(R.id.top_button_airport_transfer)
        btnCallOther = findViewById(R.id.top_button_hire_other)
        btnCallGolf = findViewById(R.id.top_button_hire_golf)
        btnCallSightseeing = findViewById(R.id.top_button_hire_sight_seeing)
        btnCallRentacar = findViewById(R.id.top_button_rentacar)
        btnNotifications = findViewById(R.id.top_button_notifications)
        btnHistory = findViewById(R.id.top_button_history)
        twitterRow = findViewById(R.id.top_row_twitter)
        instagramRow = findViewById(R.id.instagramRow)
        facebookRow = findViewById(R.id.facebookRow)
        youtubeRow = findViewById(R.id.youtubeRow)
        mediaRow = findViewById(R.id.mediaRow)
        topIconNewNotificationExists = findViewById(R.id.top_icon_new_notification_exists)

        // Opens the private preference file that supplies the app key and that the notice and
        // banner managers read and write when deciding what to show.
        val preferenceName = "MKtaxi"
        val mode = MODE_PRIVATE
        preferences = getSharedPreferences(preferenceName, mode)

        setBtnCallTaxiOnClickListener()
        setBtnCallAirportOnClickListener()
        setBtnCallOtherOnClickListener()
        setBtnCallGolfOnClickListener()
        setBtnCallSightseeingOnClickListener()
        setBtnCallRentacarOnClickListener()
        setBtnNotificationsOnClickListener()
        setBtnHistoryOnClickListener()
        setTwitterRowOnClickListener()
        setInstagramRowOnClickListener()
        setFacebookRowOnClickListener()
        setYoutubeRowOnClickListener()
        setMediaRowOnClickListener()

        drawerHelper.initializeMenuDrawer(true)

        restoreInstanceState(savedInstanceState)

        locationManager.getLastLocation(locationCallback)
    }

    /**
     * Handles an intent delivered to the already running instance. Only when the extra under
     * ApTopPageArgs.KEY holds a notificationItem is NotificationDetailActivity opened, receiving
     * that item and isLastUnread; this.args itself is not replaced. The cast requires the extra to
     * be an ApTopPageArgs. The unread icon is rechecked in every case.
     */
    override fun onNewIntent(intent: Intent?) {

        LogUtils().d()

        super.onNewIntent(intent)

        if (intent?.getSerializableExtra(ApTopPageArgs.KEY) != null) {
            val newArgs = intent.getSerializableExtra(ApTopPageArgs.KEY) as ApTopPageArgs
            newArgs.notificationItem?.also {

                val i2 = Intent(this, NotificationDetailActivity::class.java)
                val args2 = NotificationDetailActivity.Args()
                args2.notificationItem = newArgs.notificationItem
                args2.isLastUnread = newArgs.isLastUnread
                i2.putExtra("NotificationDetailActivity.SendData", args2)
                startActivity(i2)
            }
        }

        changeVisibilityOfNotificationIcon()
    }

    override fun onStart() {

        LogUtils().d()

        super.onStart()
    }

    /**
     * Rechecks unread notifications every time the screen comes back to the front, including after
     * returning from any screen launched below.
     */
    override fun onResume() {

        super.onResume()
        changeVisibilityOfNotificationIcon()
    }

    //-----------------------------------------------
    //
    //	UI 利用者による呼出し
    //
    //-----------------------------------------------
    private lateinit var btnCallTaxi: AppCompatImageView	// タクシーを呼ぶ
    private lateinit var btnCallAirport: AppCompatImageView	// 空港送迎
    private lateinit var btnCallOther: AppCompatImageView	// その他の貸切
    private lateinit var btnCallGolf: AppCompatImageView	// ゴルフ
    private lateinit var btnCallSightseeing: AppCompatImageView	// 観光
    private lateinit var btnCallRentacar: AppCompatImageView	// レンタカー
    /**
     * All of these view fields are lateinit and bound in onCreate. Reading one before that
     * findViewById call throws UninitializedPropertyAccessException, so listener setup must stay
     * after the lookups.
     */
    private lateinit var btnNotifications: RelativeLayout
    private lateinit var btnHistory: TextView
    private lateinit var twitterRow: LinearLayout
    private lateinit var instagramRow: LinearLayout
    private lateinit var facebookRow: LinearLayout
    private lateinit var youtubeRow: LinearLayout
    private lateinit var mediaRow: LinearLayout
    private lateinit var topIconNewNotificationExists: ImageView

    /**
     * Each setter attaches a single-click handler that only calls the matching start method. The
     * same start methods are reused by handleDrawerResultIntentWhenCancel, so buttons and drawer
     * choices lead to identical navigation.
     */
    private fun setBtnCallTaxiOnClickListener() {

        btnCallTaxi.setOnSingleClickListener {
            startTaxiSelectDestinationActivity()
        }
    }

    private fun setBtnCallAirportOnClickListener() {

        btnCallAirport.setOnSingleClickListener {
            startSelectAirportActivity()
        }
    }

    private fun setBtnCallOtherOnClickListener() {

        btnCallOther.setOnSingleClickListener {
            startHireOtherActivity()
        }
    }

    private fun setBtnCallGolfOnClickListener() {

        btnCallGolf.setOnSingleClickListener {
            startHireGolfPackActivity()
        }
    }

    private fun setBtnCallSightseeingOnClickListener() {

        btnCallSightseeing.setOnSingleClickListener {
            startHireSightSeeingActivity()
        }
    }

    private fun setBtnCallRentacarOnClickListener() {

        btnCallRentacar.setOnSingleClickListener {
            startRentacarActivity()
        }
    }

    private fun setBtnNotificationsOnClickListener() {

        btnNotifications.setOnSingleClickListener {
            startNotificationTopActivity()
        }
    }

    private fun setBtnHistoryOnClickListener() {

        btnHistory.setOnSingleClickListener {
            startHistoryTopActivity()
        }
    }

    /**
     * Each link row opens a fixed address with ACTION_VIEW. The ActivityNotFoundException thrown
     * when no installed app can handle the link is caught and ignored, so the tap does nothing
     * instead of crashing. The next four rows follow the same pattern.
     */
    private fun setTwitterRowOnClickListener() {

        twitterRow.setOnSingleClickListener {
            val url = "https://twitter.com/example_corp"
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                startActivity(i)
            } catch (e: ActivityNotFoundException) {
            }
        }
    }

    private fun setInstagramRowOnClickListener() {

        instagramRow.setOnSingleClickListener {
            val url = "https://www.instagram.com/example_corp/"
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                startActivity(i)
            } catch (e: ActivityNotFoundException) {
            }
        }
    }

    private fun setFacebookRowOnClickListener() {

        facebookRow.setOnSingleClickListener {
            val url = "https://www.facebook.com/example_corp/"
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                startActivity(i)
            } catch (e: ActivityNotFoundException) {
            }
        }
    }

    private fun setYoutubeRowOnClickListener() {

        youtubeRow.setOnSingleClickListener {
            val url = "https://www.youtube.com/c/example_corp"
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                startActivity(i)
            } catch (e: ActivityNotFoundException) {
            }
        }
    }

    private fun setMediaRowOnClickListener() {

        mediaRow.setOnSingleClickListener {
            val url = "https://media.company.example/"
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                startActivity(i)
            } catch (e: ActivityNotFoundException) {
            }
        }
    }

    //-----------------------------------------------
    //
    //	地域判定
    //
    //-----------------------------------------------
    //  現在地を一度だけ取得し、営業地域判定を開始する
    private val locationCallback: LocationCallback = object : LocationCallback() {

        // Runs for each delivered location update until it is stopped. Example: the first result
        // at lat 35.0, lon 139.0 is stored, updates are stopped and the business area check
        // starts. Any result still delivered afterwards sees currentLocation set and only calls
        // stopCurrentLocation again.
        override fun onLocationResult(locationResult: LocationResult) {

            super.onLocationResult(locationResult)

            LogUtils().d()

            if (args.currentLocation != null) {
                locationManager.stopCurrentLocation(this)
                return
            }

            val currentLocation = CommonArgs.LatLngData().also {
                it.lat = locationResult.lastLocation.latitude
                it.lon = locationResult.lastLocation.longitude
            }
            args.currentLocation = currentLocation

            LogUtils().d("onLocationResult: " + currentLocation.lat + " : " + currentLocation.lon)

            locationManager.stopCurrentLocation(this)
            startBusinessAreaCheck(currentLocation)
        }
    }

    /**
     * Asks whether the fix lies inside a business area, using the taxi-now order type and the
     * OTHER location type. It sends the same fixed app company code literal as every other request
     * here. This manager reports through the older ConnectionHelper result type and is run with
     * start() rather than startProcess().
     */
    private fun startBusinessAreaCheck(currentLocation: CommonArgs.LatLngData) {

        val request = IsInBusinessAreaRequest().also {
            it.isInBusinessArea.appCompanyCode = "000001"
            it.isInBusinessArea.location = currentLocation
            it.isInBusinessArea.orderType = Constans.API_ITEM_ID.ITEM_ID_TAXI_NOW.value
            it.isInBusinessArea.locationType = Constans.LOCATION_TYPE.OTHER.value
            it.isInBusinessArea.appKey = Utils.getAppKey(preferences)
        }

        IsInBusinessAreaManager(this, this.preferences, request) {
            this.isInBusinessAreaCallback(it)
        }
            .start()
    }

    //  地域判定コールバック
    //    空リスト	： 地域外と判断した
    //    リスト要素数あり	： 1つ以上の地域内と判断した → 先頭の会社コードを使用
    private fun isInBusinessAreaCallback(result: ConnectionHelper.Companion.Result<IsInBusinessAreaResult>) {

        // A non-SUCCESS status, null data or success false ends the chain silently, so neither
        // notice nor banner appears. A successful answer must carry response and taxiCompanies,
        // which the !! operators demand. Example: companies [X, Y] make X's code the current one;
        // an empty list leaves the code null.
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {}
            else -> return
        }

        result.data ?: return

        if (!result.data!!.success) { return
        }

        val taxiCompnaies = result.data!!.response!!.taxiCompanies!!
        if (taxiCompnaies.isEmpty()) { return
        }

        args.currentCompanyCode = taxiCompnaies[0].taxiCompanyCode!!
        startOpeningNotification()
    }

    //-----------------------------------------------
    //
    //	お知らせ通知
    //
    //-----------------------------------------------
    private fun startOpeningNotification() {

        // From here the chain always continues. Whatever the notice request returns, its callback
        // either shows the notice or calls startOpeningBanner, so the banner step always comes
        // after the notice step.
        args.currentCompanyCode ?: return

        val request = GetOpeningNotificationRequest().also {
            it.getOpeningNotification.appCompanyCode = "000001"
            it.getOpeningNotification.appKey = Utils.getAppKey(preferences)
            it.getOpeningNotification.taxiCompanyCode = args.currentCompanyCode!!
        }

        GetOpeningNotificationManager(this, this.preferences, request) {
            this.getOpeningNotificationManagerCallback(it)
        }
            .startProcess()
    }

    /**
     * Every failure branch calls startOpeningBanner instead of stopping, so a missing or failed
     * notice never blocks the banner. GetOpeningNotificationManager.needsToShowMessage decides,
     * using the response and the stored preferences, whether this notice appears; when it returns
     * false the banner step starts at once.
     */
    private fun getOpeningNotificationManagerCallback(result: ConnectionHelper2.Companion.Result<GetOpeningNotificationResult>) {

        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {}
            else -> {
                startOpeningBanner()
                return
            }
        }

        if (result.data == null) {
            startOpeningBanner()
            return
        }

        if ((!result.data!!.success) || (result.data!!.response == null)) {
            startOpeningBanner()
            return
        }

        if (!GetOpeningNotificationManager.needsToShowMessage(result.data!!.response!!, this.preferences)) {
            startOpeningBanner()
            return
        }

        showMessage(result.data!!.response!!)
    }

    // アラート表示
    private fun showMessage(result: GetOpeningNotificationResult.ResponseOpeningNotification) {

        // 通知情報をプレファレンスに書き込む
        GetOpeningNotificationManager.editPreferencesData(result, this.preferences)

        // タイトル、メッセージ
        val title = result.title!!
        // The preferences are updated before the dialog is built, so the record is written whether
        // or not the user later taps a button. title and message must both be non-null here.
        val message = result.message!!

        // 第三釦
        val middleButtonCaption = if (result.optionalButtonVisible) result.optionalButtonTitle else null
        // The third button exists only when optionalButtonVisible is true. It opens
        // optionalButtonURL through viewActivityLauncher rather than startActivity. That launcher
        // ignores the result but calls startOpeningBanner on any return, the same next step the OK
        // button takes, so the banner still follows.
        val middleButtonListener =
                if (result.optionalButtonVisible)
                    DialogInterface.OnClickListener { _, _ ->
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(result.optionalButtonURL))
                        viewActivityLauncher.launch(i)
                    }
                else null

        // 決定釦のテキスト
        val okCaption = getString(R.string.OK)

        // 決定釦処理(すべて共通)
        val okButtonListener = DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
            startOpeningBanner()
        }

        // The dialog is posted with runOnUiThread because this method is reached from a manager
        // callback, which may not be on the main thread.
        runOnUiThread {
            Utils.showDialog(this, title, message, middleButtonCaption, middleButtonListener, okCaption, okButtonListener)
        }
    }

    // WEBアプリブラウザ起動
    private val viewActivityLauncher : ActivityResultLauncher<Intent> =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                startOpeningBanner()
            }

    //-----------------------------------------------
    //
    //	バナー表示
    //
    //-----------------------------------------------
    private fun startOpeningBanner() {

        // Requires currentCompanyCode. This step is reached only from the notice step: its failure
        // branches, the dialog's OK button, or the return from the browser opened by the third
        // button.
        args.currentCompanyCode ?: return

        val request = GetBannerRequest().also {
            it.getBanner.appKey = Utils.getAppKey(preferences)
            it.getBanner.appCompanyCode = "000001"
            it.getBanner.taxiCompanyCode = args.currentCompanyCode!!
        }

        GetBannerManager(this, this.preferences, request) {
            this.getBannerCallback(it)
        }
            .startProcess()
    }

    /**
     * Unlike the notice step, every failure here simply ends the chain. When
     * GetBannerManager.needsToShowBanner agrees, a second request fetches the image by
     * bannerSettingId. The banner response is captured in that request's callback, so showBanner
     * receives the title and button settings alongside the image.
     */
    private fun getBannerCallback(result: ConnectionHelper2.Companion.Result<GetBannerResult>) {

        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {}
            else -> {
                return
            }
        }

        if (result.data == null) {
            return
        }

        if ((!result.data!!.success) || (result.data!!.response == null)) {
            return
        }

        if (!GetBannerManager.needsToShowBanner(result.data!!.response!!, preferences)) {
            return
        }

        val request = GetBannerImageRequest().also {
            it.getBannerImage.appCompanyCode = "000001"
            it.getBannerImage.appKey = Utils.getAppKey(preferences)
            it.getBannerImage.bannerSettingId = result.data!!.response!!.bannerSettingId
        }

        GetBannerImageManager(this, this.preferences, request) {
            this.getBannerImageCallback(it, result.data!!.response!!)
        }
            .startProcess()
    }

    /**
     * Only a SUCCESS status with success true reaches showBanner, and response must then be
     * non-null. Other outcomes leave the screen without a banner.
     */
    private fun getBannerImageCallback(result: ConnectionHelper2.Companion.Result<GetBannerImageResult>, responseBanner: GetBannerResult.ResponseBanner) {

        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {}
            else -> {
                return
            }
        }

        if (result.data == null) {
            return
        }

        if (!result.data!!.success) {
            return
        }

        showBanner(result.data!!.response!!, responseBanner)
    }

    // バナー表示
    private fun showBanner(response: GetBannerImageResult.ResponseBannerImage, bannerResponse: GetBannerResult.ResponseBanner) {

        // サーバーから返ってきた情報を記憶
        GetBannerManager.editPreferencesData(bannerResponse, this.preferences)

        // The button action and caption exist only when optionalButtonVisible is true, and the
        // dialog receives them only then; otherwise neither buttonText nor buttonListener is set.
        // A failed browser launch is ignored, like the link rows.
        val okLisener: ((View) -> Unit)? = if (bannerResponse.optionalButtonVisible) {
            { _: View ->
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(bannerResponse.optionalButtonURL))
                try {
                    startActivity(i)
                } catch (e: ActivityNotFoundException) {
                }
            }
        } else null
        val okText = if (bannerResponse.optionalButtonVisible) bannerResponse.optionalButtonTitle else null

        // bannerImage holds Base64 image bytes decoded with DEFAULT flags. An empty string falls
        // back to the bundled no_image drawable. BitmapFactory.decodeByteArray returns null for
        // bytes it cannot decode, and that null is then passed on as the dialog image.
        val bitmap = if (response.bannerImage != "") {
            val byteArray = Base64.decode(response.bannerImage, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
        } else { BitmapFactory.decodeResource(resources, R.drawable.no_image)
        }

        LogUtils().d("バナー表示")

        // With isCancelable false, a back press or a tap outside does not close the banner dialog.
        // It is shown with the class's simple name as the fragment tag.
        InstructionDialog().let {
            it.isCancelable = false
            it.titleText = bannerResponse.title
            if (bannerResponse.optionalButtonVisible) {
                it.buttonText = okText
                it.buttonListener = okLisener
            }
            it.image = bitmap
            it.show(supportFragmentManager, InstructionDialog::class.simpleName)
        }
    }

    //-----------------------------------------------
    //
    //	InstanceState
    //
    //-----------------------------------------------
    class BackUpData : Serializable {

        /**
         * Wraps args under its own key in the saved-state bundle, so currentLocation and
         * currentCompanyCode survive recreation of the activity.
         */
        companion object {
            const val KEY = "ApTopPageActivity.BackUp"
        }

        var args: ApTopPageArgs? = null
    }

    private fun restoreInstanceState(savedInstanceState: Bundle?) {

        // A null bundle or a missing key leaves args at its fresh default. The stored args is
        // never null because onSaveInstanceState always copies the non-null args field, and the !!
        // relies on that.
        if (savedInstanceState?.keySet()?.contains(BackUpData.KEY) != true) {
            return
        }

        val backupData = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
        this.args = backupData.args!!
    }

    override fun onSaveInstanceState(outState: Bundle) {

        super.onSaveInstanceState(outState)

        // A restored currentLocation makes the location callback stop at once. A recreated screen
        // therefore skips the whole chain, and the notice and banner are not requested again.
        val saveInstanceData = BackUpData()
        saveInstanceData.args = this.args

        outState.putSerializable(BackUpData.KEY, saveInstanceData)
    }

    //---------------------------------------------------------------------------------------------
    //
    //	画面遷移
    //
    //---------------------------------------------------------------------------------------------

    // 配車要求画面へ遷移
    fun startTaxiSelectDestinationActivity() {
        // Entry point for the taxi button and the drawer. It starts from a fresh request with
        // orderType 1 and no preset departure or destination.
        LogUtils().d()

        // APIリクエストのデフォルト情報を設定
        val request = OrderDispatchRequest().also {
            it.orderDispatch.orderType = 1
        }

        startTaxiSelectDestinationActivity(request)
    }

    /**
     * Private overload shared by the fresh order, reorder and fare-search paths. The request
     * travels inside SelectPickupLocationArgs under the "SelectPickupLocationActivity.SendData"
     * extra key.
     */
    private fun startTaxiSelectDestinationActivity(defaultRequest: OrderDispatchRequest) {

        // 乗車地選択への遷移準備
        val startArgs = SelectPickupLocationActivity.SelectPickupLocationArgs(0).apply {
            orderDispatchRequest = defaultRequest
        }

        // 乗車地選択へ遷移
        val i = Intent(this, SelectPickupLocationActivity::class.java)
        i.putExtra("SelectPickupLocationActivity.SendData", startArgs)
        taxiSelectDestinationActivityLauncher.launch(i)
    }

    /**
     * Like every launcher here, this one is registered in a property initializer, which runs
     * during construction. registerForActivityResult must be called before the activity reaches
     * STARTED, so registering inside a click handler would throw. A drawer cancel returns early.
     * RESULT_OK with SelectPickupLocationResult opens history straight to that order's detail, and
     * an OK result must carry an intent.
     */
    private val taxiSelectDestinationActivityLauncher : ActivityResultLauncher<Intent> =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_CANCELED && this.handleDrawerResultIntentWhenCancel(result.data)) {
                    return@registerForActivityResult
                }

                // 注文完了時
                if (result.resultCode == Activity.RESULT_OK) {

                    // 履歴詳細画面へ遷移するパターン
                    if (result.data!!.hasExtra("SelectPickupLocationResult")) {

                        // IntentからResultを取り出す
                        val selectPickupLocationResult = result.data!!.getSerializableExtra("SelectPickupLocationResult") as SelectPickupLocationActivity.SelectPickupLocationResult

                        // 履歴画面への引数を作成
                        val historyTopActivityArgs = HistoryTopActivity.StartArgs().apply {
                            orderTypeWhenMoveToDetail = HistoryTopActivity.StartArgs.OrderTypes.Taxi
                            orderIdWhenMoveToDetail = selectPickupLocationResult.orderId
                            needsMoveToHistoryDetail = true
                        }

                        // 履歴トップ画面へ遷移
                        this.startHistoryTopActivity(historyTopActivityArgs)
                    }
                }
            }

    // 空港タクシー画面へ遷移
    fun startSelectAirportActivity() {

        val i = Intent(this, SelectAirportActivity::class.java)
        selectAirportActivityLauncher.launch(i)
    }

    /**
     * Same flow as the taxi launcher, keyed on "SelectAirportActivity.SelectAirportResult". The
     * order opens in history with the AirportTransfer type.
     */
    private val selectAirportActivityLauncher : ActivityResultLauncher<Intent> =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

                if (result.resultCode == Activity.RESULT_CANCELED && this.handleDrawerResultIntentWhenCancel(result.data)) {
                    return@registerForActivityResult
                }

                // 注文完了時
                if (result.resultCode == Activity.RESULT_OK) {

                    // 履歴詳細画面へ遷移するパターン
                    if (result.data!!.hasExtra("SelectAirportActivity.SelectAirportResult")) {

                        // IntentからResultを取り出す
                        val selectAirportResult = result.data!!.getSerializableExtra("SelectAirportActivity.SelectAirportResult") as SelectAirportActivity.SelectAirportResult

                        // 履歴画面への引数を作成
                        val historyTopActivityArgs = HistoryTopActivity.StartArgs().apply {
                            orderTypeWhenMoveToDetail = HistoryTopActivity.StartArgs.OrderTypes.AirportTransfer
                            orderIdWhenMoveToDetail = selectAirportResult.orderId
                            needsMoveToHistoryDetail = true
                        }

                        // 履歴トップ画面へ遷移
                        this.startHistoryTopActivity(historyTopActivityArgs)
                    }
                }
            }

    // 他社配車 画面へ遷移
    fun startHireOtherActivity() {
        val i = Intent(this, SelectOtherHireActivity::class.java)
        selectOtherHireActivityLauncher.launch(i)
    }

    /**
     * An OK result with "SelectOtherHireActivity.Result" opens history at that order with
     * OrderTypes.Hire. The golf and sightseeing launchers below also use Hire, each with its own
     * result key.
     */
    private val selectOtherHireActivityLauncher : ActivityResultLauncher<Intent> =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

                if (result.resultCode == Activity.RESULT_CANCELED && this.handleDrawerResultIntentWhenCancel(result.data)) {
                    return@registerForActivityResult
                }

                if (result.resultCode == Activity.RESULT_OK) {

                    if (result.data!!.hasExtra("SelectOtherHireActivity.Result")) {

                        val otherHireResult = result.data!!.getSerializableExtra("SelectOtherHireActivity.Result") as SelectOtherHireActivity.Result

                        // 履歴画面への引数を作成
                        val historyTopActivityArgs = HistoryTopActivity.StartArgs().apply {
                            orderTypeWhenMoveToDetail = HistoryTopActivity.StartArgs.OrderTypes.Hire
                            orderIdWhenMoveToDetail = otherHireResult.orderId
                            needsMoveToHistoryDetail = true
                        }

                        // 履歴トップ画面へ遷移
                        this.startHistoryTopActivity(historyTopActivityArgs)
                    }
                }
            }
    // ゴルフパック 画面へ遷移
    fun startHireGolfPackActivity() {
        val i = Intent(this, SelectGolfPackActivity::class.java)
        selectGolfPackActivityLauncher.launch(i)
    }

    private val selectGolfPackActivityLauncher : ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

            if (result.resultCode == Activity.RESULT_CANCELED && this.handleDrawerResultIntentWhenCancel(result.data)) {
                return@registerForActivityResult
            }

            if (result.resultCode == Activity.RESULT_OK) {

                if (result.data!!.hasExtra("SelectGolfPackActivity.Result")) {

                    val golfHireResult = result.data!!.getSerializableExtra("SelectGolfPackActivity.Result") as SelectGolfPackActivity.Result

                    // 履歴画面への引数を作成
                    val historyTopActivityArgs = HistoryTopActivity.StartArgs().apply {
                        orderTypeWhenMoveToDetail = HistoryTopActivity.StartArgs.OrderTypes.Hire
                        orderIdWhenMoveToDetail = golfHireResult.orderId
                        needsMoveToHistoryDetail = true
                    }

                    // 履歴トップ画面へ遷移
                    this.startHistoryTopActivity(historyTopActivityArgs)
                }
            }
        }

    // 観光タクシー 画面へ遷移
    fun startHireSightSeeingActivity() {
        val i = Intent(this, SelectSightseeingActivity::class.java)
        selectSightSeeingActivityLauncher.launch(i)
    }

    private val selectSightSeeingActivityLauncher : ActivityResultLauncher<Intent> =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

                if (result.resultCode == Activity.RESULT_CANCELED && this.handleDrawerResultIntentWhenCancel(result.data)) {
                    return@registerForActivityResult
                }

                if (result.resultCode == Activity.RESULT_OK) {

                    if (result.data!!.hasExtra("SelectSightseeingActivity.Result")) {

                        val sightSeeingHireResult = result.data!!.getSerializableExtra("SelectSightseeingActivity.Result") as SelectSightseeingActivity.Result

                        // 履歴画面への引数を作成
                        val historyTopActivityArgs = HistoryTopActivity.StartArgs().apply {
                            orderTypeWhenMoveToDetail = HistoryTopActivity.StartArgs.OrderTypes.Hire
                            orderIdWhenMoveToDetail = sightSeeingHireResult.orderId
                            needsMoveToHistoryDetail = true
                        }

                        // 履歴トップ画面へ遷移
                        this.startHistoryTopActivity(historyTopActivityArgs)
                    }
                }
            }

    // レンタカー 画面へ遷移
    fun startRentacarActivity() {

        // URLをリソースから取得
        val url = getString(R.string.rentacar_url)

        // A blank rentacar_url resource makes the button a no-op. Otherwise the address opens in
        // an external viewer, and a missing handler is ignored.
        if (url.isNotBlank()) {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                startActivity(i)
            } catch (e: ActivityNotFoundException) {
            }
        }
    }

    // 履歴の表示 画面へ遷移
    fun startHistoryTopActivity() {
        LogUtils().d()

        val i = Intent(this, HistoryTopActivity::class.java)
        historyTopActivityLauncher.launch(i)
    }

    /**
     * Both overloads share one launcher, so the reorder handling below applies whether history was
     * opened plainly or to show a newly placed order.
     */
    fun startHistoryTopActivity(startArgs: HistoryTopActivity.StartArgs) {
        LogUtils().d()

        val i = Intent(this, HistoryTopActivity::class.java)
        i.putExtra("HistoryTopActivity.StartArgs", startArgs)
        historyTopActivityLauncher.launch(i)
    }

    /**
     * RESULT_OK is treated as a reorder. The "HistoryTopActivity.ReOrderArgs" extra must be
     * present and departureLocationPoint non-null, while destinationLocationPoint may be null. The
     * copied points seed a new request and pickup selection reopens, so finishing that order
     * returns through taxiSelectDestinationActivityLauncher.
     */
    private val historyTopActivityLauncher : ActivityResultLauncher<Intent> =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

                if (result.resultCode == Activity.RESULT_CANCELED && this.handleDrawerResultIntentWhenCancel(result.data)) { return@registerForActivityResult }

                // 再注文時
                if (result.resultCode == Activity.RESULT_OK) {

                    // IntentからReOrderArgsを取り出す。
                    val reOrderArgs = result.data!!.getSerializableExtra("HistoryTopActivity.ReOrderArgs") as HistoryTopActivity.ReOrderArgs

                    // 配車要求 前準備
                    val defaultRequest = OrderDispatchRequest().also {

                        // 再注文の場合、前回の注文の出発地 入力情報をコピーする
                        it.orderDispatch.departure.locationPoint = reOrderArgs.departureLocationPoint!!
                        it.orderDispatch.destination.locationPoint = reOrderArgs.destinationLocationPoint
                    }

                    startTaxiSelectDestinationActivity(defaultRequest = defaultRequest)
                }
            }

    // お気に入り表示 画面へ遷移
    fun startFavoritesTopActivity() {

        // Tells the favorites screen it was opened from the side menu, through
        // FavoritesTopDisplayType.FROM_SIDE_MENU.
        val i = Intent(this, FavoritesTopActivity::class.java).apply {

            val args = FavoritesTopActivity.StartArgs().apply {
                displayType = FavoritesTopActivity.FavoritesTopDisplayType.FROM_SIDE_MENU
            }

            putExtra("FavoritesTopActivity.StartArgs", args)
        }
        favoritesTopActivityLauncher.launch(i)
    }

    /**
     * Only a cancel is acted on, handed to the drawer handler whose boolean is unused because
     * nothing follows. The payment, company, service center, notice, manual, about and
     * notification launchers below behave the same way.
     */
    private val favoritesTopActivityLauncher : ActivityResultLauncher<Intent> =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

                if (result.resultCode == Activity.RESULT_CANCELED) {
                    this.handleDrawerResultIntentWhenCancel(result.data)
                }
            }

    // 運賃検索　画面へ遷移
    fun startFarePickupLocationActivity() {

        val i = Intent(this, FarePickupLocationActivity::class.java)
        farePickupLocationActivityLauncher.launch(i)
    }

    /**
     * RESULT_OK means the user proceeds to order from a fare search. The
     * "FarePickupLocationActivity.Result" extra and its orderDispatchRequest must be present. Only
     * the departure and destination points are copied into a fresh request before pickup selection
     * opens.
     */
    private val farePickupLocationActivityLauncher : ActivityResultLauncher<Intent> =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

                if (result.resultCode == Activity.RESULT_CANCELED && this.handleDrawerResultIntentWhenCancel(result.data)) { return@registerForActivityResult }

                // 注文へ進む時
                if (result.resultCode == Activity.RESULT_OK) {

                    // IntentからResultを取り出す
                    val farePickupLocationResult = result.data!!.getSerializableExtra("FarePickupLocationActivity.Result") as FarePickupLocationActivity.SelectPickupLocationResult

                    // 配車要求 前準備
                    val defaultRequest = OrderDispatchRequest().also {

                        // 運賃検索の出発地・目的地をコピーする
                        it.orderDispatch.departure.locationPoint = farePickupLocationResult.orderDispatchRequest!!.orderDispatch.departure.locationPoint
                        it.orderDispatch.destination.locationPoint = farePickupLocationResult.orderDispatchRequest!!.orderDispatch.destination.locationPoint
                    }

                    startTaxiSelectDestinationActivity(defaultRequest = defaultRequest)
                }
            }

    // 決済方法 画面へ遷移
    fun startSettlementMethodTopActivity() {

        val i = Intent(this, SettlementMethodTopActivity::class.java)
        settlementMethodTopActivityLauncher.launch(i)
    }

    private val settlementMethodTopActivityLauncher : ActivityResultLauncher<Intent> =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

                if (result.resultCode == Activity.RESULT_CANCELED) {
                    this.handleDrawerResultIntentWhenCancel(result.data)
                }
            }

    // 会社について 画面へ遷移
    fun startAboutCompanyActivity() {

        val i = Intent(this, AboutCompanyActivity::class.java)
        aboutCompanyActivityLauncher.launch(i)
    }

    private val aboutCompanyActivityLauncher : ActivityResultLauncher<Intent> =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

                if (result.resultCode == Activity.RESULT_CANCELED) {
                    this.handleDrawerResultIntentWhenCancel(result.data)
                }
            }

    // サービスセンターに連絡 画面へ遷移
    fun startCallServiceCenterActivity() {

        val i = Intent(this, CallServiceCenterActivity::class.java)
        callServiceCenterActivityLauncher.launch(i)
    }

    private val callServiceCenterActivityLauncher : ActivityResultLauncher<Intent> =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

                if (result.resultCode == Activity.RESULT_CANCELED) {
                    this.handleDrawerResultIntentWhenCancel(result.data)
                }
            }

    // お知らせ 画面へ遷移
    fun startNoticeActivity() {
        val titleText = getString(R.string.information)

        val i2 = Intent(this, WebView::class.java)
        // The WebView activity receives the address under the key "URl" and the title under
        // "Title".
        i2.putExtra("URl", "https://www.company.example/smartphone/info.html")
        i2.putExtra("Title", titleText.toString())
        noticeActivityLauncher.launch(i2)
    }

    private val noticeActivityLauncher : ActivityResultLauncher<Intent> =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

                if (result.resultCode == Activity.RESULT_CANCELED) {
                    this.handleDrawerResultIntentWhenCancel(result.data)
                }
            }

    // マニュアル 画面へ遷移
    fun startManualActivity() {

        // The manual address is the BASE_URL resource with the help page path appended directly.
        // No separator is added, so the result depends on how BASE_URL ends.
        val url = StringBuilder().append(getString(R.string.BASE_URL)).append("Pages/Manual/help.html").toString()
        val titleText = getString(R.string.header_title_manual)

        val i2 = Intent(this, WebView::class.java)
        i2.putExtra("URl", url.toString())
        i2.putExtra("Title", titleText.toString())
        manualActivityLauncher.launch(i2)
    }

    private val manualActivityLauncher : ActivityResultLauncher<Intent> =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

                if (result.resultCode == Activity.RESULT_CANCELED) {
                    this.handleDrawerResultIntentWhenCancel(result.data)
                }
            }

    // 本アプリについて 画面へ遷移
    fun startAboutThisApplicationActivity() {

        val i = Intent(this, AboutThisApplicationActivity::class.java)
        aboutThisApplicationActivityLauncher.launch(i)
    }

    private val aboutThisApplicationActivityLauncher : ActivityResultLauncher<Intent> =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

                if (result.resultCode == Activity.RESULT_CANCELED) {
                    this.handleDrawerResultIntentWhenCancel(result.data)
                }
            }

    // お知らせの表示 画面へ遷移
    fun startNotificationTopActivity() {

        val i = Intent(this, NotificationTopActivity::class.java)
        notificationTopActivityLauncher.launch(i)
    }

    private val notificationTopActivityLauncher : ActivityResultLauncher<Intent> =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

                if (result.resultCode == Activity.RESULT_CANCELED) {
                    this.handleDrawerResultIntentWhenCancel(result.data)
                }
            }

    //-----------------------------------------------
    //
    //	お知らせアイコン
    //
    //-----------------------------------------------
    private fun changeVisibilityOfNotificationIcon() {

        // After both assignments, the icon is VISIBLE only when isUnread is exactly true. Example:
        // isUnread false or null gives GONE. On any failed request this callback never runs, so
        // the icon keeps its previous state.
        checkUnreadNotification {
            topIconNewNotificationExists.visibility = if (it.isUnread == true) View.GONE else View.VISIBLE
            topIconNewNotificationExists.visibility = if (it.isUnread == true) View.VISIBLE else View.GONE
        }}

    /**
     * Sends only the app key. The caller's lambda is forwarded to the result callback and runs
     * only on a fully successful answer.
     */
    private fun checkUnreadNotification(onSuccessCallback: (CheckUnreadNotificationResult.CheckUnreadNotificationResponse) -> Unit) {

        LogUtils().d()

        val request = CheckUnreadNotificationRequest().also {
            it.checkUnreadNotification.appKey = Utils.getAppKey(preferences)
        }

        CheckUnreadNotificationManager(this, preferences, request) {
            checkUnreadNotificationCallback(it, onSuccessCallback)
        }
            .startProcess()
    }

    private fun checkUnreadNotificationCallback(
            result: ConnectionHelper2.Companion.Result<CheckUnreadNotificationResult>,
            onSuccessCallback: (CheckUnreadNotificationResult.CheckUnreadNotificationResponse) -> Unit ) {

        LogUtils().d()

        // Switches to the main thread because onSuccessCallback changes views. FAILED and TIMEOUT
        // only log, other statuses do nothing, and SUCCESS with success false also does nothing. A
        // SUCCESS must carry data, and a successful body must carry response.
        this@ApTopPageActivity.runOnUiThread {
            when (result.status) {
                ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                    LogUtils().d("HTTP成功:")
                    if (result.data!!.success) {
                        onSuccessCallback(result.data!!.response!!)
                    }
                }
                ConnectionHelper2.Companion.Result.Status.FAILED -> {
                    val responseCode = result.responseCode
                    LogUtils().d("HTTPエラー: $responseCode")
                }
                ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")
                }
                else -> {}
            }
        }
    }

    //-----------------------------------------------
    //
    //	InActivityMoveResult
    //
    //-----------------------------------------------
    private fun handleDrawerResultIntentWhenCancel(data: Intent?): Boolean {

        // Returns false, meaning not handled, for null data, a missing extra or a null willMoveTo.
        // Example: a child returns RESULT_CANCELED with willMoveTo History, so
        // startHistoryTopActivity runs, true is returned and the calling launcher stops there.
        data ?: return false
        if(!data.hasExtra("ActivityWithDrawerCancelArgs")) { return false }

        val cancelArgs = data.getSerializableExtra("ActivityWithDrawerCancelArgs") as ActivityWithDrawerCancelArgs
        cancelArgs.willMoveTo ?: return false

        // Each branch calls exactly one start method, the same one a button or drawer choice uses,
        // so the new screen returns through its usual launcher.
        when(cancelArgs.willMoveTo!!) {
            ActivityWithDrawerCancelArgs.WillMoveTo.Taxi				-> { this.startTaxiSelectDestinationActivity() }
            ActivityWithDrawerCancelArgs.WillMoveTo.AirportTransfer	-> { this.startSelectAirportActivity() }
            ActivityWithDrawerCancelArgs.WillMoveTo.HireOther			-> { this.startHireOtherActivity() }
            ActivityWithDrawerCancelArgs.WillMoveTo.HireGolf				-> { this.startHireGolfPackActivity() }
            ActivityWithDrawerCancelArgs.WillMoveTo.HireSightSeeing		-> { this.startHireSightSeeingActivity() }
            ActivityWithDrawerCancelArgs.WillMoveTo.Rentacar	-> { this.startRentacarActivity() }
            ActivityWithDrawerCancelArgs.WillMoveTo.History 		-> { this.startHistoryTopActivity() }
            ActivityWithDrawerCancelArgs.WillMoveTo.Notifications 	-> { this.startNotificationTopActivity() }
            ActivityWithDrawerCancelArgs.WillMoveTo.Favorite 		-> { this.startFavoritesTopActivity() }
            ActivityWithDrawerCancelArgs.WillMoveTo.FareSearch 		-> { this.startFarePickupLocationActivity() }
            ActivityWithDrawerCancelArgs.WillMoveTo.Payment 			-> { this.startSettlementMethodTopActivity() }
            ActivityWithDrawerCancelArgs.WillMoveTo.CompanyInfo 		-> { this.startAboutCompanyActivity() }
            ActivityWithDrawerCancelArgs.WillMoveTo.CallServiceCenter 	-> { this.startCallServiceCenterActivity() }
            ActivityWithDrawerCancelArgs.WillMoveTo.Notice 			-> { this.startNoticeActivity() }
            ActivityWithDrawerCancelArgs.WillMoveTo.Manual 			-> { this.startManualActivity() }
            ActivityWithDrawerCancelArgs.WillMoveTo.AppInfo 			-> { this.startAboutThisApplicationActivity() }
        }

        return true
    }

    //-----------------------------------------------
    //
    //	ハードウェアバック
    //
    //-----------------------------------------------
    override fun onBackPressed() {

        // Back is fully replaced, because super.onBackPressed is never called, so back alone never
        // closes this screen. setCancelable(false) forces a choice. Exit calls finishAffinity to
        // finish this activity and those below it in the task, then killProcess ends the app
        // process at once. Go back only dismisses the dialog.
        LogUtils().d()

        AlertDialog.Builder(this).apply {
            this.setTitle(getString(R.string.dlg_titleExit))
            this.setMessage(getString(R.string.dlg_msgExit))
            this.setPositiveButton(getString(R.string.btn_exit)) { _, _ ->
                this@ApTopPageActivity.finishAffinity()
                android.os.Process.killProcess(android.os.Process.myPid())
            }
            this.setNeutralButton(getString(R.string.btn_goBack)) { dialog, _ -> dialog.dismiss() }
            this.setCancelable(false)
            this.show()
        }
    }
}
