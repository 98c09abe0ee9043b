/*
 * Shows the route and fare for an order's trip and lets the user confirm it, toggle toll-road use
 * or leave. Its state is showRouteInfoArgs, which comes from the launching intent or the saved
 * bundle. onCreate wires the views, then getRouteInfoForSetFragment asks GetRouteStatusManager for
 * a route at the pickup time. getRouteStatusCallback stores the route or shows an error dialog,
 * and setFragment turns the stored routes into fragments. Confirming a route writes fare type,
 * route id and toll flag into the order and returns RESULT_OK; back and reset return
 * RESULT_CANCELED with the order and toll flag.
 */
package jp.co.zalvetia.smart.Main.view.activity.faresearch

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.fragment.app.FragmentTransaction

import java.io.Serializable
import java.util.ArrayList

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
import jp.co.zalvetia.smart.Main.view.fragment.FareShowRouteInfoFragment

/**
 * 運賃表示画面
 */
class FareShowRouteInfoActivity : BaseActivity() {

    // このアクティビティで扱う引き数情報
    private var showRouteInfoArgs: ShowRouteInfoArgs? = null

    // 取得したルート情報
    private val routeInfoList: MutableList<GetRouteStatusResult.GetRouteStatusResponseObject> = ArrayList()

    /**
     * 運賃表示画面内での運賃情報取得の状態模擬クラス
     */
    enum class GetRouteStatusResultStatus {
        // getRouteInfoForSetFragment shows fragments on SUCCESS and treats every other value as a
        // reason to leave the screen; getRouteStatusCallback only ever passes SUCCESS or FAILED.
        SUCCESS,
        FAILED,
        NEXT_NOT_USE_TOLL_ROAD
    }

    /**
     * onCreate Activity起動時に実行
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()
        super.onCreate(savedInstanceState)
        // Must run before the views are wired, because the switch setup below dereferences
        // showRouteInfoArgs with !! and would throw if it were still null.
        restoreInstanceState(savedInstanceState)
        setContentView(R.layout.show_route_fare_layout)

        // トップヘッダーの設定
        setTabHeader(getString(R.string.show_fare_search), Constans.HEADER_TYPE.TAXI)

        // メニュー復帰(非表示)
        CommonFunction.menuHide(this)

        // 戻るボタンを表示
        getBackButton().setOnSingleClickListener {
            onBackPressed()
        }

        // 有料道路使用トグル
        val linearLayout = findViewById<LinearLayout>(R.id.optionCheck)
        val switch = findViewById<Switch>(R.id.optionSwitch)
        // A tap on the row and a tap on the switch both end in showFareInfo, which refetches the
        // route with the new toll setting.
        setOptionCheckOnClickListener(linearLayout, switch)

        // 有料道路使用切り替え
        switch.isChecked = showRouteInfoArgs!!.isTollRoad


        // 運賃リセットリンク設定
        val resetFareButton = findViewById<TextView>(R.id.resetFareButton)
        // Reset leaves the screen with RESULT_CANCELED like back does, but also sets isTopBack in
        // the result.
        setResetFareButtonOnClickListener(resetFareButton)

        // 注文ボタン設定
        val orderButton = findViewById<TextView>(R.id.orderButton)
        setOrderButtonOnClickListener(orderButton)

        // 画面初期表示時、またはルート情報がない場合に実行
        if (savedInstanceState == null || routeInfoList.isEmpty()) {
            // The route list is not kept across recreation, so it is fetched again; setFragment
            // replaces any route fragments the fragment manager restored.
            getRouteInfoForSetFragment()
        }
    }

    /**
     * Activity復帰時に実行
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d()
        // savedInstanceStateがnullでなく、Bundle内に値が保存されている場合のみ復帰
        if (savedInstanceState != null && savedInstanceState.keySet().contains(BackUpData.KEY)) {
            // Saved BackUpData takes precedence over the intent extra, so a toll toggle or route
            // choice made before recreation is kept; with no saved data the args are read from the
            // intent under ShowRouteInfoArgs.KEY.
            this.showRouteInfoArgs = (savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData).args
            return
        }

        // 復帰対象データがない場合は初期化
        this.showRouteInfoArgs = intent.getSerializableExtra(ShowRouteInfoArgs.KEY) as ShowRouteInfoArgs
    }

    /**
     *  遷移元の指定ルート情報を取得
     */
    private fun getRouteInfoForSetFragment() {
        LogUtils().d()
        // The reservation date is used when the order has one; otherwise the current Japan time is
        // converted to ISO form by Utils.orderTimeToIso, so a request made now asks for a route
        // starting now.
        val pickupDate :String =
                if(this.showRouteInfoArgs?.orderDispatchRequest?.orderDispatch?.reserveDate != null) this.showRouteInfoArgs?.orderDispatchRequest?.orderDispatch?.reserveDate!!
                else Utils.orderTimeToIso(Utils.getJapanNow())
        // Maps the boolean toll flag in the args to the USE or NOT_USE value the request field
        // expects.
        var isUseTollRoad: Boolean = if (this.showRouteInfoArgs!!.isTollRoad ) Constans.USE_TOLL_ROAD.USE.value //有料使う
        else Constans.USE_TOLL_ROAD.NOT_USE.value //有料使わない
        // 指定ルート取得 (プログレス表示)
        Utils.showProgress(this, layoutInflater)

        // On SUCCESS the progress is dismissed and fragments are rebuilt on the UI thread. FAILED
        // only arrives after the user closes the error dialog, and it leaves the screen through
        // onBackPressed with RESULT_CANCELED.
        getRouteStatus(pickupDate,isUseTollRoad) {
            when (it) {
                GetRouteStatusResultStatus.SUCCESS -> {
                    runOnUiThread {
                        Utils.dismissProgress()
                        setFragment()
                    }

                }
                else -> {
                    onBackPressed()
                }
            }
        }
    }

