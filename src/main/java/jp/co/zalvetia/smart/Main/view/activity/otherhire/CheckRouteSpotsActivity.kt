/*
 * Lets the user edit a hire route made of a departure, an ordered list of stopovers, and either a
 * separate destination or a return to the departure point, then hands the route on to a time-check
 * screen. Every edit is written straight into args.hireOrderDispatchRequest.hireOrderDispatch.
 * Each row click builds SelectHireLocationActivity.Args and starts its own result launcher. The
 * launcher callback stores the picked LocationSet, refreshes the matching view and re-runs
 * checkRouteArgs to enable or disable the route-check button. args comes from the saved-state
 * bundle or the launching intent, and restoreInstanceState must set it before any view code reads
 * it; initialData, taken on first launch, is what onBackPressed compares against to decide whether
 * leaving needs a confirmation. The route-check button validates the input, numbers the stopovers
 * into transitPoints and starts CheckRouteTimeActivity, and an OK result from that screen is
 * passed back to the caller as this screen's Result.
 */
package jp.co.zalvetia.smart.Main.view.activity.otherhire

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.Serializable
import java.util.ArrayList
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.UserDataStore
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.listcontroller.checkroutespotslist.CheckRouteSpotsTouchHelperCallback
import jp.co.zalvetia.smart.Main.controller.listcontroller.checkroutespotslist.CheckRouteSpotsViewAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleCheckedChangeListenerDisabled
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult
import jp.co.zalvetia.smart.Main.model.api.GetUserResult
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest.LocationSet
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest.OriginalRouteOrder
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest.RouteSpots
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectHireLocationActivity
import jp.co.zalvetia.smart.Main.view.activity.sightseeing.CheckRouteTimeActivity

/**
 * その他配車/ご利用ルート編集 → ルート確認画面
 */
class CheckRouteSpotsActivity : BaseActivity() {

    /**
     * Screen state shared by every method and launcher. It is null only until restoreInstanceState
     * runs at the start of onCreate; after that the code dereferences it with !! throughout. Its
     * hireOrderDispatchRequest is edited in place, and the same object is what gets saved,
     * compared on back and sent onward.
     */
    private var args: Args? = null

