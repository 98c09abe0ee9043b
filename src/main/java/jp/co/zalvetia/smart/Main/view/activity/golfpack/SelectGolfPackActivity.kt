/*
 * Screen that lists area names from the app master's hire companies and starts a golf pack hire
 * reservation for the tapped area. onCreate builds the header, drawer, banner and list, then seeds
 * a HireOrderDispatchRequest from stored user data and preferences. A row tap adds that company's
 * code to the request and launches the date and time input screen. An OK result from that screen
 * is passed back to this screen's caller as a Result carrying the order id. Back always finishes
 * with RESULT_CANCELED.
 */
package jp.co.zalvetia.smart.Main.view.activity.golfpack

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
 * Acts as the list adapter's click listener, so row taps arrive in onItemClickListener.
 */
class SelectGolfPackActivity : BaseActivity(), OnItemClickListener {

  // ****************************************************************************
  // Result
  // ****************************************************************************

  class Result : Serializable {
    companion object {
      /**
       * Extra name under which a Result is put in the returned Intent, on both the OK and the
       * cancel path.
       */
      const val KEY = "SelectGolfPackActivity.Result"
    }

    /**
     * Stays empty on the cancel path and is filled from the date and time screen's result on the
     * OK path.
     */
    var orderId: String = ""
  }

  /**
   * Set by displayImageBanners and read by both the banner and the instruction button when
   * clicked. A null or blank value makes both clicks do nothing.
   */
  private var linkUrl: String? = null
  /**
   * Filled in stages: initializeData sets the app and passenger fields, and a row tap sets
   * taxiCompanyCode just before the request is handed to the next screen.
   */
  private var hireOrderDispatchRequest = HireOrderDispatchRequest()
  private val drawerHelper = MenuDrawerHelper(this)

  override fun onCreate(savedInstanceState: Bundle?) {
    LogUtils().d()

    super.onCreate(savedInstanceState)

    setContentView(R.layout.select_golfpack_layout)

    // Titleを設定
    setTabHeader(getString(R.string.select_golf_pack), Constans.HEADER_TYPE.GOLF_PACK)

    drawerHelper.initializeMenuDrawer(false)


    // The header back button goes through onBackPressed, so it also finishes with RESULT_CANCELED.
    getBackButton().setOnSingleClickListener {
      onBackPressed()
    }

    val linearLayoutSection: LinearLayout = findViewById(R.id.LinearLayoutSection)
    layoutInflater.inflate(R.layout.select_list_section, linearLayoutSection)

    //section
    val selectListSection: LinearLayout = findViewById(R.id.list_section)
    selectListSection.setBackgroundColor(getColor(R.color.color_CCF1E9))
    val sectionTitle: TextView = findViewById(R.id.section_title)
    sectionTitle.setTextColor(getColor(R.color.color_00BA90))
    sectionTitle.setText(R.string.section_area)

    //service banner
    val imgBanner: ImageView = findViewById(R.id.banner)
    // The listener reads linkUrl only at click time, so registering it before displayImageBanners
    // assigns linkUrl still works.
    setBannerOnClickListener(imgBanner)

    //instructionBtn
    val instructionBtn: TextView = findViewById(R.id.instructionBtn)
    setInstructionBtnOnClickListener(instructionBtn)

    // 表示処理
    displayImageBanners()

    initializeAreaList()

    // Runs before onCreate returns, so the request is filled before any row tap can be handled.
    initializeData()
  }

  private fun initializeData() {
    LogUtils().d()

    val sharedPref = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
    //get User info
    val userInfo = findUserInfo(this)

    //Set initial value for hire order dispatch
    hireOrderDispatchRequest.hireOrderDispatch.appCompanyCode = "000001"
    // The app key is read from the same private preferences file opened above.
    hireOrderDispatchRequest.hireOrderDispatch.appKey = Utils.getAppKey(sharedPref)
    hireOrderDispatchRequest.hireOrderDispatch.orderType = Constans.API_ITEM_ID.ITEM_ID_GOLF.value
    hireOrderDispatchRequest.hireOrderDispatch.passenger.englishName = userInfo.englishName
    // Missing phone fields become empty strings. englishName and gender are copied as they are.
    hireOrderDispatchRequest.hireOrderDispatch.passenger.tel1 = userInfo.phoneNumber ?: ""
    hireOrderDispatchRequest.hireOrderDispatch.passenger.phoneCountryCode = userInfo.phoneCountryCode ?: ""
    hireOrderDispatchRequest.hireOrderDispatch.passenger.gender = userInfo.gender
    hireOrderDispatchRequest.hireOrderDispatch.languageCode = LangUtil().GetLanguageCode()
  }

