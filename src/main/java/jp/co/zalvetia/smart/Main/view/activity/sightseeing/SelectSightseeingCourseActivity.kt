/*
 * Shows the list of sightseeing course types for a taxi hire order and passes the order request on
 * to the screen for the chosen course. onCreate restores or reads Args, then builds the list from
 * a string-array resource and drops the sightseeing-course entry when the company master does not
 * enable that service. A tap sets the order type on the shared dispatch request and launches a
 * sub-screen through one of the launchers. When a sub-screen returns RESULT_OK, its orderId is
 * copied into this screen's Result and the screen finishes, so the caller gets the order id; going
 * back returns RESULT_CANCELED instead.
 */
package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.Serializable

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.OnItemClickListener
import jp.co.zalvetia.smart.Main.controller.listcontroller.courselist.CourseAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult
import jp.co.zalvetia.smart.Main.model.sightseeing.CourseType
import jp.co.zalvetia.smart.Main.view.activity.common.InputHireReserveDatetimeActivity

/**
 * Implements OnItemClickListener so the CourseAdapter can report taps back to onItemClickListener
 * with the row position.
 */
class SelectSightseeingCourseActivity : BaseActivity() , OnItemClickListener{
    /**
     * Set by restoreInstanceState, which runs before any other method reads it; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var args: Args
    /**
     * Filled once by initializeAreaList and given to the adapter; onItemClickListener indexes it
     * with the adapter's position, so both must keep the same order.
     */
    private var courseList = arrayListOf<CourseType>()