    /**
     *  指定ルート情報取得
     *
     *  @param pickupDate 世界時(ISO8601形式)
     */
    private fun getRouteStatus(pickupDate: String, isUseTollRoad:Boolean, callback: (GetRouteStatusResultStatus) -> Unit) {
        LogUtils().d()
        // If no app key was stored in these preferences, the getString default is sent in the
        // request.
        val preferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val getRouteStatusRequest = GetRouteStatusRequest()
        getRouteStatusRequest.getRouteStatus.appCompanyCode = "000001"
        getRouteStatusRequest.getRouteStatus.appKey = preferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
        // Only the first company code is sent; an empty companyCodes list makes [0] throw before
        // any request is made.
        getRouteStatusRequest.getRouteStatus.companyCode = this.showRouteInfoArgs?.orderDispatchRequest?.orderDispatch?.companyCodes!![0]
        // 出発地
        getRouteStatusRequest.getRouteStatus.departure.location = this.showRouteInfoArgs?.orderDispatchRequest?.orderDispatch?.departure?.locationPoint!!.location
        // 目的地
        getRouteStatusRequest.getRouteStatus.destination = Location()
        // A fresh Location is created and given a copy of the order's destination location; a null
        // destination locationPoint throws here.
        getRouteStatusRequest.getRouteStatus.destination?.let { it.location = this.showRouteInfoArgs?.orderDispatchRequest?.orderDispatch?.destination?.locationPoint!!.location }
        // 予約日
        getRouteStatusRequest.getRouteStatus.pickupDate = pickupDate
        // 有料道路使う
        getRouteStatusRequest.getRouteStatus.useTollRoad = isUseTollRoad

        // The manager receives its own preferences handle and the built request. Its result goes
        // to getRouteStatusCallback, which receives this method's callback unchanged and decides
        // which status it gets.
        GetRouteStatusManager(this,
                getSharedPreferences("MKtaxi", Context.MODE_PRIVATE), getRouteStatusRequest) {
            getRouteStatusCallback(it, callback)
        }.startProcess(Constans.PROCESS_NAME.GET_ROUTE_STATUS)
    }

