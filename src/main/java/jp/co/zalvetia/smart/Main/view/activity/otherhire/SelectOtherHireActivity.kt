/*
 * Lets the user pick a hire company by area for a charter order. It fills in the rest of a
 * dispatch request from stored user data, then opens the reservation date-time screen. On create,
 * the area list is built from the master's hire companies, and a service banner is loaded from a
 * file saved under the files directory. One request object is held for the life of the screen: it
 * gets its passenger fields in initializeData, then the chosen company code on item click. When
 * the next screen returns OK, its orderId is passed back to this screen's caller as a Result
 * before finishing.
 */
package jp.co.zalvetia.smart.Main.view.activity.otherhire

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

/**
 * Acts as the list's item click listener, so taps on area rows arrive in onItemClickListener with
 * the row position.
 */
class SelectOtherHireActivity : BaseActivity(), OnItemClickListener {

    /**
     * menu drawer
     */
    private val drawerHelper = MenuDrawerHelper(this)

    //予約依頼用のrequestDto
    private var hireOrderDispatchRequest = HireOrderDispatchRequest()

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.select_otherhire_layout)
        setTabHeader(
            getString(R.string.select_other_hire),
            Constans.HEADER_TYPE.OTHER_HIRE
        )

        /** メニュードロワーを初期化 */
        drawerHelper.initializeMenuDrawer(false)

        // バックボタン押下時の処理
        backButton.setOnSingleClickListener {
            // Routed through onBackPressed so the header back button and the system back key both
            // end in backActivity.
            onBackPressed()
        }

        //エリア選択で使う共通レイアウトを配置
        val linearLayout = findViewById<LinearLayout>(R.id.LinearLayoutSection)
        val inflater = layoutInflater
        // Passing the container as root attaches the inflated section inside it, so the
        // list_section and section_title lookups below can find its views.
        inflater.inflate(R.layout.select_list_section, linearLayout)

        //背景色、セクションを変更
        findViewById<LinearLayout>(R.id.list_section).setBackgroundColor(
            this.getColor(R.color.color_CCF1F8)
        )
        findViewById<TextView>(R.id.section_title).apply {
            setTextColor(getColor(R.color.color_00B7DB))
            text = getString(R.string.section_area)
        }

        //お知らせバナー
        val banner = findViewById<ImageView>(R.id.banner)

        // Listener is attached before linkUrl is set, which works because the URL is read only
        // when the banner is tapped.
        setBannerOnClickListener(banner)

        // 注意事項ボタン
        val instructionBtn = findViewById<TextView>(R.id.instructionBtn)

        setInstructionBtnOnClickListener(instructionBtn)

        // 各種リストをもとにデータをセット
        displayImageBanners()
        // Runs before initializeData, but nothing here reads the request, so the two calls do not
        // depend on each other's order.
        initializeAreaList()

        //画面初期化
        initializeData()
    }

    /**
     * 画面の初期セットアップ
     */
    private fun initializeData() {
        LogUtils().d()
        // Only used to read the app key through Utils.getAppKey.
        val sharedPreferences = getSharedPreferences("MKtaxi", MODE_PRIVATE)

        //ユーザー情報を取得
        val userData = findUserInfo(this)
        //会社コード
        hireOrderDispatchRequest.hireOrderDispatch.appCompanyCode = "000001"
        //App Key
        hireOrderDispatchRequest.hireOrderDispatch.appKey = Utils.getAppKey(sharedPreferences)
        //オーダー種別
        hireOrderDispatchRequest.hireOrderDispatch.orderType =
            Constans.API_ITEM_ID.ITEM_ID_CHARTER_OTHER.value
        //ユーザー名（英語）
        hireOrderDispatchRequest.hireOrderDispatch.passenger.englishName = userData.englishName
        //ユーザー電話番号
        // A null phone number or country code is sent as an empty string, while englishName and
        // gender are copied as they are.
        hireOrderDispatchRequest.hireOrderDispatch.passenger.tel1 = userData.phoneNumber ?: ""
        //ユーザー電話番号（国際コード）
        hireOrderDispatchRequest.hireOrderDispatch.passenger.phoneCountryCode = userData.phoneCountryCode ?: ""
        //ユーザー性別
        hireOrderDispatchRequest.hireOrderDispatch.passenger.gender = userData.gender
        //言語コード
        hireOrderDispatchRequest.hireOrderDispatch.languageCode = LangUtil().GetLanguageCode()
    }

    /**
     * ユーザー情報取得
     */
    private fun findUserInfo(context: Context): GetUserResult.ResponseUser {
        LogUtils().d()
        // Reads the user saved in preferences; the passenger fields set in initializeData come
        // from this object.
        return UserDataStore(context).getUserDataFromPreference()
    }

    /**
     * マスタ検索
     */
    private fun findServiceBannersMaster(apiItemId: Int): GetAppMasterResult.ServiceBanners? {
        LogUtils().d()
        // If the master has no response or no serviceBanners, the loop is skipped and null is
        // returned.
        val master = ActivityList.getMaster(this).response
        val serviceBannersList = master?.serviceBanners

        if (serviceBannersList != null) {
            // Linear scan that returns the first banner whose serviceType matches, so later
            // duplicates of the same type are ignored.
            for (i in 0 until serviceBannersList.size) {
                if (serviceBannersList[i].serviceType == apiItemId) {
                    return serviceBannersList[i]
                }
            }
        }

        return null
    }

    /**
     * ハイヤー会社マスタ検索
     */
    private fun findHireCompanyAllMaster(): ArrayList<GetAppMasterResult.HireCompanies> {
        LogUtils().d()
        val master = ActivityList.getMaster(this).response
        val hireCompanyList = master?.hireCompanies
        // Starts empty so callers get a zero-length list instead of null when the master has no
        // hire companies.
        var r = ArrayList<GetAppMasterResult.HireCompanies>()
        if (hireCompanyList != null) {
            // Returns the master's own list instance rather than a new one.
            r = hireCompanyList
        }
        return r
    }

    private fun setBannerOnClickListener(imageView: ImageView) {
        LogUtils().d()
        imageView.setOnSingleClickListener {
            startBannerActivity()
        }
    }

    private fun startBannerActivity() {
        LogUtils().d()

        // The banner and the instruction button open the same linkUrl.
        showUrl(linkUrl)
    }

    private fun setInstructionBtnOnClickListener(textView: TextView) {
        LogUtils().d()
        textView.setOnSingleClickListener {
            startInstructionBtnActivity()
        }
    }

    private fun startInstructionBtnActivity() {
        LogUtils().d()

        showUrl(linkUrl)
    }

    private fun showUrl(url: String?) {
        LogUtils().d()
        // Null or blank URLs do nothing, so taps are silently ignored when the banner has no link.
        if (!url.isNullOrBlank()) {
            val intent = Intent(this, WebViewActivity::class.java)
            val args = WebViewActivity.Args()
            args.url = url
            args.headerType = Constans.HEADER_TYPE.OTHER_HIRE
            args.headerTitle = getString(R.string.other_dialog_show_btn)
            intent.putExtra("WebViewActivity.SendData", args as Serializable)
            startActivity(intent)
        }
    }

    /**
     * Set only by displayImageBanners. Until then, and whenever no banner matches, it is null and
     * showUrl does nothing.
     */
    private var linkUrl: String? = null

    /**
     * Fileから読み込んだImageデータを表示
     */
    private fun displayImageBanners() {
        LogUtils().d()
        val view = findViewById<ImageView>(R.id.banner)

        val otherHireServiceBannerInfo: GetAppMasterResult.ServiceBanners? =
            findServiceBannersMaster(Constans.SERVICE_TYPE.ITEM_ID_CHARTER_OTHER.value)

        // Assigned even when no banner is found, in which case it becomes null.
        linkUrl = otherHireServiceBannerInfo?.linkUrl

        if (otherHireServiceBannerInfo != null) {
            if (!otherHireServiceBannerInfo.imageUrl.isNullOrBlank()) {
                // Only the last path segment of imageUrl is used as the local file name.
                val lastUrl =
                    otherHireServiceBannerInfo.imageUrl.split("/")
                // ContextWrapperを使いFilesDirの絶対パスを取得
                val cw = ContextWrapper(this)
                val path = "${cw.filesDir}"
                // For example, serviceBannerId 5 and imageUrl "a/b/c.png" give
                // "<filesDir>/Resources/ServiceBanners/5/c.png".
                val fileName =
                    path + "/Resources/ServiceBanners/" +
                    otherHireServiceBannerInfo.serviceBannerId
                        .toString() + "/" + lastUrl[lastUrl.size - 1]
                val file = File(fileName)
                // If the file has not been saved locally, the ImageView keeps whatever image the
                // layout gives it.
                if (file.exists()) {
                    val bitmap = BitmapFactory.decodeFile(fileName)
                    view.setImageBitmap(bitmap)
                }
            }
        }

        // With no banner entry, the title falls back to the charter-other string; otherwise the
        // banner's own title is shown.
        if (otherHireServiceBannerInfo == null) {
            findViewById<TextView>(R.id.image_title).text =
                getString(R.string.nav_charter_other)
        } else {
            findViewById<TextView>(R.id.image_title).text =
                otherHireServiceBannerInfo.title
        }
        findViewById<TextView>(R.id.image_copy).text = ""

        // With no link, the instruction button is hidden and the list's margins are zeroed, so the
        // list takes up the freed space.
        if (linkUrl.isNullOrBlank()) {
            findViewById<LinearLayout>(R.id.instructionBtnLayout).visibility = View.GONE
            val otherHireListView = findViewById<NestedScrollView>(R.id.otherHireListView)
            val params =
                otherHireListView.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(0, 0, 0, 0)
            otherHireListView.layoutParams = params
        } else {
            findViewById<LinearLayout>(R.id.instructionBtnLayout).visibility = View.VISIBLE
        }
    }

    /**
     * ハイヤー会社マスタによって、画面エリアを設定
     */
    private fun initializeAreaList() {
        LogUtils().d()

        val areaList = ArrayList<String>()
        val list = findHireCompanyAllMaster()

        // Row i shows the primary area name of company i, so list positions line up one-to-one
        // with the master's hire company order.
        for (i in 0 until list.size) {
            //エリア名をリストに追加
            areaList.add(list[i].primaryAreaName)
        }

        val mLayoutManager = LinearLayoutManager(this)
        val mListView = findViewById<RecyclerView>(R.id.listViewGolfPack)

        mListView.layoutManager = mLayoutManager

        //アダプター設定
        val airportAdapter = AirportAdapter()
        //リスト設定
        airportAdapter.setList(areaList)
        //リスナー設定
        airportAdapter.setOnItemClickListener(this)
        //アダプタを設定
        mListView.adapter = airportAdapter
    }

    override fun onItemClickListener(v: View, pos: Int) {
        LogUtils().d(pos.toString())
        // Fetches the list again instead of keeping the adapter's copy. pos is only valid if the
        // master still has the same companies in the same order as when the list was built.
        val list = findHireCompanyAllMaster()
        //ハイヤー会社コード設定
        hireOrderDispatchRequest.hireOrderDispatch.taxiCompanyCode = list[pos].companyCode
        nextActivity()
    }

    //予約時間指定画面に遷移
    private fun nextActivity() {
        LogUtils().d()
        // firstFlag, typeName and headerType tell the next screen this order came from the
        // other-hire flow.
        val args = InputHireReserveDatetimeActivity.Args(0)
        args.firstFlag = true
        // Hands over the request that already holds the passenger fields and the company code set
        // just before.
        args.hireOrderDispatchRequest = hireOrderDispatchRequest

        /** 説明テキストを設定 */
        args.explanation =
            getString(R.string.otherhire_inputhirereservedatetime_label_explain)
        args.typeName = "OtherHire"
        args.headerType = Constans.HEADER_TYPE.OTHER_HIRE

        val intent = Intent(this, InputHireReserveDatetimeActivity::class.java)
        intent.putExtra("InputHireReserveDatetimeActivity.SendData", args as Serializable)
        // Launched through the registered launcher so the result comes back to the callback below
        // instead of being lost.
        launcher.launch(intent)
    }

    /**
     * 前の画面に返す結果
     */
    class Result : Serializable {

        /**
         * Callers read this screen's result from the intent under KEY.
         */
        companion object {
            /**
             * インテントでこのクラスの結果を渡す時に使うキー
             */
            const val KEY = "SelectOtherHireActivity.Result"
        }

        /**
         * Stays "" when the screen ends through back or cancel.
         */
        var orderId: String = ""
    }

    /**
     * 次の画面から結果を受け取るためのランチャー
     */
    private val launcher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result?.resultCode == Activity.RESULT_OK) {
            // An OK result is expected to carry data holding an
            // InputHireReserveDatetimeActivity.Result under that key.
            LogUtils().d("RESULT_OK")
            val data = result.data!!

            val nextResult =
                data.getSerializableExtra(
                    "InputHireReserveDatetimeActivity.Result"
                ) as InputHireReserveDatetimeActivity.Result
            backActivityNext(nextResult)
        }
        // A canceled next screen leaves this screen open, so the user can pick another area.
        if (result?.resultCode == Activity.RESULT_CANCELED) {
            // キャンセル時は何もしない
        }
    }

    //次の画面から受け取った情報をもとに処理
    private fun backActivityNext(resultOtherHire: InputHireReserveDatetimeActivity.Result) {
        LogUtils().d("orderId: ${resultOtherHire.orderId}")
        // Only the orderId is copied into this screen's own Result type for the caller.
        val result = Result().apply {
            orderId = resultOtherHire.orderId // オーダーID
        }
        val intent = Intent()
        intent.putExtra(SelectOtherHireActivity.Result.KEY, result as Serializable)

        // Finishing here closes this screen as soon as an order is confirmed, so the caller gets
        // the order without coming back to the list.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun backActivity() {
        LogUtils().d()
        // Nothing is set, so the canceled result carries an orderId of "".
        val result = Result().apply {
        }
        val intent = Intent()
        intent.putExtra(SelectOtherHireActivity.Result.KEY, result as Serializable)
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    /**
     * Overridden so any back action sets a RESULT_CANCELED result with an empty Result extra
     * before finishing.
     */
    override fun onBackPressed() {
        LogUtils().d()

        backActivity()
    }
}