    /** 軌道・出発場所 を選択 */
    private val departureLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if(result?.resultCode == RESULT_OK) {
            // Departure picker result. On RESULT_OK the returned locationset replaces the whole
            // departure, so any memo it carries is kept. Only when that memo is null or blank is
            // it filled from pickupLocation, after displayDeparture has already shown the new
            // address.
            LogUtils().d("RESULT_OK")
            result?.data?.getSerializableExtra("SelectHireLocationActivity.SendData")?.also {
                it as SelectHireLocationActivity.Args
                this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure = it.locationset!!
                displayDeparture()
                if ( this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure!!.memo.isNullOrBlank() ) {
                    this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure!!.memo = it.pickupLocation
                }
            }
            // The departure address may have gone from empty to set, so the route-check button's
            // enabled state is recomputed.
            checkRouteArgs()
        }
        // Sits outside the RESULT_OK check, so closing the picker by any means, cancel included,
        // turns stopover delete mode off.
        displayResetStoppingDelete()
    }
    /** 乗車注意行を 選択 */
    private val departureAttensionRowLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if(result?.resultCode == RESULT_OK) {
            LogUtils().d("RESULT_OK")
            result?.data?.getSerializableExtra("InputTextActivity.SendData")?.also {
                it as InputTextActivity.Args
                this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure!!.memo = it.initialText
            }
        }
    }

    /** 軌道・経由地 を選択 */
    private val stoppingLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if(result?.resultCode == RESULT_OK) {
            // Stopover picker result, where stackPosition tells an add from an edit. -1, sent by
            // the add row, appends a new RouteSpots at the end; any other value, sent when an
            // existing row is tapped, replaces the spot at that index. For example, with two
            // stopovers, editing the second returns 1 and overwrites routeSpots[1], while adding
            // returns -1 and makes a third entry.
            LogUtils().d("RESULT_OK")
            result?.data?.getSerializableExtra("SelectHireLocationActivity.SendData")?.also {
                it as SelectHireLocationActivity.Args
                val rec = this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots!!
                if (it.stackPosition == -1) {
                    rec.add(
                        HireOrderDispatchRequest.RouteSpots().apply {
                            spot = it.locationset!!
                        }
                    )
                } else {
                    rec.get(it.stackPosition).apply {
                        spot = it.locationset!!
                    }
                }
                // The adapter is handed the args list again and fully redrawn, so an appended
                // entry or a changed spot shows up.
                val adapter  = findViewById<RecyclerView>(R.id.listViewStopping).adapter as CheckRouteSpotsViewAdapter
                adapter.dataSet = this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots!!
                adapter.notifyDataSetChanged()

                // The list now holds at least one entry, so the Edit button for deleting stopovers
                // is enabled.
                enabledStoppingDelete()
            }
        }
        displayResetStoppingDelete()
    }
    /* 経由地選択時のコールバック */
    private var stoppingSelectCallback: (position: Int) -> Unit = fun (position: Int) {
        // Called by the adapter when a stopover row is tapped. It builds the same picker arguments
        // as startStoppingRowActivity but pre-fills the tapped entry's spot and sends its index as
        // stackPosition, so stoppingLauncher overwrites that entry instead of appending. position
        // must be a valid index into routeSpots, which is read with [position]!!.
        val args = SelectHireLocationActivity.Args(0)
        args.apply{
            firstFlag = true
            companyCode = this@CheckRouteSpotsActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            reserveDatetime =  this@CheckRouteSpotsActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
            titleText = getString(R.string.title_text_other_stoped)
            expandingButtonText = getString(R.string.accept_text_other_stoped)
            specifyButtonText  = getString(R.string.accept_up_text_other_stoped)
            hiremodeText  = getString(R.string.common_dialog_text_transitPoints)
            locationset = this@CheckRouteSpotsActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots!![position]!!.spot
            stackPosition = position
            orderType = this@CheckRouteSpotsActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
            hiremode = Constans.HIRE_MODE.MODE_STOPPING
            typeName  = "OtherHire"
            headerType = Constans.HEADER_TYPE.OTHER_HIRE
            headerTitle = getString(R.string.select_hire_location_stop , getString(R.string.common_dialog_text_transitPoints))
            // The map opens at the hire company's default coordinates.
            val comp = findHireCompanyMaster(this@CheckRouteSpotsActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
            this.latitude = comp.defaultLatitude
            this.longitude = comp.defaultLongitude
        }
        val intent = Intent(this, SelectHireLocationActivity::class.java)
        // The arguments travel as a Serializable extra under the key SelectHireLocationActivity
        // reads; the result comes back under the same key.
        intent.putExtra("SelectHireLocationActivity.SendData", args)
        stoppingLauncher.launch(intent)
    }
    /* 経由地削除時のコールバック */
    private var stoppingCallback: (position: Int) -> Unit = fun (position: Int) {
        // Called by the adapter's delete action while in delete mode. Removal goes through
        // deleteDataSet, and enabledStoppingDelete then reads the size of the args routeSpots list
        // to disable the button once no stopovers are left.
        val adapter  = findViewById<RecyclerView>(R.id.listViewStopping).adapter as CheckRouteSpotsViewAdapter
        adapter.deleteDataSet(position)
        enabledStoppingDelete()
    }
    /** 軌道・目的地 を選択 */
    private val destinationLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if(result?.resultCode == RESULT_OK) {
            // Destination picker result. The returned locationset, which may be null, replaces the
            // destination, and the button state is recomputed, because with the same-location
            // switch off a destination is required.
            LogUtils().d("RESULT_OK")
            result?.data?.getSerializableExtra("SelectHireLocationActivity.SendData")?.also {
                it as SelectHireLocationActivity.Args
                this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination = it.locationset
                displayDestination()
            }
            checkRouteArgs()
        }
        displayResetStoppingDelete()
    }
    /**
     * On RESULT_OK from the time-check screen the route is complete: this screen finishes and
     * passes the returned request on to its own caller. The OK result must carry a
     * CheckRouteTimeActivity.Result, since data is read with !!. On cancel nothing changes and the
     * user stays here to keep editing.
     */
    private val routeCheckLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if(result?.resultCode == RESULT_OK) {
            LogUtils().d("RESULT_OK")
            backActivityNext(result.data!!.getSerializableExtra("CheckRouteTimeActivity.Result") as CheckRouteTimeActivity.Result)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d(if (savedInstanceState == null) "first" else "restore")
        super.onCreate(savedInstanceState)

        // args must be in place before the setup below, which reads it repeatedly. A saved bundle
        // takes priority over the intent.
        restoreInstanceState(savedInstanceState)

        setContentView(R.layout.check_route_spots_layout)
        setTabHeader(getString(R.string.otherhire_check_route), Constans.HEADER_TYPE.OTHER_HIRE)

        CommonFunction.menuHide(this)

        backButton.setOnSingleClickListener {
            onBackPressed()
        }

        (findViewById<TextView>(R.id.subTitleText)).apply {
            text = getString(R.string.otherhire_title_text_check_route)
        }

        (findViewById<TextView>(R.id.routeCheck)).apply {
            setRouteCheckOnClickListener(this)
        }
        // The switch still has its layout default here, so this first result is provisional;
        // displayEqualSwitch further down sets the real switch state and calls checkRouteArgs
        // again.
        checkRouteArgs()

        (findViewById<LinearLayout>(R.id.departureRow)).apply {
            setDepartureRowOnClickListener(this)
        }
        displayDeparture()

        (findViewById<LinearLayout>(R.id.stoppingRow)).apply {
            setStoppingRowOnClickListener(this)
        }
        setStoppingList()

        (findViewById<AppCompatTextView>(R.id.stoppingDelete)).apply {
            setBackgroundResource(R.drawable.md_r_blue_btn)
            setStoppingDeleteOnClickListener(this)
        }
        // Disables the Edit button when the route has no stopovers to delete.
        enabledStoppingDelete()

        // The adapter is built from the args routeSpots list and wired to the select and delete
        // callbacks. displayResetStoppingDelete, which every launcher calls, casts the
        // RecyclerView adapter to CheckRouteSpotsViewAdapter, so it relies on this assignment
        // having happened.
        val adapter = CheckRouteSpotsViewAdapter(
            this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots!!,
            this
        )
        adapter.selectCallback = stoppingSelectCallback
        adapter.deleteCallback = stoppingCallback

        (findViewById<RecyclerView>(R.id.listViewStopping)).apply {
            this.adapter = adapter
            this.adapter?.notifyDataSetChanged()
        }

        (findViewById<Switch>(R.id.equalSwitch)).apply {
            setEqualSwitchOnClickListener(this)
            // Sets the switch from isSameLocation, with null counting as on, then shows or hides
            // the destination row and rechecks the button.
            displayEqualSwitch()
            setTrackResource(R.drawable.switch_track_blue)
        }

        (findViewById<LinearLayout>(R.id.destinationRow)).apply {
            setDestinationRowOnClickListener(this)
        }
        displayDestination()

        (findViewById<TextView>(R.id.temporarySavingButton)).apply {
            // The temporary-save button is shown only when ENABLED_TEMPORARY_SAVING is true.
            visibility = if (ENABLED_TEMPORARY_SAVING) View.VISIBLE else View.GONE
        }

        // Cleared once setup is done; onSaveInstanceState sets it back to true in the backup it
        // writes.
        this.args!!.firstFlag = false
    }


    private fun setDebugData() {
        LogUtils().d()
        startStoppingRowActivity()
    }

    /**
     * ユーザー情報を取得する
     */
    private fun findUserInfo(context: Context): GetUserResult.ResponseUser? {
        LogUtils().d()
        return UserDataStore(context).userDataFromPreference
    }

    /**
     * 会社マスタを取得する
     */
    private fun findCompanyMaster(companyCode: String): GetAppMasterResult.TaxiCompanies {
        val master = ActivityList.getMaster(this)
        return master.response!!.taxiCompanies!!.find { it.taxiCompanyCode == companyCode }!!
    }

    /**
     * その他配車の会社マスタを取得する
     */
    private fun findHireCompanyMaster(companyCode: String): GetAppMasterResult.HireCompanies {
        // Returns the hire company whose companyCode matches. When the master has no hireCompanies
        // list it returns a default HireCompanies; when the list exists but holds no match,
        // hireComp!! throws.
        LogUtils().d()
        val response = ActivityList.getMaster(this).response
        val hireCompanies = response?.hireCompanies ?: null
        if(hireCompanies != null ) {
            val hireComp = hireCompanies.find { it.companyCode == companyCode }
            return hireComp!!
        }
        return GetAppMasterResult.HireCompanies()
    }

    /**
     * 指定の配車メニューのマスタを取得する
     */
    private fun findHireSettingsMaster(taxiCompanyCode: String, apiItemId: Int): GetAppMasterResult.HireSettings {
        LogUtils().d()
        val response = ActivityList.getMaster(this).response
        val hireCompanies = response?.hireCompanies ?: null
        if( hireCompanies != null ) {
            for (i in 0 until hireCompanies.size) {
                if (hireCompanies[i].companyCode == taxiCompanyCode) {
                    if (hireCompanies[i].hireSettings != null) {
                        for (j in 0 until hireCompanies[i].hireSettings!!.size) {
                            if (hireCompanies[i].hireSettings!![j].orderType == apiItemId) {
                                return hireCompanies[i].hireSettings!![j]
                            }
                        }
                    }
                    break
                }
            }
        }
        return GetAppMasterResult.HireSettings()
    }

    /**
     * バックアップからの復元/まだデータがないときだけ SendData から
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        // The saved bundle is used only when it holds BackUpData under its key, which brings back
        // the edited request and the original initialData together. Otherwise the launching intent
        // must carry Args under Args.KEY with a non-null hireOrderDispatchRequest, and a snapshot
        // of the starting route is taken into initialData for onBackPressed to compare against.
        LogUtils().d()
        if (savedInstanceState != null && savedInstanceState.keySet().contains(BackUpData.KEY)) {
            this.args = (savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData).args
        } else {
            // データの引継ぎ
            this.args = ( intent.getSerializableExtra(Args.KEY) as Args).apply {
                resetInputData()
                // Only these values are copied: the departure coordinates and memo, the
                // same-location flag, each stopover's coordinates and the destination coordinates.
                // They are exactly the values onBackPressed checks.
                this.initialData.departure.locationPoint.location.lat = this.hireOrderDispatchRequest!!.hireOrderDispatch.departure.locationPoint.location.lat
                this.initialData.departure.locationPoint.location.lon = this.hireOrderDispatchRequest!!.hireOrderDispatch.departure.locationPoint.location.lon
                this.initialData.departure.memo = this.hireOrderDispatchRequest!!.hireOrderDispatch.departure!!.memo
                this.initialData.isSameLocation = this.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation
                // A missing originalRouteOrder is read through a fresh OriginalRouteOrder for the
                // snapshot only; it is not stored on the request.
                val rec = this.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder ?: OriginalRouteOrder()
                for( i in 0 until rec.routeSpots!!.size) {
                    // Each stopover gets a new RouteSpots holding just its latitude and longitude,
                    // so replacing a live spot later does not change the snapshot.
                    val spots = RouteSpots().apply{
                        spot.locationPoint.location.lat = rec.routeSpots!![i]!!.spot.locationPoint.location.lat
                        spot.locationPoint.location.lon = rec.routeSpots!![i]!!.spot.locationPoint.location.lon
                    }
                    this.initialData.transitPoints.add(spots)
                }
                // With no destination, the snapshot takes the coordinates of a default
                // LocationSet, and the request's destination stays null.
                val dest = this.hireOrderDispatchRequest!!.hireOrderDispatch.destination ?: LocationSet()
                this.initialData.destination.locationPoint.location.lat = dest.locationPoint!!.location.lat
                this.initialData.destination.locationPoint.location.lon = dest.locationPoint!!.location.lon
            }
        }
    }

    /**
     * このアクティビティで使用する変数の初期化
     */
    private fun resetInputData() {
        LogUtils().d()
    }

    private fun setRouteCheckOnClickListener(view: TextView) {
        LogUtils().d()
        // Delete mode is switched off before validation, so the list is in its normal state if the
        // user goes on to the next screen.
        view.setOnSingleClickListener {
            displayResetStoppingDelete()
            startRouteCheckActivity()
        }
    }

    private fun startRouteCheckActivity() {
        LogUtils().d()
        // The progress indicator is dismissed on both outcomes: here when validation passes, and
        // inside isCheckInputData before its error dialog when it fails.
        Utils.showProgress(this, layoutInflater)
        if (isCheckInputData()) {
            Utils.dismissProgress()
            setNextActivity()
        }
    }

    /**
     * 配車受付条件を調べる
     */
    private fun isCheckInputData(): Boolean{

        // Checks run in a fixed order and stop at the first failure, so only one error is shown:
        // departure address first, then destination, then the stopover count. For example, with no
        // departure and no destination, only the departure message appears. The destination check
        // runs only when isSameLocation is exactly false, so null is skipped like true.
        LogUtils().d()
        var title = ""
        var errorMessage = ""

        var isValid = true
        // 出発地点が存在するか
        if (this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure!!.displayAddress.isNullOrBlank()) {
            isValid = false
            title = getString(R.string.valid_title_orderpickuplocation)
            errorMessage = getString(R.string.valid_message_orderpickuplocation)
        }
        // 目的地が有効か
        if( isValid == true && (this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation == false)) {
            if (this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination?.displayAddress.isNullOrBlank()) {
                isValid = false
                title = getString(R.string.valid_title_orderendlocation)
                errorMessage = getString(R.string.valid_message_orderendlocation)
            }
        }
        // 経由地の件数チェックを行う
        if( isValid == true &&
            (this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots!!.size > Constans.MAX_OTHERHIRE_ROUTE_COUNT)) {
            // The count may equal MAX_OTHERHIRE_ROUTE_COUNT; only a larger count fails, and the
            // limit is inserted into the message.
            isValid = false
            title = getString(R.string.otherhire_stoped_limit_valid_title)
            errorMessage = getString(R.string.otherhire_stoped_limit_valid_message , Constans.MAX_OTHERHIRE_ROUTE_COUNT)
        }
        if (isValid == false) {
            Utils.dismissProgress()
            Utils.showErrorDialog(this, title, errorMessage, getString(R.string.btn_close))
        }

        return isValid
    }

    private fun displayRouteCheck() {
        LogUtils().d()

    }

    /**
     * 各項目のチェック関数
     */
    private fun checkRouteArgs() {
        // Enables the route-check button from the current addresses. With the switch on, only the
        // departure address must be non-empty; with it off, the destination address must be
        // non-empty too. It reads the switch widget rather than isSameLocation, so it must run
        // after the switch has been set. It compares against the empty string, while
        // isCheckInputData uses isNullOrBlank, so a whitespace-only address enables the button but
        // is still rejected on click.
        LogUtils().d()

        val switch = findViewById<Switch>(R.id.equalSwitch)
        val btn = findViewById<TextView>(R.id.routeCheck)
        if( switch.isChecked ) {
            btn.isEnabled = ( this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress != "" )
        } else {
            // With the switch off, a null destination leaves the button disabled.
            btn.isEnabled = ( this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress != "" &&
                    (this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination?.displayAddress ?: "") != "" )
        }

    }

    private fun setDepartureRowOnClickListener(view: LinearLayout) {
        LogUtils().d()
        view.setOnSingleClickListener {
            startDepartureRowActivity()
        }
    }

    /**
     * Opens the picker in departure mode, pre-filled with the current departure. stackPosition -1
     * is sent, but departureLauncher does not read it, since there is only one departure.
     */
    private fun startDepartureRowActivity() {
        LogUtils().d()
        val args = SelectHireLocationActivity.Args(0)
        args.apply{
            firstFlag = true
            companyCode = this@CheckRouteSpotsActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            reserveDatetime =  this@CheckRouteSpotsActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
            titleText = getString(R.string.title_text_other_start)
            expandingButtonText = getString(R.string.accept_text_other_start)
            specifyButtonText  = getString(R.string.accept_up_text_other_start)
            hiremodeText  = getString(R.string.common_dialog_text_departure)
            locationset = this@CheckRouteSpotsActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure
            stackPosition = -1
            orderType = this@CheckRouteSpotsActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
            hiremode = Constans.HIRE_MODE.MODE_START
            typeName  = "OtherHire"
            headerType = Constans.HEADER_TYPE.OTHER_HIRE
            headerTitle = getString(R.string.select_hire_location_pickup)
            val comp = findHireCompanyMaster(this@CheckRouteSpotsActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
            this.latitude = comp.defaultLatitude
            this.longitude = comp.defaultLongitude
        }
        val intent = Intent(this, SelectHireLocationActivity::class.java)
        intent.putExtra("SelectHireLocationActivity.SendData", args)
        departureLauncher.launch(intent)
    }

    /**
     * 乗車地点表示領域の表示設定を行う
     */
    private fun displayDeparture() {
        // Shows the departure's displayAddress; departure is read with !!, so it must be non-null.
        LogUtils().d()
        val pickupLocation = findViewById<AppCompatTextView>(R.id.departurePoint) as TextView
        pickupLocation.text = this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure!!.displayAddress
    }


    private fun setStoppingRowOnClickListener(view: LinearLayout) {
        LogUtils().d()
        view.setOnSingleClickListener {
            startStoppingRowActivity()
        }
    }


    /**
     * Opens the picker in stopover mode with an empty LocationSet and stackPosition -1, which
     * makes stoppingLauncher append the chosen place as a new stopover at the end of the list.
     */
    private fun startStoppingRowActivity() {
        LogUtils().d()
        val args = SelectHireLocationActivity.Args(0)
        args.apply{
            firstFlag = true
            companyCode = this@CheckRouteSpotsActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            reserveDatetime =  this@CheckRouteSpotsActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
            titleText = getString(R.string.title_text_other_stoped)
            expandingButtonText = getString(R.string.accept_text_other_stoped)
            specifyButtonText  = getString(R.string.accept_up_text_other_stoped)
            hiremodeText  = getString(R.string.common_dialog_text_transitPoints)
            locationset = LocationSet()
            stackPosition = -1
            orderType = this@CheckRouteSpotsActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
            hiremode = Constans.HIRE_MODE.MODE_STOPPING
            typeName  = "OtherHire"
            headerType = Constans.HEADER_TYPE.OTHER_HIRE
            headerTitle = getString(R.string.select_hire_location_stop , getString(R.string.common_dialog_text_transitPoints))
            val comp = findHireCompanyMaster(this@CheckRouteSpotsActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
            this.latitude = comp.defaultLatitude
            this.longitude = comp.defaultLongitude
        }
        val intent = Intent(this, SelectHireLocationActivity::class.java)
        intent.putExtra("SelectHireLocationActivity.SendData", args)
        stoppingLauncher.launch(intent)
    }

    /**
     * Gives the stopover list a vertical linear layout and attaches
     * CheckRouteSpotsTouchHelperCallback to it; the adapter itself is set later in onCreate.
     */
    private fun setStoppingList() {
        LogUtils().d()

        (findViewById<RecyclerView>(R.id.listViewStopping)).apply {
            layoutManager = LinearLayoutManager(this@CheckRouteSpotsActivity)
            CheckRouteSpotsTouchHelperCallback(this).build()
        }
    }


    private fun setStoppingDeleteOnClickListener(view: AppCompatTextView) {
        LogUtils().d()
        // Each accepted click toggles delete mode. 500 is passed to setOnSingleClickListener here,
        // while the other buttons on this screen use its default.
        view.setOnSingleClickListener(500) {
            setStoppingDeleteActivity()
        }
    }

    /**
     * 経由地の削除モードを切り替える
     */
    private fun setStoppingDeleteActivity() {
        // Toggles the adapter's delete mode and redraws every row. The button shows btn_finish
        // while delete mode is on and btn_edit when it is off.
        LogUtils().d()

        val adapter  = findViewById<RecyclerView>(R.id.listViewStopping).adapter as CheckRouteSpotsViewAdapter
        adapter.deleteMode = !adapter.deleteMode
        adapter.notifyDataSetChanged()

        (findViewById<AppCompatTextView>(R.id.stoppingDelete)).apply {
            if( adapter.deleteMode ) {
                this.text = getString(R.string.btn_finish)
            } else {
                this.text = getString(R.string.btn_edit)
            }
        }
    }

    /**
     * Enables the Edit button only when at least one stopover exists; with none, it is disabled
     * and its label is reset to btn_edit.
     */
    private fun enabledStoppingDelete() {
        (findViewById<AppCompatTextView>(R.id.stoppingDelete)).apply {
            if( this@CheckRouteSpotsActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots!!.size > 0 ) {
                this.isEnabled = true
            } else {
                this.text = getString(R.string.btn_edit)
                this.isEnabled = false
            }
        }
    }

    /**
     * Leaves delete mode if it is on, redrawing the rows and resetting the button label; does
     * nothing when delete mode is already off. The adapter cast needs onCreate to have set the
     * adapter first.
     */
    private fun displayResetStoppingDelete() {
        LogUtils().d()
        (findViewById<RecyclerView>(R.id.listViewStopping).adapter as CheckRouteSpotsViewAdapter).apply {
            if( this.deleteMode ) {
                this.deleteMode = false
                notifyDataSetChanged()

                (findViewById<AppCompatTextView>(R.id.stoppingDelete)).apply {
                    this.text = getString(R.string.btn_edit)
                }
            }
        }

    }


    private fun setEqualSwitchOnClickListener(view: Switch) {
        LogUtils().d()
        // Each change of the switch is passed on to startEqualSwitchActivity with the new checked
        // state.
        view.setOnSingleCheckedChangeListenerDisabled { _, isChecked ->
            startEqualSwitchActivity(isChecked)
        }
    }

    /**
     * Keeps the destination row and isSameLocation in step with the switch: on hides the row and
     * sets the flag true, off shows it and sets it false. The stored destination is kept while
     * hidden, so turning the switch off again shows the earlier choice.
     */
    private fun startEqualSwitchActivity(isChecked: Boolean) {
        LogUtils().d()
        (findViewById<LinearLayout>(R.id.destinationRow)).apply {
            if( isChecked ) {
                visibility = View.GONE
                this@CheckRouteSpotsActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation = true
            } else {
                visibility = View.VISIBLE
                this@CheckRouteSpotsActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation = false
            }
        }
        // The required fields depend on the switch, so the button state is recomputed.
        checkRouteArgs()
    }
    /**
     * 区間スイッチの表示設定を行う
     */

    private fun displayEqualSwitch() {
        LogUtils().d()
        val equalSwitch = findViewById<Switch>(R.id.equalSwitch)
        // A null isSameLocation is treated as on, and startEqualSwitchActivity then stores true.
        // For example, a request arriving with null ends up with isSameLocation = true, the switch
        // checked and the destination row hidden. Calling it directly sets the row and the flag
        // whatever the listener helper does on a programmatic isChecked change.
        val flag = this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation ?: true
        equalSwitch.isChecked  = flag
        startEqualSwitchActivity(flag)
    }

    private fun setDestinationRowOnClickListener(view: LinearLayout) {
        LogUtils().d()
        view.setOnSingleClickListener {
            startDestinationRowActivity()
        }
    }

    /**
     * Opens the picker in destination mode, pre-filled with the current destination, which may be
     * null.
     */
    private fun startDestinationRowActivity() {
        LogUtils().d()
        val args = SelectHireLocationActivity.Args(0)
        args.apply{
            firstFlag = true
            companyCode = this@CheckRouteSpotsActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            reserveDatetime =  this@CheckRouteSpotsActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
            titleText = getString(R.string.title_text_other_end)
            expandingButtonText = getString(R.string.accept_text_other_end)
            specifyButtonText  = getString(R.string.accept_up_text_other_end)
            hiremodeText  = getString(R.string.common_dialog_text_destination)
            locationset = this@CheckRouteSpotsActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination
            stackPosition = -1
            orderType = this@CheckRouteSpotsActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
            hiremode = Constans.HIRE_MODE.MODE_END
            typeName  = "OtherHire"
            headerType = Constans.HEADER_TYPE.OTHER_HIRE
            headerTitle = getString(R.string.select_hire_location_end)
            val comp = findHireCompanyMaster(this@CheckRouteSpotsActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
            this.latitude = comp.defaultLatitude
            this.longitude = comp.defaultLongitude
        }
        val intent = Intent(this, SelectHireLocationActivity::class.java)
        intent.putExtra("SelectHireLocationActivity.SendData", args)
        destinationLauncher.launch(intent)
    }

    private fun displayDestination() {
        LogUtils().d()
        (findViewById<AppCompatTextView>(R.id.destinationPoint)).apply {
            // A null destination is shown as empty text.
            val destination = this@CheckRouteSpotsActivity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination?.displayAddress ?: ""
            text = destination
        }
    }

    private fun setTemporarySavingButtonOnClickListener(view: TextView) {
        LogUtils().d()
        view.setOnSingleClickListener {
            displayResetStoppingDelete()
            startTemporarySavingButton()
        }
    }

    private fun startTemporarySavingButton() {
        LogUtils().d()
        Utils.showProgress(this, layoutInflater)
        if( isCheckSaveData() ) {
            Utils.dismissProgress()
            saveTemporarySavingButton()
        }
    }

    /**
     * 一時保存できるかを調べる
     */
    private fun isCheckSaveData(): Boolean {
        LogUtils().d()
        var isValid = true
        var title = ""
        var errorMessage = ""
        // 出発地点が未入力の場合は、目的地か経由地があれば保存できる
        if (this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress.isNullOrBlank()) {
            val hasDestination = this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation == false &&
                    !this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination?.displayAddress.isNullOrBlank()
            if (!hasDestination) {
                if( this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots!!.size <= 0 ) {
                    isValid = false
                    title = getString(R.string.valid_title_savelocation)
                    errorMessage = getString(R.string.valid_message_savelocation)
                }
            }
        }
        if (isValid == false) {
            Utils.dismissProgress()
            Utils.showErrorDialog(this, title, errorMessage, getString(R.string.btn_close))
        }

        return isValid
    }

    private fun saveTemporarySavingButton() {
        LogUtils().d()

        Utils.showDialog(
            context = this,
            title = getString(R.string.otherhire_title_text_saving_dialog)!!,
            message = getString(R.string.msg_text_saving_dialog)!!,
            doTitle = getString(R.string.btn_end)!!,
            doCallback = DialogInterface.OnClickListener { di, _ ->
                di.dismiss()
            },
            cancelTitle = getString(R.string.btn_saving)!!,
            cancelCallback = DialogInterface.OnClickListener { _, _ ->
                try {
                    getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
                        .edit()
                        .putString(
                            Constans.PREFERENCES_CODE.TMPLIST_OTHERHIRE.value +
                            this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode,
                            this.args!!.hireOrderDispatchRequest?.let { createTmpListSightSeeing(it) }
                        )
                        .apply()
                    Utils.showDialog(
                        context = this,
                        title = getString(R.string.nav_notice)!!,
                        message = getString(R.string.otherhire_saving_dialog_success_msg)!!,
                        cancelTitle = getString(R.string.btn_close)!!
                    )
                } catch (e: Exception) {
                    e.stackTrace
                    Utils.showErrorDialog(
                        context = this,
                        title = getString(R.string.common_dialog_title_error)!!,
                        message = getString(R.string.otherhire_saving_dialog_failled_msg)!!,
                        cancelTitle = getString(R.string.btn_close)
                    )
                }
            }
        )
    }

    /**
     * 一時保存用の JSON 文字列を作成する
     */
    private fun createTmpListSightSeeing(hireOrderDispatchRequest: HireOrderDispatchRequest): String {
        LogUtils().d()
        return TmpListSightSeeing().apply {
            this.departure = hireOrderDispatchRequest.hireOrderDispatch.departure
            this.isSameLocation = hireOrderDispatchRequest.hireOrderDispatch.isSameLocation
            this.transitPoints = hireOrderDispatchRequest.hireOrderDispatch.originalRouteOrder!!.routeSpots!!
            this.destination = hireOrderDispatchRequest.hireOrderDispatch.destination!!
        }.let {
            val mapper = ObjectMapper()
            mapper.registerModule(KotlinModule())
            val text = mapper.writeValueAsString(it)
            LogUtils().d(text)
            text
        }
    }

    /**
     * 一時保存したルートを復元する
     */
    private fun restoreTmpListSightSeeing() {
        LogUtils().d()

        val sharedPreferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val data = sharedPreferences.getString(
            Constans.PREFERENCES_CODE.TMPLIST_OTHERHIRE.value +
                    this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode,
            null
        )
        if (data != null) {
            try {
                val initialData = Utils.mapper.readValue(data, TmpListSightSeeing::class.java)

                Utils.showDialog(
                    context = this,
                    title = getString(R.string.dialog_title_check),
                    message = getString(R.string.otherhire_dialog_msg_check),
                    doTitle = getString(R.string.btn_end),
                    doCallback = DialogInterface.OnClickListener { di, _ ->
                        di.dismiss()
                    },
                    cancelTitle = getString(R.string.btn_restart),
                    cancelCallback = DialogInterface.OnClickListener { _, _ ->
                        this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure = initialData.departure
                        this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation = initialData.isSameLocation
                        this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots!!.clear()
                        this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots!!.addAll(initialData.transitPoints)
                        this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination = initialData.destination
                        displayDeparture()
                        enabledStoppingDelete()
                        displayEqualSwitch()
                        displayDestination()
                        checkRouteArgs()
                        (findViewById<RecyclerView>(R.id.listViewStopping).adapter)?.notifyDataSetChanged()
                    }
                )
            } catch (e: Exception) {
                resetTmpListSightSeeing()
            }
        }
    }

    /**
     * 履歴情報をクリアする
     */
    private fun resetTmpListSightSeeing() {
        LogUtils().d()
        val sharedPreferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val id = Constans.PREFERENCES_CODE.TMPLIST_OTHERHIRE.value +
                this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        if (sharedPreferences.contains(id)) {
            sharedPreferences.edit().remove(id).apply()
        }
    }


    /*
     * 画面遷移
     */
    /**
     * 画面状態のバックアップ
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // The whole args, including the edited request and initialData, is saved. A recreated
        // screen therefore resumes the edits and still compares back presses against the
        // first-launch snapshot. BackUpData.args is the same object as this.args, so setting
        // firstFlag to true here also changes the live args.
        LogUtils().d()
        super.onSaveInstanceState(outState)
        outState.putSerializable(BackUpData.KEY,
            BackUpData().apply {
                this.args = this@CheckRouteSpotsActivity.args
                this.args!!.firstFlag = true
            }
        )
    }

    /**
     * 次のアクテビティを呼び出す
     */
    private fun setNextActivity() {
        // Rebuilds transitPoints from the stopover list in its current order, setting each entry's
        // orderOfVisit from 1 upward. With stopovers A, B and C this gives orderOfVisit 1, 2, 3
        // and transitPoints [A.spot, B.spot, C.spot]. The list is cleared first, so a second route
        // check after returning from the time screen does not add the spots again.
        LogUtils().d()

        this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!.clear()
        for (i in 0 until this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots!!.size ) {
            (this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots[i]!! as RouteSpots).orderOfVisit = i + 1
            this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!.add(
                (this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots[i]!! as RouteSpots).spot
            )
        }

        nextActivity()
    }

    /**
     * ルート時間確認画面を呼び出す
     */
    private fun nextActivity() {
        // Passes the edited request and the car types from the incoming args to the time-check
        // screen; its answer arrives in routeCheckLauncher.
        LogUtils().d()

        val args = CheckRouteTimeActivity.Args(0)
        args.apply{
            firstFlag = true
            hireOrderDispatchRequest = this@CheckRouteSpotsActivity.args!!.hireOrderDispatchRequest
            hireCarTypesObject = this@CheckRouteSpotsActivity.args!!.hireCarTypesObject
            typeName  = "OtherHire"
            headerType = Constans.HEADER_TYPE.OTHER_HIRE
        }
        val intent = Intent(this, CheckRouteTimeActivity::class.java)
        intent.putExtra("CheckRouteTimeActivity.SendData", args)
        routeCheckLauncher.launch(intent)
    }

    /**
     * 結果を返して前ページに戻る
     */
    private fun backActivityNext(result: CheckRouteTimeActivity.Result) {
        // Finishes with RESULT_OK and a Result holding the request returned by the time-check
        // screen. This Result's orderId stays at its default; the returned orderId only goes to
        // the log.
        LogUtils().d("orderId: ${result.orderId}")

        val intent = Intent()
        val res =  Result().apply{
            this.hireOrderDispatchRequest = result.hireOrderDispatchRequest
        }
        intent.putExtra(Result.KEY, res)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * 前ページに戻る
     */
    private fun backActivity() {
        // Finishes with RESULT_CANCELED and an empty Result, so the caller gets no request back.
        LogUtils().d()
        val intent = Intent()
        val res =  Result()
        intent.putExtra(Result.KEY, res)
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    override fun onBackPressed() {
        // Decides whether leaving would discard anything by comparing the live route against
        // initialData step by step; each step runs only while everything before it matched. The
        // order is departure latitude, longitude and memo, then the same-location flag, then the
        // stopover count and each stopover's coordinates in order, and finally the destination
        // coordinates when isSameLocation is false. If nothing changed the screen returns straight
        // away; otherwise it asks first.
        LogUtils().d()

        // 入力内容が変わっていなければそのまま戻る
        var isBack = false

        isBack = (this.args!!.initialData.departure.locationPoint.location.lat == this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.locationPoint.location.lat)
        if( isBack ) {
            isBack = (this.args!!.initialData.departure.locationPoint.location.lon == this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.locationPoint.location.lon)
        }
        if( isBack ) {
            isBack = (this.args!!.initialData.departure.memo ?: "" == this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure!!.memo ?: "" )
        }
        if( isBack ) {
            isBack = (this.args!!.initialData.isSameLocation ?: true == this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation ?: true)
        }
        if( isBack ) {
            val route  = this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder
            if( route != null ) {
                // Stopovers are compared by position, so swapping two counts as a change even
                // though the same places are used. For example, initial [A, B] against current [B,
                // A] fails at index 0.
                isBack = (this.args!!.initialData.transitPoints.size == route.routeSpots!!.size)
                if (isBack) {
                    for (i in 0 until this.args!!.initialData.transitPoints.size) {
                        if (this.args!!.initialData.transitPoints[i]!!.spot.locationPoint.location.lat != (route.routeSpots[i]!! as RouteSpots).spot.locationPoint.location.lat) {
                            isBack = false
                            break
                        }
                        if (this.args!!.initialData.transitPoints[i]!!.spot.locationPoint.location.lon != (route.routeSpots[i]!! as RouteSpots).spot.locationPoint.location.lon) {
                            isBack = false
                            break
                        }
                    }
                }
            } else {
                // With no route order at all, only an empty snapshot counts as unchanged.
                isBack = ( this.args!!.initialData.transitPoints.size == 0)
            }
        }
        if( isBack ) {
            val dist : LocationSet
            // The destination matters only when the switch is off. With isSameLocation true or
            // null its value is ignored; with the switch off, a null destination counts as a
            // change.
            if( this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation == false ) {
                val destination = this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination
                if( destination != null ) {
                    dist = destination as LocationSet
                    isBack = (this.args!!.initialData.destination.locationPoint.location.lat == dist.locationPoint.location.lat)
                    if( isBack ) {
                        isBack = (this.args!!.initialData.destination.locationPoint.location.lon == dist.locationPoint.location.lon)
                    }
                } else {
                    isBack = false
                }
            }
        }
        if (isBack) {
            backActivity()
        } else {
            // The dialog's do button, btn_back_createroute_otherhire, leaves without keeping the
            // edits via backActivity; its cancel button only closes the dialog and keeps the user
            // on this screen.
            Utils.showDialog(
                context = this,
                title = getString(R.string.common_dialog_title_createroute_otherhire)!!,
                message = getString(R.string.common_dialog_message_createroute_otherhire)!!,
                doTitle = getString(R.string.btn_back_createroute_otherhire)!!,
                doCallback = DialogInterface.OnClickListener { _, _ ->
                    backActivity()
                },
                cancelTitle = getString(R.string.btn_close)!!,
                cancelCallback = DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                }
            )

        }
    }

    /*
     * インナークラス
     */
    /**
     * 移譲時の Bundle クラス を整備する
     */
    class Args(
        override var activityID: Int
    ) : CommonArgs.BaseArgs(activityID) {
        /**
         * Set to true in the backup by onSaveInstanceState and to false at the end of onCreate.
         */
        var firstFlag = false
        /**
         * Passed through unchanged to CheckRouteTimeActivity.
         */
        var hireCarTypesObject: GetCarTypesResult.HireCarTypesObject? = null
        /**
         * The order being edited; it must be non-null, because the methods here read it with !!.
         */
        var hireOrderDispatchRequest: HireOrderDispatchRequest? = null
        /**
         * Snapshot of the route as it was on first launch, filled by restoreInstanceState and
         * checked by onBackPressed.
         */
        var initialData: TmpListSightSeeing = TmpListSightSeeing()

        companion object {
            // Intent extra key under which callers pass these Args.
            const val KEY = "CheckRouteSpotsActivity.SendData"
        }
    }

    /**
     * 在り処バックアップ用のクラス
     */
    class BackUpData(
    ) : Serializable {
        /**
         * Wraps the whole Args for the saved-instance bundle.
         */
        var args : Args? = null

        companion object {
            const val KEY = "CheckRouteSpotsActivity.BackUp"
        }
    }

    /**
     * 戻り値の Bundle クラス を整備する
     */
    class Result : Serializable {
        /**
         * Not assigned by this screen, so callers receive the empty default.
         */
        var orderId = ""
        /**
         * The request returned by the time-check screen on success; null on the cancel path.
         */
        var hireOrderDispatchRequest: HireOrderDispatchRequest? = null
        companion object {
            const val KEY = "CheckRouteSpotsActivity.Result"
        }
    }

    /**
     * 履歴用クラス
     */
    class TmpListSightSeeing: Serializable {
        /**
         * Used here as the initialData snapshot. Only the coordinates, the departure memo and the
         * flag are filled; the other fields keep their defaults.
         */
        var departure: LocationSet = LocationSet()
        /**
         * onBackPressed treats null here as true.
         */
        var isSameLocation: Boolean? = null
        var transitPoints: ArrayList<RouteSpots> = arrayListOf()
        var destination: LocationSet = LocationSet()
    }

    /**
     * Compile-time switch for the temporary-save button; false keeps it hidden.
     */
    companion object {
        /**
         * 一時保存ボタンを表示するか
         */
        const val ENABLED_TEMPORARY_SAVING = false
    }
}