    //region ルートの取得
    /**
     *  指定ルート情報取得コールバック
     */
    private fun getRouteStatusCallback(
            result: ConnectionHelper.Companion.Result<GetRouteStatusResult>,
            callback: (GetRouteStatusResultStatus) -> Unit
    ) {
        LogUtils().d()

        // A null order request throws here, before any branch runs.
        val orderDispatchRequest = this.showRouteInfoArgs!!.orderDispatchRequest!!
        // firstOrNull gives null for an empty list, so the error title and message lookups receive
        // a null client code instead of throwing.
        val clientCode = orderDispatchRequest.orderDispatch.companyCodes.firstOrNull()
        // When the response carries no data, OTHER_ERROR is used for the error dialog.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        // SUCCESS with a response stores the route; a false success flag or a missing response
        // shows an error built from errorCode. An HTTP failure shows the same kind of dialog, and
        // a timeout shows fixed connection-error texts. Any other status does nothing, and no
        // callback runs.
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                if (result.data!!.success) {
                    if (result.data!!.response != null) {
                        LogUtils().d("API成功:")
                        // 取得したルート情報を格納
                        this.routeInfoList.clear()
                        routeInfoList.add(result.data!!.response!!)

                        // 成功callback実行
                        callback(GetRouteStatusResultStatus.SUCCESS)
                        return
                    } else {
                        // 失敗errorCode
                        LogUtils().d("API失敗: ")
                        val formatErrorCode = errorCode
                        // The dialog has to be built on the UI thread; the progress is dismissed
                        // first so it does not cover the dialog.
                        runOnUiThread {
                            Utils.dismissProgress()
                            Utils.showErrorDialog(
                                    this,
                                    Utils.getErrorTitle(this, clientCode, formatErrorCode),
                                    Utils.getErrorMessage(this, clientCode, formatErrorCode),
                                    getString(R.string.btn_close),
                                    DialogInterface.OnClickListener { _, _ ->
                                        callback(GetRouteStatusResultStatus.FAILED)
                                    }
                            )
                        }
                    }
                } else {
                    // 失敗
                    LogUtils().d("API失敗: errorCode = " + result.data!!.errorCode)

                    val formatErrorCode = errorCode
                    runOnUiThread {
                        Utils.dismissProgress()
                        Utils.showErrorDialog(
                                this,
                                Utils.getErrorTitle(this, clientCode, formatErrorCode),
                                Utils.getErrorMessage(this, clientCode, formatErrorCode),
                                getString(R.string.btn_close),
                                DialogInterface.OnClickListener { _, _ ->
                                    callback(GetRouteStatusResultStatus.FAILED)
                                }
                        )
                    }
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                LogUtils().d("HTTP失敗:")
                val formatErrorCode = errorCode
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, clientCode, formatErrorCode),
                            Utils.getErrorMessage(this, clientCode, formatErrorCode),
                            getString(R.string.btn_close),
                            DialogInterface.OnClickListener { _, _ ->
                                callback(GetRouteStatusResultStatus.FAILED)
                            }
                    )
                }
            }
            // Unlike the other failures, the timeout dialog ignores errorCode and the client code.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                            this,
                            getString(R.string.common_dialog_title_connecterror),
                            getString(R.string.common_dialog_message_timeout),
                            getString(R.string.btn_close),
                            DialogInterface.OnClickListener { _, _ ->
                                callback(GetRouteStatusResultStatus.FAILED)
                            }
                    )
                }
            }
            else -> {
            }
        }

    }
    //endregion

    /**
     * 取得したルート情報ごとにFragmentを表示する
     */
    private fun setFragment(){
        LogUtils().d()
        // add fragment
        val fragmentTransaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        // Removing every attached fragment in the same transaction, restored ones included, keeps
        // a refetch from stacking new route fragments on old ones.
        supportFragmentManager.fragments.forEach {f -> fragmentTransaction.remove(f) }
        // The category comes from the current toll flag, so every fragment in one pass gets the
        // same category.
        routeInfoList!!.forEach { object_ ->
            val category : Int = if( this.showRouteInfoArgs!!.isTollRoad ) FareShowRouteInfoFragment.ROUTE_INFO_CATEGORY.METER_USE_TOLL_ROAD.id
            else FareShowRouteInfoFragment.ROUTE_INFO_CATEGORY.METER_NOT_USE_TOLL_ROAD.id
            val tmpFragment = FareShowRouteInfoFragment().createInstance(
                    object_ ,
                    category,
                    routeInfoList!!.size,
                    this.showRouteInfoArgs?.orderDispatchRequest!!.orderDispatch.departure.locationPoint.location,
                    this.showRouteInfoArgs?.orderDispatchRequest!!.orderDispatch.destination.locationPoint!!.location
            )
            // All fragments go into the same routeInfoFragment container in list order.
            fragmentTransaction.add(R.id.routeInfoFragment, tmpFragment)
        }
        fragmentTransaction.commit()
    }

    override fun onResume() {
        LogUtils().d()
        super.onResume()
        // The addresses are filled on every resume from the order in the args; a null
        // orderDispatchRequest throws here.
        findViewById<TextView>(R.id.pickupPoint).text = this.showRouteInfoArgs?.orderDispatchRequest!!.orderDispatch.departure.displayAddress
        findViewById<TextView>(R.id.destinationPoint).text = this.showRouteInfoArgs?.orderDispatchRequest!!.orderDispatch.destination.displayAddress
    }

    /**
     * Fragmentから選択したルート情報を取得する。
     *
     * @param selectedRouteInfo 選択したルートのObject
     * @param selectedRouteCategory 選択したルートのカテゴリ
     */
    fun getSelectedRouteInfo(selectedRouteInfo: GetRouteStatusResult.GetRouteStatusResponseObject, selectedRouteCategory: Int){
        LogUtils().d()

        // The chosen route is kept in the args, so it is also saved with BackUpData if the
        // activity is recreated before finishing.
        this.showRouteInfoArgs?.routeInfo = selectedRouteInfo

        // メーター
        if (selectedRouteCategory == FareShowRouteInfoFragment.ROUTE_INFO_CATEGORY.METER_USE_TOLL_ROAD.id) {
            this.showRouteInfoArgs?.orderDispatchRequest?.orderDispatch?.fareType = Constans.FARE_TYPE.NORMAL.value
            this.showRouteInfoArgs?.orderDispatchRequest?.orderDispatch?.routeId = selectedRouteInfo.routeId
            // フラグを変更する
            this.showRouteInfoArgs?.orderDispatchRequest?.orderDispatch?.useTollRoad = Constans.USE_TOLL_ROAD.USE.value
        } else if(selectedRouteCategory == FareShowRouteInfoFragment.ROUTE_INFO_CATEGORY.METER_NOT_USE_TOLL_ROAD.id){
            this.showRouteInfoArgs?.orderDispatchRequest?.orderDispatch?.fareType = Constans.FARE_TYPE.NORMAL.value
            this.showRouteInfoArgs?.orderDispatchRequest?.orderDispatch?.routeId = selectedRouteInfo.routeId
            // フラグを変更する
            this.showRouteInfoArgs?.orderDispatchRequest?.orderDispatch?.useTollRoad = Constans.USE_TOLL_ROAD.NOT_USE.value
        }
        startInputOrderInfoActivity()
    }

    // 注文情報入力画面へ結果を返して終了する
    private fun startInputOrderInfoActivity() {
        LogUtils().d()
        // 返す値の設定
        val showRouteInfoResult = ShowRouteInfoResult()
        // The result carries the same order request object the args hold, including the fields
        // just written by getSelectedRouteInfo.
        showRouteInfoResult.orderDispatchRequest = this.showRouteInfoArgs!!.orderDispatchRequest
        // RESULT_OK is what tells the caller a route was confirmed; back and reset both use
        // RESULT_CANCELED.
        setResult(RESULT_OK, Intent().putExtra(ShowRouteInfoResult.KEY, showRouteInfoResult))
        finish()
    }

    /**
     * 注文ボタンクリックリスナ
     */
    private fun setOrderButtonOnClickListener(view: TextView) {
        LogUtils().d()
        view.setOnSingleClickListener {
            LogUtils().d()
            // Ordering takes the first stored route; tapping before any route was stored makes
            // this index throw.
            val object_ = routeInfoList[0]
            // The same toll-to-category mapping as setFragment is used, so the order matches what
            // the fragment shows.
            val category : Int = if( this.showRouteInfoArgs!!.isTollRoad ) FareShowRouteInfoFragment.ROUTE_INFO_CATEGORY.METER_USE_TOLL_ROAD.id
            else FareShowRouteInfoFragment.ROUTE_INFO_CATEGORY.METER_NOT_USE_TOLL_ROAD.id
            getSelectedRouteInfo(object_, category)
        }
    }

    /**
     * 有料道路使用の切り替えとルート情報の再取得
     */
    private fun showFareInfo(isToggle :Boolean){
        LogUtils().d(isToggle.toString())

            // トグルとリニアレイアウト間のイベント調整
            val switch = findViewById<Switch>(R.id.optionSwitch)
            // A tap on the row does not change the switch, so it is flipped here; a tap on the
            // switch itself passes false, so the switch is not flipped a second time.
            if (isToggle) {
                switch.isChecked = !switch.isChecked
            }
            // The args flag always follows the switch state after the click, for example a checked
            // switch tapped through the row becomes unchecked and isTollRoad false.
            if (switch.isChecked) {
                this.showRouteInfoArgs!!.isTollRoad = true
            } else {
                this.showRouteInfoArgs!!.isTollRoad = false
            }

            // The refetch shows progress again and replaces the fragments; if it fails, the screen
            // is left through onBackPressed.
            getRouteInfoForSetFragment()

    }

    /**
     * 有料道路使用トグルクリックリスナ
     */
    private fun setOptionCheckOnClickListener(linearLayout: LinearLayout, toggle: Switch) {
        LogUtils().d()
        // リニアレイアウトに対するclick
        linearLayout.setOnSingleClickListener {
            showFareInfo(true)
        }

        // トグルに対するclick
        toggle.setOnSingleClickListener {
            showFareInfo(false)
        }
    }

    /**
     * 運賃リセットリンククリックリスナ
     */
    private fun setResetFareButtonOnClickListener(view: TextView) {
        LogUtils().d()
        view.setOnSingleClickListener {
            LogUtils().d()
            // 返す値の設定
            val showRouteInfoResult = ShowRouteInfoResult()
            showRouteInfoResult.orderDispatchRequest = this.showRouteInfoArgs!!.orderDispatchRequest
            // The toll flag is returned so the caller can keep the user's last toggle even though
            // no route was confirmed.
            showRouteInfoResult.isTollRoad = this.showRouteInfoArgs!!.isTollRoad
            // isTopBack is set only here; back presses leave it at its default false.
            showRouteInfoResult.isTopBack = true
            setResult(RESULT_CANCELED, Intent().putExtra(ShowRouteInfoResult.KEY, showRouteInfoResult))
            finish()
        }
    }

    /**
     *  Activity復帰に必要なデータを保存
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        // Only the args are saved, not routeInfoList, which is why onCreate fetches again after
        // recreation.
        super.onSaveInstanceState(outState)
        val backUpObj = BackUpData()
        backUpObj.args = this.showRouteInfoArgs
        outState.putSerializable(BackUpData.KEY, backUpObj)
    }

    /**
     * バックキー押下
     */
    override fun onBackPressed() {
        // super is not called; the screen always finishes here with its own RESULT_CANCELED
        // result, also when it exits after a failed route fetch.
        LogUtils().d()
        // 返す値の設定
        val showRouteInfoResult = ShowRouteInfoResult()
        showRouteInfoResult.orderDispatchRequest = this.showRouteInfoArgs!!.orderDispatchRequest
        showRouteInfoResult.isTollRoad = this.showRouteInfoArgs!!.isTollRoad
        setResult(RESULT_CANCELED, Intent().putExtra(ShowRouteInfoResult.KEY, showRouteInfoResult))
        finish()
    }

    /**
     * このActivityで使用する引数のクラス
     */
    class ShowRouteInfoArgs (id : Int) :  CommonArgs.BaseArgs(id) {

        /**
         * The constructor id is kept as the activity ID and is also handed to BaseArgs.
         */
        override var activityID : Int = id
        var orderDispatchRequest : OrderDispatchRequest?
        var isTollRoad :Boolean
        var firstFlag : Boolean = false
        var isLocationTokyo: Boolean = false
        /**
         * Stays null until getSelectedRouteInfo stores the route the user confirmed.
         */
        var routeInfo :GetRouteStatusResult.GetRouteStatusResponseObject? = null

        init {
            // A new args object starts with an empty order request and toll roads switched on
            // until the caller changes them.
            orderDispatchRequest = OrderDispatchRequest()
            isTollRoad = true
        }

        companion object {
            const val KEY  = "FareShowRouteInfoActivity.SendData"
        }
    }

    /**
     * 注文情報入力画面に返す値
     */
    class ShowRouteInfoResult : Serializable {
        var orderDispatchRequest : OrderDispatchRequest? = null
        /**
         * Defaults to toll use; the back and reset paths overwrite it with the current flag, and
         * the confirm path leaves it at this default.
         */
        var isTollRoad :Boolean = true
        var isTopBack: Boolean = false

        companion object {
            const val KEY  = "FareShowRouteInfoActivity.Result"
        }
    }

    /**
     * このActivityで使用するBackUpデータ
     */
    class BackUpData :  Serializable {

        /**
         * Wraps the args so a single bundle key restores them in restoreInstanceState.
         */
        var args : ShowRouteInfoArgs? = null

        companion object {
            const val KEY  = "FareShowRouteInfoActivity.BackUp"
        }
    }

}