    /**
     * 観光ルート確定画面から戻ってきたことをキャッチして情報を処理する
     */
    private val sightseeingRouteLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result:ActivityResult? ->
        if (result?.resultCode == Activity.RESULT_OK) {
            // The launchers are property initializers, so they are registered before the activity
            // starts, as registerForActivityResult requires.
            LogUtils().d("RESULT_OK")
            val data = result.data
            // A RESULT_OK intent without data or without this extra fails at the !! or the cast
            // instead of being ignored.
            val subData: CheckSightseeingRouteActivity.Result = data!!.getSerializableExtra(CheckSightseeingRouteActivity.Result.KEY) as CheckSightseeingRouteActivity.Result

            // 呼び元画面に結果を返す
            backActivityNextSightseeingRoute(subData)

        }else if(result?.resultCode == Activity.RESULT_CANCELED){
            // 何もしない
        }
    }

    /**
     * モデルコース選択画面から戻ってきたことをキャッチして情報を処理する
     */
    private val modelCourseLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result:ActivityResult? ->
        if (result?.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            val data = result.data
            // Same handling as the route launcher, but for the result of the model course screen.
            val subData: SelectModelCourseActivity.Result = data!!.getSerializableExtra(SelectModelCourseActivity.Result.KEY) as SelectModelCourseActivity.Result

            // 呼び元画面に結果を返す
            backActivityNextModelCourse(subData)

        }else if(result?.resultCode == Activity.RESULT_CANCELED){
            // 何もしない
        }
    }

    /**
     * フリープラン画面から戻ってきたことをキャッチして情報を処理する
     */
    private val freePlanLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result:ActivityResult? ->
        if (result?.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            val data = result.data
            // Same handling for the result of the reservation info screen.
            val subData: InputSightseeingReservationInfoActivity.Result = data!!.getSerializableExtra(InputSightseeingReservationInfoActivity.Result.KEY) as InputSightseeingReservationInfoActivity.Result

            // 呼び元画面に結果を返す
            backActivityNextFreePlan(subData)

        }else if(result?.resultCode == Activity.RESULT_CANCELED){
            // 何もしない

        }
    }

    /**
     * 予約日時入力画面から戻ってきたことをキャッチして情報を処理する
     */
    private val reserveDatetimelauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result:ActivityResult? ->
        if (result?.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            val data = result.data
            // The sightseeing-course and free-plan list items both come back through this
            // launcher.
            val subData: InputHireReserveDatetimeActivity.Result = data!!.getSerializableExtra(InputHireReserveDatetimeActivity.Result.KEY) as InputHireReserveDatetimeActivity.Result

            // 呼び元画面に結果を返す
            backActivityNextReserveDatetime(subData)

        }else if(result?.resultCode == Activity.RESULT_CANCELED){
            // 何もしない

        }
    }

    /**
     * 生成時
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Logs whether this is a first start or a recreation, based on whether a saved Bundle
        // exists.
        LogUtils().d(if (savedInstanceState == null) "first" else "restore")
        super.onCreate(savedInstanceState)
        // Must run before initializeAreaList, which reads args to find the company code.
        restoreInstanceState(savedInstanceState)
        setContentView(R.layout.select_course_layout)
        setTabHeader(getString(R.string.select_sightseeing_course), Constans.HEADER_TYPE.SIGHTSEEING)
        CommonFunction.menuHide(this)

        // 戻るボタン
        backButton.setOnSingleClickListener { onBackPressed() }

        // セクション見出しを追加する
        val sectionLayout = findViewById<View>(R.id.LinearLayoutSection) as LinearLayout
        // Inflates the section header into LinearLayoutSection, so the section views looked up
        // below exist only after this call.
        layoutInflater.inflate(R.layout.select_list_section, sectionLayout)
        findViewById<LinearLayout>(R.id.list_section).setBackgroundColor(getColor(R.color.color_FBE2E6))
        val sectionTitle = findViewById<TextView>(R.id.section_title)
        sectionTitle.setTextColor(getColor(R.color.color_EB6D80))
        sectionTitle.setText(R.string.section_sightseeingCourse)

        // Runs on every onCreate, including recreation, so courseList is rebuilt rather than
        // restored from the Bundle.
        initializeAreaList()
    }

/*
 * カスタムメソッド定義
 */

    /**
     * デバッグ用データセット
     */
    private fun setDebugData(){
        // Marks the order as a sightseeing course and jumps straight to the reservation date
        // screen, skipping the list.
        LogUtils().d()
        // 配車要求情報(POSTパラメータ)がnullの可能性はないので何もしないで進める
        // itemIdを「観光コース」に設定
        args.hireOrderDispatchRequest!!.hireOrderDispatch.orderType = Constans.API_ITEM_ID.ITEM_ID_SIGHTSEEING_COURSE.value

        nextActivityReserveDatetime() //予約日時選択画面呼び出し
    }

    /**
     * 会社マスタを抽出する
     */
    private fun findCompanyMaster(companyCode: String): GetAppMasterResult.TaxiCompanies {
        // DBから会社マスタを取得する
        val resultObject = ActivityList.getMaster(this@SelectSightseeingCourseActivity)
        // 会社一覧を取得する
        val companyList = resultObject.response!!.taxiCompanies
        // 一致する会社マスタを探して返却する
        val myCompany = companyList!!.firstOrNull { it.taxiCompanyCode == companyCode }
        // Throws NullPointerException when no company in the master has this code, and likewise
        // when the master has no response or company list.
        return myCompany!!
    }

    /**
     * 指定した会社が観光コース作成を利用可能かをBooleanでかえす
     * @param companyCode: 会社コード
     * 戻り値：true:利用可能 false:利用不可
     */
    private fun onSightseeingCourseCreationEnabled(companyCode: String): Boolean{
        // Result: true only if the company has a service with the sightseeing-course-creation id
        // and its enabled flag is set; a missing services list or a missing service gives false.
        LogUtils().d()
        // 会社マスタから自分の会社情報を探す
        val services = findCompanyMaster(companyCode).services

        // 会社がサービスを保持しているか判定する
        if (services != null) {
            // 保持しているサービスの中から[観光コース作成利用可能フラグ]を探す
            val myService = services.firstOrNull { it.serviceId == Constans.SERVICE_ID.SIGHTSEEING_COURSE_CREATION.value }
            // 対象の[観光コース作成利用可能フラグ]が存在しない場合はfalseを返す
            return myService?.enabled ?: false
        } else {
            // 会社マスタにserviceフラグがない場合も処理としては正常とする
            return false
        }
    }

    /**
     * 復元処理
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?){
        // A saved BackUpData takes priority over the intent, so a recreated screen keeps the args
        // saved by onSaveInstanceState, including any orderType already set.
        LogUtils().d()
        // Bundleが存在し、バックアップデータも存在する場合
        if(savedInstanceState != null && savedInstanceState.keySet().contains(BackUpData.KEY)){
            // バックアップデータを取得
            val backUpData:BackUpData = (savedInstanceState.getSerializable(BackUpData.KEY)) as BackUpData
            // 別画面からの復帰
            args = backUpData.args!!
            // Returning here skips reading the intent and resetInputData on recreation.
            return
        }

        // 前画面からの送信データを取得
        args = (intent.getSerializableExtra(Args.KEY)) as Args

        // 入力情報取得
        resetInputData()

    }

    /**
     * 入力情報取得
     */
    private fun resetInputData(){
        LogUtils().d()
    }

    /**
     * リスト表示データ初期化
     */
    private fun initializeAreaList(){
        LogUtils().d()

        // 観光コース作成利用可能か確認
        val enabled = onSightseeingCourseCreationEnabled(args.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)

        // Each entry is one comma-separated record; the split below relies on that format.
        val list = resources.getStringArray(R.array.lst_coursetype);
        for (tag in list) {
            // Fields are id, display name and image name in that order; for example "3,Name,img"
            // gives typeId 3. A non-numeric id throws NumberFormatException, and fewer than three
            // fields throws an index exception.
            val data = tag.split(",")
            val course: CourseType = CourseType()
            course.typeId = Integer.parseInt(data[0])
            course.typeName = data[1]
            course.imageName = data[2]

            // 観光コース作成が利用不可の場合は観光コースのみリストから除外する
            if(course.typeId == Constans.COURSE_TYPE.SIGHTSEEING_COURSE.value && enabled == false){
                continue
            }

            courseList.add(course)
        }

        // リスト表示をセットする
        val listView = findViewById<RecyclerView>(R.id.listViewCourseSelect)

        // Vertical list; the decoration below takes its orientation from a second default
        // LinearLayoutManager, which is also vertical.
        val linearLayoutManager = LinearLayoutManager(this)
        listView.layoutManager = linearLayoutManager
        val dividerDrawable = getDrawable(R.drawable.list_divider)
        val dividerMargin = resources.getDimensionPixelSize(R.dimen.list_divider_margin)
        // Insets the divider by list_divider_margin on the left and right only.
        val insetDivider = InsetDrawable(dividerDrawable, dividerMargin, 0, dividerMargin, 0)
        val dividerItemDecoration = DividerItemDecoration(this, LinearLayoutManager(this).orientation)
        dividerItemDecoration.setDrawable(insetDivider)
        listView.addItemDecoration(dividerItemDecoration)

        // The adapter gets the filtered courseList and this activity as its click listener before
        // it is attached to the RecyclerView.
        val courseAdapter: CourseAdapter = CourseAdapter()

        courseAdapter.list = courseList
        courseAdapter.setOnItemClickListener(this)
        listView.adapter = courseAdapter
    }

    /**
     * 非アクティブ時
     */
    override fun onSaveInstanceState(outState: Bundle){
        // Saves args so restoreInstanceState can reuse them after the activity is recreated.
        LogUtils().d()
        super.onSaveInstanceState(outState)
        // 入力データバックアップ
        // web通信パラメータを取得
        val backUpData = BackUpData()
        // This stores a reference to the live args rather than a copy.
        backUpData.args = args
        // Because the object is shared, this also sets firstFlag on the args this screen is still
        // using.
        backUpData.args!!.firstFlag = true

        // 退避
        outState.putSerializable(BackUpData.KEY, backUpData)
    }

