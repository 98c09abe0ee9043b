package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.R.id
import jp.co.zalvetia.smart.Main.R.layout
import jp.co.zalvetia.smart.Main.R.string
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.Constans.API_ITEM_ID.ITEM_ID_MODEL_COURSE
import jp.co.zalvetia.smart.Main.common.Constans.API_ITEM_ID.ITEM_ID_SIGHTSEEING_COURSE
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.listcontroller.hirelist.HireViewAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.api.HireSelectHistoryResult
import jp.co.zalvetia.smart.Main.model.api.TacpoCheckPointResult
import jp.co.zalvetia.smart.Main.view.activity.common.SelectHireLocationActivity

class InputSightseeingReservationInfoActivity : BaseActivity() {

    private var stoppingCallback: () -> Unit = { }
    /**
     * Registered as a property initializer so it happens during construction, before the activity
     * is STARTED, as AndroidX requires for result launchers.
     */
    private val stoppingLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result ->
        val intent: Intent? = result?.data
        if (result.resultCode == Activity.RESULT_OK && intent != null) {
            val spot: HireOrderDispatchRequest.LocationSet
            if (intent.hasExtra(SelectHireLocationActivity.RESPONSE_KEY)) {
                val data = intent.getParcelableExtra<HireSelectHistoryResult.Items>(
                    SelectHireLocationActivity.RESPONSE_KEY
                )
                spot = createLocation(data)
            } else {
                val data = intent.getParcelableExtra<TacpoCheckPointResult.CheckPoints>(
                    SelectHireLocationActivity.RESPONSE_KEY
                )
                val hiredata = data?.toTacpoItem()
                spot = createLocation(hiredata)
            }
            // Stays NONE when the order type has no matching header type; then only the map-hire
            // check below can let a destination result be applied.
            var type = Constans.HireType.NONE
            Constans.HEADER_TYPE.getByValue(args!!.hireOrderDispatchRequest!!.hireOrderDispatch
                .orderType)?.let {
                type = it.hireType
            }
            when (intent.getStringExtra(SelectHireLocationActivity.ARGS_MODE)) {
                // A stopping result replaces the whole transit list with the one picked spot, so
                // this screen keeps at most one transit point.
                Constans.HIRE_MODE.MODE_STOPPING -> {
                    LogUtils().d("MODE_STOPPING")
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!.clear()
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!.add(spot)
                }
                Constans.HIRE_MODE.MODE_DESTINATION -> {
                    LogUtils().d("MODE_DESTINATION")
                    // For other hire types the picked spot is dropped, but the destination is
                    // still redrawn below.
                    if (type == Constans.HireType.SIGHTSEEING ||
                        type == Constans.HireType.MODELCOURSE ||
                        type == Constans.HireType.LONGDISTANCE ||
                        type == Constans.HireType.RESERVATION ||
                        Constans.isMapHire(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType)) {
                        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination = spot
                    }
                    displayDestination()
                }
                Constans.HIRE_MODE.MODE_DEPARTURE -> {
                    LogUtils().d("MODE_DEPARTURE")
                    // The departure is always stored. For charter or map hire with the
                    // same-location flag on, the destination mirrors it so both stay equal.
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure = spot
                    if (type == Constans.HireType.CHARTER ||
                        Constans.isMapHire(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType)) {
                        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation == true) {
                            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination = spot
                        }
                    }
                    displayDeparture()
                }
            }
            // The price is redrawn after every successful result, even when the mode matches none
            // of the branches above.
            displayPrice()
        }
    }
    /**
     * Set by restoreInstanceState in onCreate. Every args!! in this class, including the launcher
     * callback, relies on that having run first.
     */
    private var args: Args? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d(if (savedInstanceState == null) "first" else "restore")
        super.onCreate(savedInstanceState)
        // Must come before any args!! access below, because args is null until this call fills it.
        restoreInstanceState(savedInstanceState)
        setContentView(layout.input_ssreservation_layout)
        setTabHeader(getString(string.input_sightseeing_reservation_info),
                     Constans.HEADER_TYPE.SIGHTSEEING)
        CommonFunction.menuHide(this)
        backButton.setOnSingleClickListener {
            onBackPressed()
        }

        val setting = findHireSettingsMaster(
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode,
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType)
        findViewById<AppCompatTextView>(id.topMessage).text = setting.getTopMessageForSmpOrder() ?: ""
        findViewById<AppCompatTextView>(id.bottomMessage).text = setting.getBottomMessageForSmpOrder() ?: ""

        val taxiCompany = findCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
        val companyCode = findViewById<AppCompatTextView>(id.taxiCompanyCode)
        companyCode.text = taxiCompany.getTaxiCompanyName()

        setNameButtonOnClickListener(findViewById(id.nameButton))
        displayName()
        setNameButtonKanaOnClickListener(findViewById(id.nameButtonKana))
        displayNameKana()
        val telNumber = findViewById<AppCompatTextView>(id.tellNumber)
        telNumber.text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel1
        setToDayAddressRowOnClickListener(findViewById(id.toDayAddressRow))
        displayToDayAddress()
        setMailRowOnClickListener(findViewById(id.mailRow))
        displayMail()

        val paymentMethodRow = findViewById<LinearLayout>(id.paymentMethodRow)
        val paymentMethodEdit = findViewById<ImageView>(id.paymentMethodEdit)
        val onlineCreditSettlementEnabled = onlineCreditSettlementEnabled(
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
        val onlineTacpoSettlementEnabled = onlineTacpoSettlementEnabled(
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
        // With neither online credit nor Tacpo settlement for the company, the payment method is
        // shown read-only and is never fetched.
        if (!onlineCreditSettlementEnabled && !onlineTacpoSettlementEnabled) {
            paymentMethodRow.isEnabled = false
            paymentMethodEdit.visibility = View.INVISIBLE
            displayPaymentMethod()
        } else {
            // The payment method row becomes editable once the default method has been fetched
            getDefaultPaymentMethod {
                // The callback is not assumed to run on the main thread, so view changes are
                // posted to it.
                runOnUiThread {
                    paymentMethodEdit.visibility = View.VISIBLE
                    setPaymentMethodRowOnClickListener(paymentMethodRow)
                    displayPaymentMethod()
                }
            }
        }

        findViewById<ImageView>(id.orderTimeEdit).visibility = View.INVISIBLE
        displayOrderTime()
        displayUsageTime()
        findViewById<ImageView>(id.orderEndTimeEdit).visibility = View.INVISIBLE
        displayOrderEndTime()

        val modelCourseHead = findViewById<TextView>(id.driverModelCourse)
        val modelCourseRow = findViewById<LinearLayout>(id.modelCourseRow)

        // Model course rows are shown only for the model course order type.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType != ITEM_ID_MODEL_COURSE.getValue()) {
            modelCourseHead.visibility = View.GONE
            modelCourseRow.visibility = View.GONE
        } else {
            modelCourseHead.visibility = View.VISIBLE
            modelCourseRow.visibility = View.VISIBLE
            displayModelCourse()
        }

        val departureRow = findViewById<LinearLayout>(id.departureRow)
        // A sightseeing course has a fixed departure. It gets no click listener, and its edit icon
        // is hidden instead.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType != ITEM_ID_SIGHTSEEING_COURSE.getValue()) {
            setDepartureRowOnClickListener(departureRow)
        } else {
            findViewById<ImageView>(id.departurePointEdit).visibility = View.INVISIBLE
        }
        displayDeparture()
        // For a sightseeing course, the stops come from the original route's spots and are listed
        // read-only. The manual stopping row and delete button are hidden.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType == ITEM_ID_SIGHTSEEING_COURSE.getValue()) {
            setStoppingList()
            findViewById<TextView>(id.stoppingDelete).visibility = View.GONE
            val row = findViewById<LinearLayout>(id.stoppingRow)
            row.visibility = View.GONE
            val routespotlist = ArrayList<HireOrderDispatchRequest.LocationSet>()
            for (i in 0 until args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots.size) {
                routespotlist.add(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.originalRouteOrder!!.routeSpots[i].spot)
            }
            // With no route spots, the stopping title and divider are hidden too, and no adapter
            // is attached.
            if (routespotlist.size == 0) {
                findViewById<RelativeLayout>(id.stoppingTitle).visibility = View.GONE
                findViewById<View>(id.stoppingDivider).visibility = View.GONE
            } else {
                val adapter = HireViewAdapter(routespotlist, this)
                // This adapter gets no next args, unlike the editable list below.
                adapter.setEditMode(false)
                adapter.setNextLauncher(stoppingLauncher)
                adapter.setDeleteCallback(stoppingCallback)
                val recyclerView = findViewById<RecyclerView>(id.listViewStopping)
                recyclerView.adapter = adapter
                recyclerView.adapter?.notifyDataSetChanged()
            }
        } else {
            // A model course hides the whole stopping section.
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType == ITEM_ID_MODEL_COURSE.getValue()) {
                findViewById<RelativeLayout>(id.stoppingTitle).visibility = View.GONE
                findViewById<RecyclerView>(id.listViewStopping).visibility = View.GONE
                findViewById<LinearLayout>(id.stoppingRow).visibility = View.GONE
                findViewById<View>(id.stoppingDivider).visibility = View.GONE
            } else {
                val row = findViewById<LinearLayout>(id.stoppingRow)
                setStoppingRowOnClickListener(row)
                setStoppingList()
                val textView = findViewById<AppCompatTextView>(id.stoppingDelete)
                setStoppingDeleteOnClickListener(textView)
                enabledStoppingDelete()
                // These args are passed to SelectHireLocationActivity when a stop is picked. Its
                // result comes back through stoppingLauncher in MODE_STOPPING.
                val nextArgs = SelectHireLocationActivity.Args(0)
                nextArgs.firstFlag = true
                nextArgs.companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
                nextArgs.reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
                nextArgs.titleText = getString(string.title_text_other_stoped)
                nextArgs.expandingButtonText = getString(string.accept_text_other_stoped)
                nextArgs.specifyButtonText = getString(string.accept_up_text_other_stoped)
                nextArgs.hiremodeText = getString(string.common_dialog_text_transitPoints)
                nextArgs.orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
                nextArgs.hiremode = Constans.HIRE_MODE.MODE_STOPPING
                nextArgs.typeName = "SightseeingHire"
                nextArgs.headerType = Constans.HEADER_TYPE.SIGHTSEEING
                nextArgs.headerTitle = getString(string.select_hire_location_stop,getString(string.common_dialog_text_transitPoints))
                val company = findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
                nextArgs.latitude = company.getDefaultLatitude()
                nextArgs.longitude = company.getDefaultLongitude()
                // The adapter is given the same transitPoints list that a MODE_STOPPING result
                // clears and refills.
                val adapter = HireViewAdapter(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!, this)
                adapter.setNextArgs(nextArgs)
                adapter.setNextLauncher(stoppingLauncher)
                adapter.setDeleteCallback(stoppingCallback)
                val recyclerView = findViewById<RecyclerView>(id.listViewStopping)
                recyclerView.adapter = adapter
                recyclerView.adapter?.notifyDataSetChanged()
            }
        }

        val destinationEqualSwitchRow = findViewById<LinearLayout>(id.destinationEqualSwitchRow)
        val destinationPointEqualSwitch = findViewById<Switch>(id.equalSwitch)
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType != ITEM_ID_SIGHTSEEING_COURSE.getValue()) {
            setEqualSwitchOnClickListener(destinationPointEqualSwitch)
        } else {
            destinationPointEqualSwitch.visibility = View.GONE
            // For a sightseeing course the switch itself is hidden. The row stays visible unless
            // the flag is explicitly false, so a null flag still shows it.
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation == false)
                destinationEqualSwitchRow.visibility = View.GONE
        }
        displayEqualSwitch()

        val destinationRow = findViewById<LinearLayout>(id.destinationRow)
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType != ITEM_ID_SIGHTSEEING_COURSE.getValue()) {
            setDestinationRowOnClickListener(destinationRow)
        } else {
            // As with departure, a sightseeing course's destination is fixed and only its edit
            // icon is hidden.
            findViewById<ImageView>(id.destinationPointEdit).visibility = View.INVISIBLE
        }
        displayDestination()
        // Car type, car count and passenger count are display-only on this screen.
        findViewById<ImageView>(id.carSelectEdit).visibility = View.INVISIBLE
        displayCarType()
        findViewById<ImageView>(id.unitEdit).visibility = View.INVISIBLE
        displayNumberCar()
        findViewById<ImageView>(id.peopleEdit).visibility = View.INVISIBLE
        displayNumberPassenger()
        setAttensionRowOnClickListener(findViewById(id.attensionRow))
        displayAttension()

        initializeOption()

        displayPrice()
        val acceptButton = findViewById<TextView>(id.acceptButton)
        setAcceptButtonOnClickListener(acceptButton)
        // Cleared only after every setup and display call above has run, so those calls still see
        // the value it had on entry.
        args!!.firstFlag = false
    }

}
