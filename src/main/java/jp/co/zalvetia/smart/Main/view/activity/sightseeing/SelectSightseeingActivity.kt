/*
 * Lets the user pick a sightseeing area, then hands off to the course selection screen and returns
 * that screen's order ID to its own caller. onCreate builds the section header and banner, fills
 * the area list from the master hire-company list, and then fills the shared dispatch request with
 * user and app data. A tap on an area writes that company's code into the request and launches the
 * course screen with it. A RESULT_OK result from there is rewrapped as this screen's Result and
 * the activity finishes, while the back button finishes with RESULT_CANCELED and an empty Result.
 */
package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.Serializable
import java.util.Objects
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.OnItemClickListener
import jp.co.zalvetia.smart.Main.controller.common.UserDataStore
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.listcontroller.airportlist.AirportAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetUserResult
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult
import jp.co.zalvetia.smart.Main.view.activity.common.InputHireReserveDatetimeActivity
import jp.co.zalvetia.smart.Main.view.activity.common.WebViewActivity
import jp.co.zalvetia.smart.Main.view.drawer.MenuDrawerHelper

class SelectSightseeingActivity : BaseActivity(), OnItemClickListener{
    /**
     * Dispatch request shared across the flow. initializeData fills in app, user and language
     * fields, onItemClickListener adds the company code, and the whole object is handed to the
     * next screen.
     */
    private var hireOrderDispatchRequest = HireOrderDispatchRequest()
    /**
     * Set from the matching master banner in displayImageBanners. When it is null or blank, the
     * instruction button is hidden and showUrl does nothing.
     */
    private var linkUrl: String? = null

    private val drawerHelper = MenuDrawerHelper(this)

    /**
     * Serializable so it can travel as an Intent extra under KEY. orderId stays empty when this
     * screen is cancelled.
     */
    class Result: Serializable {
        companion object {
            const val KEY = "SelectSightseeingActivity.Result"
        }
        var orderId: String = ""
    }

