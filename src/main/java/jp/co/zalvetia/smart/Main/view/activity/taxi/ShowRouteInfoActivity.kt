/*
 * Shows candidate taxi routes for a dispatch order and passes the chosen one on to the order input
 * screen. On the first onResume, getRouteInfoForSetFragment asks GetRouteStatusManager for a
 * toll-road route. If that route carries a prearranged fare, a second request without the toll
 * road follows, and getRouteStatusCallback collects the responses in routeInfoList. setFragment
 * then adds one ShowRouteInfoFragment per list entry. A selection made through
 * getSelectedRouteInfo writes fare type, route id and toll use into the shared ShowRouteInfoArgs
 * and launches InputOrderInfoActivity, whose result either finishes this screen with the order id
 * or replaces the dispatch request.
 */
package jp.co.zalvetia.smart.Main.view.activity.taxi

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts

import java.io.Serializable

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetRouteStatusManager
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetRouteStatusRequest
import jp.co.zalvetia.smart.Main.model.api.GetRouteStatusResult
import jp.co.zalvetia.smart.Main.model.api.common.Location
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchRequest
import jp.co.zalvetia.smart.Main.view.fragment.ShowRouteInfoFragment

class ShowRouteInfoActivity: BaseActivity() {
    /**
     * Outcome of one route request as reported by getRouteStatusCallback. SUCCESS lets the
     * fragments be built, FAILED closes the screen via onBackPressed after the error dialog is
     * closed, and NEXT_NOT_USE_TOLL_ROAD asks the caller to make a second request without the toll
     * road.
     */
    enum class GetRouteStatusResultStatus { SUCCESS, FAILED, NEXT_NOT_USE_TOLL_ROAD }
    /**
     * Result returned to the caller under KEY. On success only orderId is set and on cancel only
     * orderDispatchRequest, so a cancelling caller gets back the request as edited here.
     */
    class ShowRouteInfoResult : Serializable {
        companion object {
            const val KEY: String = "ShowRouteInfoResult"
        }
        var orderId: String? = null     //オーダID
        var orderDispatchRequest: OrderDispatchRequest? = null
    }

    private var showRouteInfoArgs: ShowRouteInfoArgs? = null
    /**
     * Routes shown as fragments, in order. It is filled only by getRouteStatusCallback and read by
     * setFragment, which adds one fragment per entry.
     */
    private val routeInfoList = mutableListOf<GetRouteStatusResult.GetRouteStatusResponseObject>()
    // onResume()でフラグメント追加処理をするがかぶる事があるのでこのフラグを使って回避する
    private var fragmentCommitted = false
    // 経路取得中はonResume()で再取得しないためのフラグ
    private var routeLookupPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d("onCreate: ")
        super.onCreate(savedInstanceState)

        // リカバリー時の処理.
        restoreInstanceState(savedInstanceState)

        setContentView(R.layout.show_routeinfo_layout)
        setTabHeader(getString(R.string.show_route_info), Constans.HEADER_TYPE.TAXI)
        CommonFunction.menuHide(this)