/*
 * リスナーなど
 */

    /**
     *　選択
     */
    override fun onItemClickListener(v: View, pos: Int) {
        // pos is an index into courseList, in the order the adapter shows it.
        LogUtils().d(pos.toString())

        // The chosen typeId decides the orderType written into the shared dispatch request; a
        // typeId matching none of the three branches does nothing.
        if(courseList[pos].typeId == Constans.COURSE_TYPE.MODEL_COURSE.value){
            // itemIdを「モデルコース」に設定
            args.hireOrderDispatchRequest!!.hireOrderDispatch.orderType = Constans.API_ITEM_ID.ITEM_ID_MODEL_COURSE.value
            // モデルコース選択画面呼び出し
            nextActivityModelCourse()
        }else if(courseList[pos].typeId == Constans.COURSE_TYPE.SIGHTSEEING_COURSE.value){
            // itemIdを「観光コース」に設定
            args.hireOrderDispatchRequest!!.hireOrderDispatch.orderType = Constans.API_ITEM_ID.ITEM_ID_SIGHTSEEING_COURSE.value

            // The sightseeing course goes to the reservation date screen, not to the route screen.
            nextActivityReserveDatetime()

        }else if(courseList[pos].typeId == Constans.COURSE_TYPE.FREE_PLAN.value){
            // itemIdを「貸切観光」に設定
            args.hireOrderDispatchRequest!!.hireOrderDispatch.orderType = Constans.API_ITEM_ID.ITEM_ID_CHARTER_SIGHTSEEING.value

            // The free plan also goes to the reservation date screen, with the charter sightseeing
            // order type set above.
            nextActivityReserveDatetime()
        }

    }

    /**
     * 次画面：観光ルート確定画面
     */
    private fun nextActivitySightseeingRoute(){
        LogUtils().d()
        // Uses activity id 0 and marks the target as a first visit so it starts from these args.
        val data: CheckSightseeingRouteActivity.Args = CheckSightseeingRouteActivity.Args(0)
        // 最初の画面ということにする
        data.firstFlag = true
        // パラメータ設定
        data.hireOrderDispatchRequest = args.hireOrderDispatchRequest
        // Passes the same request object on, so the next screen sees the orderType set in
        // onItemClickListener.
        data.hireCarTypesObject =  args.hireCarTypesObject

        // 次画面呼び出し
        val intent = Intent(this@SelectSightseeingCourseActivity, CheckSightseeingRouteActivity::class.java)
        // 各画面から遷移をするときは前画面からの情報が必須なので、共通クラスのintentにデータを格納する
        intent.putExtra(CheckSightseeingRouteActivity.Args.KEY, data)

        // 次画面から戻ってきた際に、呼び元へ遷移をするためのstartActivityを利用する
        sightseeingRouteLauncher.launch(intent)
    }

    /**
     * サブ画面の終了処理に伴い、呼び元画面の結果受取処理を行う
     * @param subData:観光ルート確定画面からの結果
     */
    private fun backActivityNextSightseeingRoute(subData: CheckSightseeingRouteActivity.Result){
        // 呼び元画面(SelectSightseeingCourseActivity)の処理を行う
        LogUtils().d("orderId: " + subData.orderId)
        // Builds a new Result holding only the orderId returned by the sub-screen.
        val result = Result()
        result.orderId = subData!!.orderId

        val intent = Intent()
        intent.putExtra(Result.KEY, result)
        setResult(RESULT_OK, intent)

        // Finishing right after setResult sends the order id to this screen's caller.
        finish()
    }


    /**
     * 次画面：モデルコース選択画面
     */
    private fun nextActivityModelCourse(){
        LogUtils().d()
        // Passes the dispatch request and car type list, the same two values the route and free
        // plan screens receive.
        val data: SelectModelCourseActivity.Args = SelectModelCourseActivity.Args(0)
        // 最初の画面ということにする
        data.firstFlag = true
        // パラメータ設定
        data.hireOrderDispatchRequest = args.hireOrderDispatchRequest
        data.hireCarTypesObject =  args.hireCarTypesObject

        // 次画面呼び出し
        val intent = Intent(this@SelectSightseeingCourseActivity, SelectModelCourseActivity::class.java)

        // 各画面から遷移をするときは前画面からの情報が必須なので、共通クラスのintentにデータを格納する
        intent.putExtra(SelectModelCourseActivity.Args.KEY, data)

        // 次画面から戻ってきた際に、呼び元へ遷移をするためのstartActivityを利用する
        modelCourseLauncher.launch(intent)
    }

    /**
     * サブ画面の終了処理に伴い、呼び元画面の結果受取処理を行う
     * @param subData:モデルコース選択画面からの結果
     */
    private fun backActivityNextModelCourse(subData: SelectModelCourseActivity.Result){
        // 呼び元画面(SelectSightseeingCourseActivity)の処理を行う
        LogUtils().d("orderId: " + subData.orderId)
        val result = Result()
        // Copies the orderId from the model course result.
        result.orderId = subData!!.orderId

        val intent = Intent()
        intent.putExtra(Result.KEY, result)
        setResult(RESULT_OK, intent)

        finish()
    }

    /**
     * 次画面：フリープラン
     */
    private fun nextActivityFreePlan(){
        LogUtils().d()
        // Built like the other sub-screen args, with firstFlag true so the reservation info screen
        // starts fresh.
        val data: InputSightseeingReservationInfoActivity.Args = InputSightseeingReservationInfoActivity.Args(0)
        // 最初の画面ということにする
        data.firstFlag = true
        // パラメータ設定
        data.hireOrderDispatchRequest = args.hireOrderDispatchRequest
        data.hireCarTypesObject =  args.hireCarTypesObject

        // 次画面呼び出し
        val intent = Intent(this@SelectSightseeingCourseActivity, InputSightseeingReservationInfoActivity::class.java)

        // 各画面から遷移をするときは前画面からの情報が必須なので、共通クラスのintentにデータを格納する
        intent.putExtra(InputSightseeingReservationInfoActivity.Args.KEY, data)

        // 次画面から戻ってきた際に、呼び元へ遷移をするためのstartActivityを利用する
        freePlanLauncher.launch(intent)
    }

    /**
     * サブ画面の終了処理に伴い、呼び元画面の結果受取処理を行う
     * @param subData:フリープラン画面からの結果
     */
    private fun backActivityNextFreePlan(subData: InputSightseeingReservationInfoActivity.Result){
        // 呼び元画面(SelectSightseeingCourseActivity)の処理を行う
        LogUtils().d("orderId: " + subData.orderId)
        val result = Result()
        // Copies the orderId from the reservation info result.
        result.orderId = subData!!.orderId

        val intent = Intent()
        intent.putExtra(Result.KEY, result)
        setResult(RESULT_OK, intent)

        finish()
    }

    /**
     * 次画面：予約日時入力画面
     */
    private fun nextActivityReserveDatetime(){
        LogUtils().d()
        // Unlike the other sub-screens, no car type list is passed here; instead the screen gets
        // display settings for the sightseeing header and explanation text.
        val data: InputHireReserveDatetimeActivity.Args = InputHireReserveDatetimeActivity.Args(0)
        // 最初の画面ということにする
        data.firstFlag = true
        // パラメータ設定
        data.hireOrderDispatchRequest = args.hireOrderDispatchRequest
        data.explanation = getString(R.string.sightseeinghire_inputhirereservedatetime_label_explain)
        // A fixed type name passed to the reservation date screen together with the explanation
        // text.
        data.typeName = "SightseeingHire"
        data.headerType = Constans.HEADER_TYPE.SIGHTSEEING

        // 次画面呼び出し
        val intent = Intent(this@SelectSightseeingCourseActivity, InputHireReserveDatetimeActivity::class.java)

        // 各画面から遷移をするときは前画面からの情報が必須なので、共通クラスのintentにデータを格納する
        intent.putExtra(InputHireReserveDatetimeActivity.Args.KEY, data)

        // 次画面から戻ってきた際に、呼び元へ遷移をするためのstartActivityを利用する
        reserveDatetimelauncher.launch(intent)
    }

    /**
     * サブ画面の終了処理に伴い、呼び元画面の結果受取処理を行う
     * @param subData:予約日時入力画面からの結果
     */
    private fun backActivityNextReserveDatetime(subData: InputHireReserveDatetimeActivity.Result){
        // 呼び元画面(SelectSightseeingCourseActivity)の処理を行う
        LogUtils().d("orderId: " + subData.orderId)
        val result = Result()
        // Copies the orderId from the reservation date result into this screen's Result.
        result.orderId = subData!!.orderId

        val intent = Intent()
        intent.putExtra(Result.KEY, result)
        setResult(RESULT_OK, intent)

        finish()
    }



    /**
     * 前画面に戻る
     */
    private fun backActivity() {
        LogUtils().d()
        // The orderId keeps its default "" because no order was made.
        val result = Result()

        val intent = Intent()
        intent.putExtra(Result.KEY, result)
        // The cancel still carries a Result extra, so the caller can read Result.KEY on cancel as
        // well.
        setResult(RESULT_CANCELED, intent)

        finish()
    }

    /**
     * 「戻る」ボタン押下時処理
     */
    override fun onBackPressed() {
        LogUtils().d()
        // Both the system back action and the header back button come here, so both return
        // RESULT_CANCELED.
        backActivity()
    }


    /**
     * Input this screen expects from its caller under KEY, and also the object saved inside
     * BackUpData.
     */
    class Args(activityId: Int = 0): CommonArgs.BaseArgs(activityId){
        override var activityID: Int = activityId
        /**
         * Set to true again whenever the state is saved in onSaveInstanceState.
         */
        var firstFlag:Boolean = true

        // 車種リスト情報
        var hireCarTypesObject: GetCarTypesResult.HireCarTypesObject?= null
        // 配車要求情報（HireOrderDispatch）
        var hireOrderDispatchRequest : HireOrderDispatchRequest? = null

        companion object{
            /**
             * Extra key the caller must use when putting Args into the intent;
             * restoreInstanceState reads it.
             */
            const val KEY = "SelectSightseeingCourseActivity.SendData"
        }
    }

    /**
     * Result returned to the caller under KEY, with RESULT_OK after a sub-screen finishes or
     * RESULT_CANCELED on back.
     */
    class Result(): Serializable{
        companion object{
            const val KEY = "SelectSightseeingCourseActivity.Result"
        }
        /**
         * Empty unless a sub-screen returned an order id.
         */
        var orderId: String = ""        //配車ID
    }

    /**
     * 画面復帰時に内容を破棄させないためのバックアップデータ
     */
    class BackUpData : Serializable{
        /**
         * Bundle key for the saved state; restoreInstanceState checks for it before reading the
         * intent.
         */
        companion object{
            const val KEY = "SelectSightseeingCourseActivity.BackUp"
        }
        /**
         * Holds the args to restore; restoreInstanceState applies !! to it, so it must be set
         * before the backup is saved.
         */
        var args: Args?= null
    }

}