  private fun findUserInfo(context: Context): GetUserResult.ResponseUser {
    LogUtils().d()

    //get User info
    val userDataStore = UserDataStore(context)

    return userDataStore.userDataFromPreference
  }

  /**
   * Linear scan that returns the first banner whose serviceType matches. It returns null when the
   * master has no response, no banner list or no match.
   */
  private fun findServiceBannersMaster(apiItemId: Int): GetAppMasterResult.ServiceBanners? {
    LogUtils().d()
    val appMaster = ActivityList.getMaster(this)

    appMaster.response?.serviceBanners?.let {
      for (i in 0 until it.size) {
        if (it[i].serviceType == apiItemId) {
          return it[i]
        }
      }
    }

    return null
  }

  private fun findHireCompanyAllMaster(): ArrayList<GetAppMasterResult.HireCompanies> {
    LogUtils().d()
    val appMaster = ActivityList.getMaster(this)

    // Falls back to an empty list, which leaves the area list with no rows to tap.
    return appMaster.response?.hireCompanies ?: ArrayList()
  }

  private fun setBannerOnClickListener(img: ImageView) {
    LogUtils().d()
    img.setOnSingleClickListener {
      startBannerActivity()
    }
  }

  private fun startBannerActivity() {
    LogUtils().d()
    showUrl(linkUrl)
  }

  private fun setInstructionBtnOnClickListener(txt: TextView) {
    LogUtils().d()
    txt.setOnSingleClickListener {
      startInstructionBtnActivity()
    }
  }

  private fun startInstructionBtnActivity() {
    LogUtils().d()
    showUrl(linkUrl)
  }

  private fun showUrl(url: String?) {
    LogUtils().d()

    // A null or blank url does nothing, so no web view opens.
    if (url.isNullOrBlank()) {
      return
    }

    val intent = Intent(this, WebViewActivity::class.java)
    val args = WebViewActivity.Args().apply {
      this.url = url
      this.headerType = Constans.HEADER_TYPE.GOLF_PACK
      this.headerTitle = getString(R.string.golfPack_dialog_show_btn)
    }
    intent.putExtra("WebViewActivity.SendData", args)
    startActivity(intent)
  }

  private fun displayImageBanners() {
    LogUtils().d()

    val serviceBannerMaster = findServiceBannersMaster(Constans.SERVICE_TYPE.ITEM_ID_GOLF.value)

    linkUrl = serviceBannerMaster?.linkUrl

    // The local file name is the last path segment of imageUrl. For example, ".../golf.png" with
    // banner id 7 gives filesDir/Resources/ServiceBanners/7/golf.png. The image is shown only if
    // that file already exists.
    serviceBannerMaster?.imageUrl.let {
      if (!it.isNullOrBlank()) {
        val array = it.split("/")
        val path = ContextWrapper(this).filesDir.toString() + "/Resources/ServiceBanners/" + serviceBannerMaster?.serviceBannerId.toString() + "/" + array[array.size - 1]

        if (File(path).exists()) {
          val bitmap = BitmapFactory.decodeFile(path)
          val imageView: ImageView = findViewById(R.id.banner)
          imageView.setImageBitmap(bitmap)
        }
      }
    }

    // Without a banner entry, the title falls back to the golf navigation string.
    if (serviceBannerMaster == null) {
      val textTitle: TextView = findViewById(R.id.image_title)
      textTitle.text = getString(R.string.nav_golf)
    } else {
      val textTitle: TextView = findViewById(R.id.image_title)
      textTitle.text = serviceBannerMaster.title
    }

    val textDescription: TextView = findViewById(R.id.image_copy)
    // The description is always cleared.
    textDescription.text = ""

    // Without a link, the instruction button is hidden and the list's margins are zeroed.
    // Otherwise the button is shown.
    if (linkUrl.isNullOrBlank()) {

      val instructionBtnLayout: LinearLayout = findViewById(R.id.instructionBtnLayout)
      instructionBtnLayout.visibility = View.GONE

      val golfPackListView: NestedScrollView = findViewById(R.id.golfPackListView)
      val layoutParams = golfPackListView.layoutParams as ViewGroup.MarginLayoutParams
      layoutParams.setMargins(0,0,0,0)
      golfPackListView.layoutParams = layoutParams

    } else{

      val instructionBtnLayout: LinearLayout = findViewById(R.id.instructionBtnLayout)
      instructionBtnLayout.visibility = View.VISIBLE

    }
  }