        backButton.setOnSingleClickListener {
            onBackPressed()
        }
    }

    /**
     * A saved BackUpData wins over the launch intent, so edits made to the dispatch request before
     * recreation are kept. The intent must carry ShowRouteInfoArgs under its KEY, since a missing
     * extra fails the non-null cast. fragmentCommitted is restored too, while routeLookupPending
     * always starts false.
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d()
        if (savedInstanceState == null || !savedInstanceState.keySet().contains(BackUpData.KEY)) {
            val args = intent.getSerializableExtra(ShowRouteInfoArgs.KEY) as ShowRouteInfoArgs
            showRouteInfoArgs = args
        } else {
            val backUp = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            showRouteInfoArgs = backUp.args
            fragmentCommitted = backUp.fragmentCommitted
        }
    }

    /**
     * Runs at most two requests in a row and shows the fragments once they succeed. Example: a
     * toll route with a prearranged fare leaves two copies of it in routeInfoList, the second
     * request appends the toll-free route, and setFragment gets three entries. A toll route
     * without a prearranged fare ends after one request with one entry.
     */
    private fun getRouteInfoForSetFragment() {
        LogUtils().d()
        // 配車日時取得
        val pickupDate = if (showRouteInfoArgs?.orderDispatchRequest?.orderDispatch?.reserveDate == null) {
            Utils.orderTimeToIso(Utils.getJapanNow())
        } else {
            showRouteInfoArgs?.orderDispatchRequest?.orderDispatch?.reserveDate!!
        }

        // Set before the request starts so an onResume that fires during the lookup does not start
        // a second one. The lookup ends either in setFragment or in finishing the screen.
        routeLookupPending = true
        Utils.showProgress(this@ShowRouteInfoActivity, layoutInflater)
        // 有料道路ありの経路を検索
        LogUtils().d("有料道路あり取得開始:")
        getRouteStatus(pickupDate, Constans.USE_TOLL_ROAD.USE.value) { result ->
            when (result) {
                GetRouteStatusResultStatus.SUCCESS          -> {
                    Utils.dismissProgress()
                    setFragment()
                }
                GetRouteStatusResultStatus.FAILED           -> {
                    onBackPressed()
                }
                GetRouteStatusResultStatus.NEXT_NOT_USE_TOLL_ROAD -> {
                    // 有料道路なしの経路検索
                    LogUtils().d("有料道路なし取得開始:")
                    // Only SUCCESS and FAILED are handled here. getRouteStatusCallback returns
                    // NEXT_NOT_USE_TOLL_ROAD only for a response that reports toll-road use
                    // together with a prearranged fare.
                    getRouteStatus(pickupDate, Constans.USE_TOLL_ROAD.NOT_USE.value) { result ->
                        when (result) {
                            GetRouteStatusResultStatus.SUCCESS -> {
                                Utils.dismissProgress()
                                setFragment()
                            }
                            GetRouteStatusResultStatus.FAILED  -> {
                                onBackPressed()
                            }
                            else -> {
                                // GetRouteStatusResultStatus.NEXT_NOT_USE_TOLL_ROAD
                                // ここでは戻ってこない
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one route request and hands the answer to getRouteStatusCallback, which reports back
     * through callback. The order must list at least one company code, of which only the first is
     * sent. Both departure and destination need a locationPoint, or the non-null assertions throw.
     */
    private fun getRouteStatus(pickupDate: String, useTollRoad: Boolean, callback: (result: GetRouteStatusResultStatus) -> Unit) {
        LogUtils().d()
        // SharedPreferencesの読み込み
        val mSharedPreferences = this.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)

        // APIのRequestの作成
        val request = GetRouteStatusRequest()
        request.getRouteStatus.appCompanyCode = "000001"
        request.getRouteStatus.appKey = "${mSharedPreferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "")}"
        request.getRouteStatus.companyCode = showRouteInfoArgs?.orderDispatchRequest?.orderDispatch?.companyCodes!![0]
        request.getRouteStatus.departure.location = showRouteInfoArgs?.orderDispatchRequest?.orderDispatch?.departure?.locationPoint!!.location
        // destination gets a fresh Location before its location is filled in, while departure is
        // filled in place.
        request.getRouteStatus.destination = Location()
        request.getRouteStatus.destination?.location = showRouteInfoArgs?.orderDispatchRequest?.orderDispatch?.destination?.locationPoint!!.location
        request.getRouteStatus.pickupDate = pickupDate
        request.getRouteStatus.useTollRoad = useTollRoad

        // 非同期処理開始
        GetRouteStatusManager(this@ShowRouteInfoActivity, mSharedPreferences, request) { result ->
            getRouteStatusCallback(result, callback)
        }.startProcess(Constans.PROCESS_NAME.GET_ROUTE_STATUS)
    }

    /**
     * Turns the manager's result into a GetRouteStatusResultStatus. Every error path dismisses the
     * progress dialog and shows an error dialog on the UI thread, and callback(FAILED) runs only
     * when its close button is tapped. Success paths call callback directly on whatever thread the
     * manager uses. Any status other than SUCCESS, FAILED or TIMEOUT does nothing.
     */
    private fun getRouteStatusCallback(result: ConnectionHelper.Companion.Result<GetRouteStatusResult>, callback: (result: GetRouteStatusResultStatus) -> Unit) {
        LogUtils().d()
        val processStatus = result.status
        // Used only for the error title and message; it is null when the order lists no company.
        val failedCompanyCode = showRouteInfoArgs!!.orderDispatchRequest .orderDispatch .companyCodes.firstOrNull()
        // Falls back to OTHER_ERROR when there is no response body, as on an HTTP failure.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (processStatus){
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {

                // The transport succeeded but the API reported failure; data is assumed non-null
                // on SUCCESS.
                if (!result.data!!.success){
                    // API失敗の時の処理.
                    LogUtils().d("API失敗: errorCode = " + result.data!!.errorCode)

                    // プログレスバーを解除.
                    runOnUiThread {
                        Utils.dismissProgress()

                        // エラーダイアログ
                        Utils.showErrorDialog(this@ShowRouteInfoActivity,
                            Utils.getErrorTitle(this@ShowRouteInfoActivity,failedCompanyCode,errorCode),
                            getString(R.string.common_dialog_message_getroutebygoogleerror,
                                Utils.getErrorMessage(this@ShowRouteInfoActivity, failedCompanyCode, errorCode)),
                            getString(R.string.btn_close),
                            { _: DialogInterface?, _: Int ->
                                callback(GetRouteStatusResultStatus.FAILED)
                            })
                    }
                } else {
                    // API成功の処理.
                    if (result.data!!.response != null) {
                        LogUtils().d("API成功:")

                        val routeInfo = result.data!!.response!!
                        // This branch depends on the toll-road use reported in the response, not
                        // on the value sent in the request.
                        if (routeInfo.useTollRoad == Constans.USE_TOLL_ROAD.USE.value) {
                            // 有料道路あり
                            if (null != routeInfo.prearrangedFare || null != routeInfo.prearrangedFareForDisabilities) {
                                // 事前確定料金あり
                                LogUtils().d("事前確定運賃あり:")
                                // The same toll route is added twice, so these two entries differ
                                // only in the index setFragment passes. With the toll-free route
                                // appended by the second request there are three entries, matching
                                // the three categories getSelectedRouteInfo accepts.
                                routeInfoList.clear()
                                routeInfoList.add(routeInfo)
                                routeInfoList.add(routeInfo)
                                callback(GetRouteStatusResultStatus.NEXT_NOT_USE_TOLL_ROAD)
                            } else {
                                // 事前確定料金なし.
                                LogUtils().d("事前確定運賃なし:")
                                // Without a prearranged fare only the toll route is shown, and no
                                // second request is made.
                                routeInfoList.clear()
                                routeInfoList.add(routeInfo)
                                callback(GetRouteStatusResultStatus.SUCCESS)
                            }
                        } else {
                            // 有料道路なし.
                            LogUtils().d("事前確定運賃　有料道路なし:")
                            // Appended without clearing, so after a first request that kept two
                            // toll entries, this route becomes the third.
                            routeInfoList.add(routeInfo)
                            callback(GetRouteStatusResultStatus.SUCCESS)
                        }
                    } else {
                        // API失敗の時の処理.
                        LogUtils().d("API失敗: ")

                        // プログレスバーを解除.
                        runOnUiThread {
                            Utils.dismissProgress()

                            // エラーダイアログ
                            Utils.showErrorDialog(this@ShowRouteInfoActivity,
                                Utils.getErrorTitle(this@ShowRouteInfoActivity,failedCompanyCode,errorCode),
                                getString(R.string.common_dialog_message_getroutebygoogleerror,
                                    Utils.getErrorMessage(this@ShowRouteInfoActivity, failedCompanyCode, errorCode)),
                                getString(R.string.btn_close),
                                { _: DialogInterface?, _: Int ->
                                    callback(GetRouteStatusResultStatus.FAILED)
                                })
                        }
                    }
                }
            }
            // On a transport failure errorCode is OTHER_ERROR unless a response body happens to be
            // present.
            ConnectionHelper.Companion.Result.Status.FAILED  -> {
                // HTTP通信失敗の時の処理.
                LogUtils().d("HTTP失敗:")

                // プログレスバーを解除.
                runOnUiThread {
                    Utils.dismissProgress()

                    // エラーダイアログ
                    Utils.showErrorDialog(this@ShowRouteInfoActivity,
                        Utils.getErrorTitle(this@ShowRouteInfoActivity,failedCompanyCode,errorCode),
                        getString(R.string.common_dialog_message_getroutebygoogleerror,
                            Utils.getErrorMessage(this@ShowRouteInfoActivity, failedCompanyCode, errorCode)),
                        getString(R.string.btn_close),
                        { _: DialogInterface?, _: Int ->
                            callback(GetRouteStatusResultStatus.FAILED)
                        })
                }
            }
            // A timeout uses fixed connection-error texts instead of texts built from the company
            // code and error code.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                // タイムアウトの時の処理.
                LogUtils().d("タイムアウト:")

                // プログレスバーを解除.
                runOnUiThread {
                    Utils.dismissProgress()

                    // エラーダイアログ
                    Utils.showErrorDialog(this@ShowRouteInfoActivity,
                        getString(R.string.common_dialog_title_connecterror),
                        getString(R.string.common_dialog_message_getroutebygoogletimeout,
                            getString(R.string.common_dialog_message_timeout)),
                        getString(R.string.btn_close),
                        { _: DialogInterface?, _: Int ->
                            callback(GetRouteStatusResultStatus.FAILED)
                        })
                }
            }
            else -> {
            }
        }
    }

    /**
     * Adds one ShowRouteInfoFragment per routeInfoList entry into the routeInfoFragment container
     * in a single transaction, run through runOnUiThread. Each fragment gets its position and the
     * total, for example indexes 0, 1 and 2 of 3, plus the order's departure and destination
     * locations.
     */
    fun setFragment() {
        LogUtils().d()
        runOnUiThread {
            // 経路数に応じてメッセージを切り替える
            val tv = findViewById<TextView>(R.id.routeInfoMessageText)
            // The count is taken after all requests have finished, so the three-entry prearranged
            // case always gets message_route.
            if(routeInfoList.size == 1){
                tv.text = getString(R.string.message_route_confirm)
            } else {
                tv.text = getString(R.string.message_route)
            }

            // RouteInfo分フラグメント追加.
            val fragmentManager = supportFragmentManager
            val transaction = fragmentManager.beginTransaction()

            var i = 0
            for (routeInfo in routeInfoList) {
                // ルート情報フラグメント.
                val routeInfoFragment = ShowRouteInfoFragment()

                val routeInfoTotal = routeInfoList.size
                transaction.add(R.id.routeInfoFragment, routeInfoFragment
                    .createInstance(
                        routeInfo,
                        i,
                        routeInfoTotal,
                        showRouteInfoArgs?.orderDispatchRequest?.orderDispatch?.departure?.locationPoint!!.location,
                        showRouteInfoArgs?.orderDispatchRequest?.orderDispatch?.destination?.locationPoint!!.location))
                i++
            }
            transaction.commit()
            // Set only after commit. A request that is still pending is tracked by
            // routeLookupPending, so onResume does not start another one.
            fragmentCommitted = true
        }
    }

    /**
     * Refreshes both addresses on every resume but starts the route lookup only once. It skips the
     * lookup after fragments were committed, including after recreation where the restored flag
     * prevents adding fragments again. It also skips it while a lookup is still running.
     */
    override fun onResume() {
        LogUtils().d("onResume: ")
        super.onResume()
        val tv1: TextView = findViewById(R.id.pickupPoint)
        tv1.text = showRouteInfoArgs?.orderDispatchRequest!!.orderDispatch.departure.displayAddress
        val tv2: TextView = findViewById(R.id.destinationPoint)
        tv2.text = showRouteInfoArgs?.orderDispatchRequest!!.orderDispatch.destination.displayAddress

        if (!fragmentCommitted && !routeLookupPending){
            getRouteInfoForSetFragment()
        }
    }

    /**
     * Records the chosen route and sets the order's fare type, route id and toll use from the
     * category. An unmatched category still stores the route and opens the next screen with those
     * order fields unchanged.
     */
    fun getSelectedRouteInfo(
        selectedRouteInfo: GetRouteStatusResult.GetRouteStatusResponseObject,
        selectedRouteCategory: Int
    ) {
        LogUtils().d()
        showRouteInfoArgs?.routeInfo = selectedRouteInfo

        when (selectedRouteCategory) {
            Constans.ROUTE_INFO_CATEGORY.METER_USE_TOLL_ROAD.id                  -> {
                showRouteInfoArgs?.orderDispatchRequest?.orderDispatch?.fareType = Constans.FARE_TYPE.NORMAL.value
                showRouteInfoArgs?.orderDispatchRequest?.orderDispatch?.routeId = selectedRouteInfo.routeId
                showRouteInfoArgs?.orderDispatchRequest?.orderDispatch?.useTollRoad = Constans.USE_TOLL_ROAD.USE.value
            }
            Constans.ROUTE_INFO_CATEGORY.PREARRANGED_USE_TOLL_ROAD.id            -> {
                showRouteInfoArgs?.orderDispatchRequest?.orderDispatch?.fareType = Constans.FARE_TYPE.PREARRANGED.value
                showRouteInfoArgs?.orderDispatchRequest?.orderDispatch?.routeId = selectedRouteInfo.routeId
                showRouteInfoArgs?.orderDispatchRequest?.orderDispatch?.useTollRoad = Constans.USE_TOLL_ROAD.USE.value
            }
            Constans.ROUTE_INFO_CATEGORY.PREARRANGED_NOT_USE_TOLL_ROAD.id        -> {
                showRouteInfoArgs?.orderDispatchRequest?.orderDispatch?.fareType = Constans.FARE_TYPE.PREARRANGED.value
                showRouteInfoArgs?.orderDispatchRequest?.orderDispatch?.routeId = selectedRouteInfo.routeId
                showRouteInfoArgs?.orderDispatchRequest?.orderDispatch?.useTollRoad = Constans.USE_TOLL_ROAD.NOT_USE.value
            }
        }

        // タクシー料金にて配車依頼画面を表示.
        startInputOrderInfoActivity()
    }

    /**
     * Passes the possibly updated dispatch request and the route stored by getSelectedRouteInfo;
     * firstFlag is set on every launch.
     */
    private fun startInputOrderInfoActivity() {
        val intent = Intent(this, InputOrderInfoActivity::class.java)

        val args = InputOrderInfoActivity.InputOrderInfoArgs(2)

        // 初回のフラグ指定
        args.firstFlag = true

        // ShowRouteInfoActivityからのArgsを指定
        args.orderDispatchRequest = showRouteInfoArgs?.orderDispatchRequest
        args.routeInfo = showRouteInfoArgs!!.routeInfo

        intent.putExtra("InputOrderInfoActivity.SendData", args)
        selectInputOrderInfoActivityLauncher.launch(intent)
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires. RESULT_OK finishes this screen and forwards only the order id.
     * RESULT_CANCELED with data keeps the screen open and adopts the dispatch request edited
     * there, so a later back press returns it.
     */
    private val selectInputOrderInfoActivityLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                // 配車リクエストを行い成功した場合
                val res = result.data!!.getSerializableExtra("InputOrderInfoResult") as InputOrderInfoActivity.InputOrderInfoResult

                val ret = ShowRouteInfoResult()
                ret.orderId = res.orderId

                val data = Intent()
                data.putExtra(ShowRouteInfoResult.KEY, ret)
                setResult(RESULT_OK, data)
                finish()
            } else if (result.resultCode == RESULT_CANCELED) {
                // 配車依頼画面がキャンセルで戻った場合
                if (result.data != null) {
                    val res = result.data!!.getSerializableExtra("InputOrderInfoResult") as InputOrderInfoActivity.InputOrderInfoResult
                    showRouteInfoArgs!!.orderDispatchRequest = res.orderDispatchRequest!!
                }
            }
        }

    /**
     * Launch arguments, also kept in BackUpData. orderDispatchRequest is changed in place by
     * getSelectedRouteInfo and replaced when the input screen is cancelled with data.
     */
    class ShowRouteInfoArgs: CommonArgs.BaseArgs {
        companion object {
            const val KEY: String = "ShowRouteInfoActivity.SendData"
        }
        override var activityID: Int
        var orderDispatchRequest: OrderDispatchRequest = OrderDispatchRequest()  // 配車リクエスト
        var routeInfo: GetRouteStatusResult.GetRouteStatusResponseObject ? = null       // ルート情報

        constructor(id: Int) : super(id) {
            activityID = id
        }
    }

    /**
     * Saves args and fragmentCommitted but not routeInfoList or routeLookupPending. A lookup still
     * running at recreation is therefore started again, since both flags are false in the new
     * instance.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d("onSaveInstanceState: ")
        super.onSaveInstanceState(outState)
        // 画面破棄時の保持情報
        val backUp = BackUpData()
        backUp.args = showRouteInfoArgs
        backUp.fragmentCommitted = fragmentCommitted
        outState.putSerializable(BackUpData.KEY, backUp)
    }

    class BackUpData : Serializable {
        companion object {
            const val KEY = "ShowRouteInfoActivity.BackUp"
        }
        var args: ShowRouteInfoArgs? = null
        var fragmentCommitted: Boolean = false
    }

    /**
     * Also serves as the exit for a failed lookup. It returns RESULT_CANCELED with the current
     * dispatch request, so the caller sees any fare or route fields already set here.
     */
    override fun onBackPressed() {
        LogUtils().d("onBackPressed: ")
        val res = ShowRouteInfoResult()
        res.orderDispatchRequest = showRouteInfoArgs!!.orderDispatchRequest
        val retIntent = Intent()
        retIntent.putExtra(ShowRouteInfoResult.KEY, res)
        setResult(RESULT_CANCELED, retIntent)
        finish()
    }
}