    /**
     * 予約日時入力画面の戻り値を受け取るランチャー
     */
    private val reserveDatetimelauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Only RESULT_OK is handled; any other code leaves this screen open. The callee must
        // return a data Intent holding its Result under this exact key, because the non-null
        // assertion and the cast throw otherwise.
        it ->
        if (it.resultCode == Activity.RESULT_OK) {
            // resultの処理
            LogUtils().d("RESULT_OK")
            val intent = it.data!!
            // インテントから取得
            val result = intent.getSerializableExtra("InputHireReserveDatetimeActivity.Result") as InputHireReserveDatetimeActivity.Result
            backActivityNextReserveDatetime(result)
        }
        it.resultCode
    }
    /**
     * 観光プラン選択画面の戻り値を受け取るランチャー
     */
    private val sightseeingCourseLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Same contract as the date-time launcher, but for the course screen. Its orderId is
        // passed straight through to this screen's caller.
        it ->
        if (it.resultCode == Activity.RESULT_OK) {
            // resultの処理
            LogUtils().d("RESULT_OK")
            val intent = it.data!!
            // インテントから取得
            val result = intent.getSerializableExtra("SelectSightseeingCourseActivity.Result") as SelectSightseeingCourseActivity.Result
            backActivityNextSightseeingCourse(result)
        }
        it.resultCode
    }

    /**
     * 画面が生成されたときに起動
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.select_sightseeing_top_layout)

        // ヘッダー
        this.setTabHeader(getString(R.string.select_sightseeing),Constans.HEADER_TYPE.SIGHTSEEING)

        drawerHelper.initializeMenuDrawer(false)

        // 戻るボタンイベントを追加
        backButton.setOnSingleClickListener { onBackPressed() }

        //　セクションのレイアウト読み込み
        val sectionLayout: LinearLayout = findViewById(R.id.LinearLayoutSection)
        // Inflating with the parent attaches the section views to LinearLayoutSection, so the
        // findViewById calls below can find list_section and section_title.
        layoutInflater.inflate(R.layout.select_list_section, sectionLayout)
        // セクションのセット
        val section: LinearLayout = findViewById(R.id.list_section)    //セクションレイアウト
        val sectionTitle: TextView = findViewById(R.id.section_title)
        section.setBackgroundColor(getColor(R.color.color_FBE2E6))
        sectionTitle.setTextColor(getColor(R.color.color_EB6D80))
        sectionTitle.setText(R.string.section_area)
        val banner = findViewById<ImageView>(R.id.banner)
        // The listener reads linkUrl when it is clicked, not when it is set. Because
        // displayImageBanners runs afterwards, a click still sees the value taken from the master
        // banner.
        setBannerOnClickListener(banner)

        val instructionBtn = findViewById<TextView>(R.id.instructionBtn)
        setInstructionBtnOnClickListener(instructionBtn)
        // Must run before any click, and it decides whether the instruction button is shown at
        // all.
        displayImageBanners()
        // エリア選択リスト追加
        initializeAreaList()
        // 初期化
        initializeData()
    }

    /**
     * デバッグ用
     */
    private fun setDebugData(){
        LogUtils().d()
        hireOrderDispatchRequest.hireOrderDispatch.taxiCompanyCode = "230001"
        nextActivity()
    }

    /*
    * 画面データの初期化
    */
    private fun initializeData() {
        // Runs after the list is set up but before any tap can be handled, so the request is
        // complete by the time nextActivity passes it on.
        LogUtils().d()

        // アプリUUID取得
        val prefs = this.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        // ユーザ情報の初期設定
        val user = findUserInfo(this)
        hireOrderDispatchRequest.hireOrderDispatch.appCompanyCode = "000001"
        // The app key comes from the private preferences file opened above.
        hireOrderDispatchRequest.hireOrderDispatch.appKey = Utils.getAppKey(prefs)
        hireOrderDispatchRequest.hireOrderDispatch.orderType = Constans.API_ITEM_ID.ITEM_ID_CHARTER_SIGHTSEEING.value
        hireOrderDispatchRequest.hireOrderDispatch.passenger.englishName = user.englishName
        // A null phone number or country code is stored as an empty string, while englishName and
        // gender are copied as they are.
        hireOrderDispatchRequest.hireOrderDispatch.passenger.tel1 = user.phoneNumber ?: ""
        hireOrderDispatchRequest.hireOrderDispatch.passenger.phoneCountryCode = user.phoneCountryCode ?: ""
        hireOrderDispatchRequest.hireOrderDispatch.passenger.gender = user.gender        //性別

        //言語
        hireOrderDispatchRequest.hireOrderDispatch.languageCode = LangUtil().GetLanguageCode()
    }

    /**
     * ユーザ情報の取得
     */
    private fun findUserInfo(context: Context): GetUserResult.ResponseUser {
        LogUtils().d()

        // ユーザー情報取得
        val store = UserDataStore(context)
        // Returns whatever user data the preference store holds; nothing is fetched from the
        // network here.
        val user = store.userDataFromPreference

        return user
    }

    /**
     * マスタ情報からサービスバナー情報取得
     */
    private fun findServiceBannersMaster(apiItemId: Int) : GetAppMasterResult.ServiceBanners?{
        // Linear scan that returns the first banner whose serviceType equals apiItemId. For
        // example, with banner types [1, 3, 3] and apiItemId 3, it returns the banner at index 1.
        // It returns null when the master has no banner list or nothing matches.
        LogUtils().d()

        // マスタ情報の取得
        val master = ActivityList.getMaster(this@SelectSightseeingActivity)
        val type = apiItemId
        var bannerList: java.util.ArrayList<GetAppMasterResult.ServiceBanners>? = null
        bannerList = master.response?.serviceBanners

        if(bannerList != null) {
            for (i in 0 until bannerList.size) {
                if (bannerList[i].serviceType == type) {
                    return bannerList[i]
                }
            }
        }
        return null
    }

    /**
     * マスタ情報からタクシー会社一覧取得
     */
    private fun findHireCompanyAllMaster() : ArrayList<GetAppMasterResult.HireCompanies>{
        // Returns the master's own list when present, or a new empty list, so callers never see
        // null. With an empty list the area list is simply blank.
        LogUtils().d()

        // マスタ情報の取得
        val master = ActivityList.getMaster(this@SelectSightseeingActivity)
        var hireCompanyList: java.util.ArrayList<GetAppMasterResult.HireCompanies>? = null
        hireCompanyList = master.response?.hireCompanies

        if(hireCompanyList != null) {
            return hireCompanyList
        }
        return ArrayList<GetAppMasterResult.HireCompanies>()
    }

    /**
     * バナーのイベント準備
     */
    private fun setBannerOnClickListener(banner: ImageView) {
        LogUtils().d()
        banner.setOnSingleClickListener { startBannerActivity() }
    }

    /**
     * バナーのイベント
     */

    private fun startBannerActivity() {
        LogUtils().d()
        showUrl(linkUrl)
    }

    /**
     * 指示書ボタンのイベント準備
     */
    private fun setInstructionBtnOnClickListener(instructionBtn: TextView) {
        LogUtils().d()
        instructionBtn.setOnSingleClickListener { startInstructionBtnActivity() }
    }

    /**
     * 指示書ボタンのイベント
     */

    private fun startInstructionBtnActivity() {
        LogUtils().d()
        showUrl(linkUrl)
    }

    /**
     * webのリンク先を開く
     */
    private fun showUrl(linkUrl: String?) {
        LogUtils().d()
        // The URL must be non-null and contain at least one non-whitespace character before the
        // web view is opened.
        if (!Objects.isNull(linkUrl) && !linkUrl?.isBlank()!!) {
            val intent = Intent(this, WebViewActivity::class.java)
            val args = WebViewActivity.Args()
            args.url = linkUrl
            // 渡したい値
            args.headerType = Constans.HEADER_TYPE.SIGHTSEEING   //ヘッダーの設定（SightSeeing）
            args.headerTitle = getString(R.string.sightseeing_dialog_show_btn)   //ヘッダーのタイトル
            // WebViewActivityの呼び出し
            intent.putExtra("WebViewActivity.SendData", args)
            startActivity(intent)
        }
    }

    /**
     * バナーの画像、テキストの表示
     */
    private fun displayImageBanners() {
        LogUtils().d()
        val serviceType = Constans.SERVICE_TYPE.ITEM_ID_CHARTER_SIGHTSEEING.value
        // マスタ情報の取得
        val bannerList = findServiceBannersMaster(serviceType)

        linkUrl = bannerList?.linkUrl
        if(bannerList != null) {
            val imageUrl = bannerList.imageUrl
            if(!Objects.isNull(imageUrl) && !imageUrl!!.isBlank()){
                // Only the last path segment of the image URL is used as the local file name.
                val fileName = imageUrl.split("/")

                val fileUri = ContextWrapper(this).getFilesDir().toString() + "/Resources/ServiceBanners/" + bannerList.serviceBannerId.toString() + "/" + fileName[fileName.size-1]

                val file = File(fileUri)
                // Only an image already stored at that path is shown. Nothing is downloaded here,
                // so a missing file leaves the banner image as laid out.
                if(file.exists()) {
                    val image = BitmapFactory.decodeFile(fileUri)
                    val imageView: ImageView = findViewById<ImageView>(R.id.banner)
                    imageView.setImageBitmap(image)
                }
            }
        }
        // Without a matching master banner, the fixed charter-sightseeing string is used as the
        // title; otherwise the banner's own title is shown.
        if(bannerList == null){
            // タイトルの反映
            val sourceTitle = getString(R.string.nav_charter_sightseeing)
            val title = findViewById<TextView>(R.id.image_title)
            title.text = sourceTitle
        }else{
            val sourceTitle = bannerList.title
            val title = findViewById<TextView>(R.id.image_title)
            title.text = sourceTitle
        }

        // テキストの反映
        val body = findViewById<TextView>(R.id.image_copy)
        // The copy text is always cleared, whatever the master holds.
        body.text = ""

        // With no link, the instruction button is removed and the scroll view's margins are zeroed
        // so that it takes up the freed space.
        if (linkUrl == null || linkUrl?.isBlank()!!) {
            val instructionBtLayout = findViewById<LinearLayout>(R.id.instructionBtnLayout)
            instructionBtLayout.visibility = View.GONE
            val childView = findViewById<NestedScrollView>(R.id.sightseeingListView)
            val params = childView.getLayoutParams() as ViewGroup.MarginLayoutParams
            params.setMargins(0, 0, 0, 0)
            childView.setLayoutParams(params)
        } else {
            val instructionBtLayout = findViewById<LinearLayout>(R.id.instructionBtnLayout)
            instructionBtLayout.visibility = View.VISIBLE
        }
    }

     /*
     * リストの初期化
     */
    private fun initializeAreaList() {
        LogUtils().d()
        // Holds one row per hire company in master order, taken from primaryAreaName. Duplicate
        // area names are kept as separate rows.
        val sampleList = ArrayList<String>()
        // マスター情報からタクシー会社リストの取得
        var hireCompaniesAllList = findHireCompanyAllMaster()
        for(i in 0 until hireCompaniesAllList.size){
            sampleList.add(hireCompaniesAllList[i].primaryAreaName)
        }

        // コンテキストの取得
        var context = this

        val layoutManager = LinearLayoutManager(context)
        var airportList = findViewById<RecyclerView>(R.id.listViewGolfPack)

        airportList.layoutManager = layoutManager
        // Row clicks come back to this activity's onItemClickListener with the row position.
        airportList.adapter = AirportAdapter().also {
            it.setList(sampleList)
            it.setOnItemClickListener(this)
        }
    }

    override fun onItemClickListener(v: View, pos: Int) {
        LogUtils().d(pos.toString())
        var SelectSightseeingArea: GetAppMasterResult.HireCompanies
        // Looks up the master list again and indexes it by row position. This relies on the list
        // being in the same order as when the rows were built, so that pos still names the company
        // that was tapped.
        SelectSightseeingArea = findHireCompanyAllMaster()[pos]

        hireOrderDispatchRequest.hireOrderDispatch.taxiCompanyCode = SelectSightseeingArea.companyCode

        nextActivity()
    }

    // イベント処理
    private fun nextActivity() {
        // Each area tap goes to the course screen.
        nextActivitySightseeingCourse()
    }

    /*
     * 予約日時表示画面への遷移
     */
    private fun nextActivityReserveDatetime() {
        LogUtils().d()
        // 画面遷移のデータ格納変数
        var args = InputHireReserveDatetimeActivity.Args(0)

        args.firstFlag = true
        args.hireOrderDispatchRequest = hireOrderDispatchRequest            // 配車情報
        args.explanation = getString(R.string.sightseeinghire_inputhirereservedatetime_label_explain)    //説明
        args.typeName = "SightseeingHire"
        args.headerType = Constans.HEADER_TYPE.SIGHTSEEING   //ヘッダーの設定（SightSeeing）

        // 画面遷移
        val intent = Intent(this, InputHireReserveDatetimeActivity::class.java)
        intent.putExtra("InputHireReserveDatetimeActivity.SendData", args)
        reserveDatetimelauncher.launch(intent)
    }

    /*
     * 予約日時表示画面からの戻り値を線成して遷移
     */
    private fun backActivityNextReserveDatetime(result: InputHireReserveDatetimeActivity.Result) {
        LogUtils().d("orderId: " + result.orderId)
        // This screen's Result is rebuilt with only the orderId and sent back with RESULT_OK under
        // Result.KEY.
        var sendData = SelectSightseeingActivity.Result()
        sendData.orderId = result.orderId

        val intent = Intent()
        intent.putExtra(SelectSightseeingActivity.Result.KEY, sendData)
        setResult(RESULT_OK, intent)
        finish()
    }

    /*
     * 観光プラン選択画面
     */
    private fun nextActivitySightseeingCourse() {
        LogUtils().d()
        // 画面遷移のデータ格納変数
        var args = SelectSightseeingCourseActivity.Args(0)
            // firstFlag is set and the shared request object is passed so that the course screen
            // receives the company code chosen here.
            args.firstFlag = true
            args.hireOrderDispatchRequest = hireOrderDispatchRequest            // 配車情報
        // 画面遷移
        val intent = Intent(this, SelectSightseeingCourseActivity::class.java)
        intent.putExtra("SelectSightseeingCourseActivity.SendData", args)
        sightseeingCourseLauncher.launch(intent)
    }

    /*
     * 観光プラン選択画面からの戻り値を線成して遷移
     */
    private fun backActivityNextSightseeingCourse(result: SelectSightseeingCourseActivity.Result) {
        LogUtils().d("orderId: " + result.orderId)
        // Copies the course screen's orderId into this screen's Result and finishes with
        // RESULT_OK. The caller reads it under Result.KEY.
        var sendData = SelectSightseeingActivity.Result()
        sendData.orderId = result.orderId

        val intent = Intent()
        intent.putExtra(SelectSightseeingActivity.Result.KEY, sendData)
        setResult(RESULT_OK, intent)
        finish()
    }

    //本画面から戻す戻り値を線成して遷移
    private fun backActivity() {
        LogUtils().d()
        // A fresh Result is used, so the caller receives an empty orderId together with
        // RESULT_CANCELED.
        var sendData = SelectSightseeingActivity.Result()

        val intent = Intent()
        intent.putExtra(SelectSightseeingActivity.Result.KEY, sendData)
        setResult(RESULT_CANCELED, intent)
        finish()
    }

    // 本画面での戻るボタンイベント
    override fun onBackPressed() {
        LogUtils().d()
        // Super is not called; finish() inside backActivity closes the screen after the cancel
        // result has been set.
        backActivity()
    }
}