  private fun initializeAreaList() {
    LogUtils().d()

    val dataSet = ArrayList<String>()
    val hireCompanies = findHireCompanyAllMaster()

    // Rows are added in master order, so row position N names the same company as index N of
    // findHireCompanyAllMaster.
    hireCompanies.forEach {
      dataSet.add(it.primaryAreaName)
    }

    val layoutManager = LinearLayoutManager(this)

    val view: RecyclerView = findViewById(R.id.listViewGolfPack)
    view.setLayoutManager(layoutManager)

    val adapter = AirportAdapter()
    adapter.setList(dataSet)
    adapter.setOnItemClickListener(this)
    view.setAdapter(adapter)
  }

  override fun onItemClickListener(v: View, pos: Int) {

    LogUtils().d(pos.toString())

    val hireCompanies = findHireCompanyAllMaster()
    // The master is fetched again, and pos maps to the right company only while that list keeps
    // the order used by initializeAreaList.
    hireOrderDispatchRequest.hireOrderDispatch.taxiCompanyCode = hireCompanies[pos].companyCode

    nextActivity()

  }

  private fun nextActivity() {
    LogUtils().d()

    // The explanation text, type name and header type given here let the shared date and time
    // screen present itself for golf packs.
    val args = InputHireReserveDatetimeActivity.Args(0)
    args.firstFlag = true
    args.hireOrderDispatchRequest = hireOrderDispatchRequest
    args.explanation = getString(R.string.golfpack_inputhirereservedatetime_label_explain)
    args.typeName = "GolfPack"
    args.headerType = Constans.HEADER_TYPE.GOLF_PACK

    val intent = Intent(this, InputHireReserveDatetimeActivity::class.java)
    intent.putExtra("InputHireReserveDatetimeActivity.SendData", args) //引数
    launcher.launch(intent)

  }

  /**
   * The launcher is registered while the activity is being constructed, which the Activity Result
   * API requires to happen before the activity is started.
   */
  private val launcher: ActivityResultLauncher<Intent> =
      registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result == null) {
          return@registerForActivityResult
        }
        // Only RESULT_OK forwards a result and finishes this screen. Any other code leaves the
        // list open for another choice.
        if (result.resultCode == Activity.RESULT_OK) {
          LogUtils().d("RESULT_OK")

          val extra = result.data!!.getSerializableExtra("InputHireReserveDatetimeActivity.Result")
          backActivityNext(extra as InputHireReserveDatetimeActivity.Result)

        } else if (result.resultCode == Activity.RESULT_CANCELED) {
          //何も無し
        } else {
          //何も無し
        }
      }

  // 2次画面に渡す返却値
  private fun backActivityNext(result: InputHireReserveDatetimeActivity.Result) {
    LogUtils().d("orderId: ${ result.orderId }")

    // The order id is rewrapped in this screen's own Result type under its own KEY, so the caller
    // never reads the date and time screen's classes.
    val now = SelectGolfPackActivity.Result().apply {
      this.orderId = result.orderId
    }

    // resultをセット
    setResult(Activity.RESULT_OK, Intent().putExtra(SelectGolfPackActivity.Result.KEY, now))

    this.finish()

  }

  private fun backActivity() {
    LogUtils().d()

    // On cancel the Result carries an empty orderId.
    val now = Result()

    // resultをセット
    setResult(Activity.RESULT_CANCELED, Intent().putExtra(Result.KEY, now))

    this.finish()
  }

  override fun onBackPressed() {
    LogUtils().d()

    // The default back handling is replaced, so this screen always finishes with RESULT_CANCELED
    // and a Result extra.
    backActivity()
  }

}
