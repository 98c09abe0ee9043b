package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.listcontroller.hirelist.HireTouchHelperCallback
import jp.co.zalvetia.smart.Main.controller.listcontroller.hirelist.HireViewAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleCheckedChangeListenerDisabled
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectHireLocationActivity

class InputSightseeingReservationInfoActivity : BaseActivity() {

    /**
     * Every access uses !!, so args, its request and its dispatch must be set before any of these
     * methods or result callbacks run.
     */
    private var args: Args? = null

    // =============================================================================================
    // 出発地
    // =============================================================================================
    private fun displayDeparture() {
        LogUtils().d()
        // 出発地ラベル
        findViewById<AppCompatTextView>(R.id.departurePoint).text =
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress
    }

    /**
     * Launchers are registered as property initializers, so they exist before the activity starts,
     * as the Activity Result API requires.
     */
    private val destinationLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleDestinationResult(this, result)
        }

    // =============================================================================================
    // 中継地
    // =============================================================================================
    private val stoppingLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleStoppingResult(this, result)
        }

    private fun setStoppingRowOnClickListener(
        stoppingRow: LinearLayout
    ) {
        LogUtils().d()
        stoppingRow.setOnSingleClickListener {
            startStoppingRowActivity()
        }
    }

    private fun startStoppingRowActivity() {
        LogUtils().d()
        val sendData = SelectHireLocationActivity.Args(0).apply {
            this.firstFlag = true
            this.companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            this.reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
            this.titleText = getString(R.string.title_text_other_stoped)
            this.expandingButtonText = getString(R.string.accept_text_other_stoped)
            this.specifyButtonText = getString(R.string.accept_up_text_other_stoped)
            this.hiremodeText = getString(R.string.common_dialog_text_transitPoints)
            // An empty location and -1 tell the result handler to append a new transit point
            // rather than edit an existing one.
            this.locationset = HireOrderDispatchRequest.LocationSet()
            this.stackPosition = -1
            this.orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
            this.hiremode = Constans.HIRE_MODE.MODE_STOPPING
            this.typeName = "SightseeingHire"
            this.headerType = Constans.HEADER_TYPE.SIGHTSEEING
            this.headerTitle = getString(R.string.select_hire_location_stop, getString(R.string.common_dialog_text_transitPoints))
            // The map opens at the taxi company's default coordinates.
            val defHireCompany = findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
            this.latitude = defHireCompany.defaultLatitude
            this.longitude = defHireCompany.defaultLongitude
        }
        val intent = Intent(this, SelectHireLocationActivity::class.java)
        // This extra key must match the key that the result handlers read back.
        intent.putExtra("SelectHireLocationActivity.SendData", sendData)
        stoppingLauncher.launch(intent)
    }

    private fun setStoppingList() {
        LogUtils().d()
        // リストビュー
        val recyclerView = findViewById<RecyclerView>(R.id.listViewStopping)
        recyclerView.layoutManager = LinearLayoutManager(this@InputSightseeingReservationInfoActivity)
        HireTouchHelperCallback(recyclerView).build()
    }

    private fun setStoppingDeleteOnClickListener(
            stoppingDelete: AppCompatTextView
    ) {
        LogUtils().d()
        stoppingDelete.setOnSingleClickListener(500) {
            setStoppingDeleteActivity()
        }
    }

    private fun setStoppingDeleteActivity() {
        LogUtils().d()
        // リストビュー
        val recyclerView = findViewById<RecyclerView>(R.id.listViewStopping)
        // The list must already have a HireViewAdapter; any other or missing adapter makes this
        // cast throw.
        val adapter = recyclerView.adapter as HireViewAdapter
        // Flips between delete mode and normal mode. A full refresh is needed so every row picks
        // up the new mode.
        adapter.deleteMode = !adapter.deleteMode
        adapter.notifyDataSetChanged()

        val stoppingDelete = findViewById<AppCompatTextView>(R.id.stoppingDelete)
        // 削除モードボタン表示
        if (adapter.deleteMode) {
            // 終了ボタン
            stoppingDelete.text = getString(R.string.btn_finish)
        } else {
            // 編集ボタン
            stoppingDelete.text = getString(R.string.btn_edit)
        }
    }
    private fun enabledStoppingDelete() {
        val stoppingDelete = findViewById<AppCompatTextView>(R.id.stoppingDelete)
        // 編集ボタン
        val list = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!
        // The edit button is usable only while at least one transit point exists. When the list is
        // empty its label is also reset to edit, so it cannot stay showing finish.
        if (list.size > 0) {
            stoppingDelete.isEnabled = true
            stoppingDelete.setBackgroundResource(R.drawable.sm_r_red_btn)
        } else {
            stoppingDelete.text = getString(R.string.btn_edit)
            stoppingDelete.isEnabled = false
            stoppingDelete.setBackgroundResource(R.drawable.btn_sm_r_red_disabled)
        }
    }
    private fun displayResetStoppingDelete() {
        LogUtils().d()
        // リストビュー
        val recyclerView = findViewById<RecyclerView>(R.id.listViewStopping)
        val adapter = recyclerView.adapter as HireViewAdapter
        adapter.deleteMode = false
        adapter.notifyDataSetChanged()
        // 編集ボタン
        val stoppingDelete = findViewById<AppCompatTextView>(R.id.stoppingDelete)
        stoppingDelete.text = getString(R.string.btn_edit)
    }

    // =============================================================================================
    // 区間均一
    // =============================================================================================
    private fun setEqualSwitchOnClickListener(
            equalSwitch: Switch
    ) {
        LogUtils().d()
        // The flag and row visibility are updated first, so displayFee reads the new
        // isSameLocation value.
        equalSwitch.setOnSingleCheckedChangeListenerDisabled { _, isChecked ->
            startEqualSwitchActivity(isChecked)
            displayFee()
        }

    }

    private fun startEqualSwitchActivity(isChecked: Boolean) {
        LogUtils().d()
        val destinationRow = findViewById<LinearLayout>(R.id.destinationRow)
        // Checked means the trip returns to the same location, so no separate destination is asked
        // for.
        if (isChecked) {
            destinationRow.visibility = View.GONE
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation = true
        } else {
            destinationRow.visibility = View.VISIBLE
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation = false
        }
    }

    private fun displayEqualSwitch() {
        ///　表示
        LogUtils().d()
        // 固定区間
        val isChecked = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation ?: true
        val equalSwitch = findViewById<Switch>(R.id.equalSwitch)
        equalSwitch.isChecked = isChecked
        // Called directly so the row visibility and the stored flag match the switch. This also
        // writes true back when the flag was null.
        startEqualSwitchActivity(isChecked)
    }

    // =============================================================================================
    // 目的地
    // =============================================================================================
    private fun setDestinationRowOnClickListener(
        destinationRow: LinearLayout
    ) {
        LogUtils().d()
        destinationRow.setOnSingleClickListener {
            startDestinationRowActivity()
        }
    }

    private fun startDestinationRowActivity() {
        LogUtils().d()
        val sendData = SelectHireLocationActivity.Args(0).apply {
            this.firstFlag = true
            this.companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode

            this.reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
            this.titleText = getString(R.string.title_text_other_end)
            this.expandingButtonText = getString(R.string.accept_text_other_end)
            this.specifyButtonText = getString(R.string.accept_up_text_other_end)
            this.hiremodeText = getString(R.string.common_dialog_text_destination)
            // The current destination is passed in. Its result replaces the destination as a
            // whole, with no list index involved.
            this.locationset = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination
            this.stackPosition = -1
            this.orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
            this.hiremode = Constans.HIRE_MODE.MODE_END
            this.typeName = "SightseeingHire"
            this.headerType = Constans.HEADER_TYPE.SIGHTSEEING
            this.headerTitle = getString(R.string.select_hire_location_end)
            val defHireCompany = findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
            this.latitude = defHireCompany.defaultLatitude
            this.longitude = defHireCompany.defaultLongitude
        }
        val intent = Intent(this, SelectHireLocationActivity::class.java)
        intent.putExtra("SelectHireLocationActivity.SendData", sendData)
        destinationLauncher.launch(intent)
    }

    // ==========================================================================================================
    // ActivityResultCallback
    // ==========================================================================================================
    companion object {

        /**
         * On an OK result the returned text becomes the departure memo. Other result codes and a
         * missing extra leave the memo unchanged.
         */
        private fun handleDepartureAttentionResult(
            activity: InputSightseeingReservationInfoActivity,
            result: ActivityResult?
        ){
            if (result != null) {
                when (result.resultCode) {
                    Activity.RESULT_OK -> {
                        LogUtils().d("RESULT_OK")
                        // A missing extra gives null and nothing is stored. An extra of another
                        // type makes the cast throw.
                        val data =
                            result.data?.getSerializableExtra("InputTextActivity.SendData")?.let { it ->
                                it as InputTextActivity.Args
                            }
                        data?.apply {
                            activity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo = this.initialText
                        }
                    }
                }
            }
        }

        private fun handleStoppingResult(
            activity: InputSightseeingReservationInfoActivity,
            result: ActivityResult?
        ){
            if (result != null) {
                when (result.resultCode) {
                    Activity.RESULT_OK -> {
                        LogUtils().d("RESULT_OK")
                        val data =
                            result.data?.getSerializableExtra("SelectHireLocationActivity.SendData")?.let { it ->
                                it as SelectHireLocationActivity.Args
                            }
                        data?.apply {
                            val list = activity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!
                            // A stackPosition of -1 means a new transit point to append. Any other
                            // value replaces the entry at that index, and list.set throws if the
                            // index is not below the list size.
                            if (this.stackPosition == -1) {
                                list.add(this.locationset!!)

                            } else {
                                list.set(this.stackPosition, this.locationset!!)
                            }
                            // Re-evaluated after each add or replace so the edit button becomes
                            // enabled once the first transit point exists.
                            activity.enabledStoppingDelete()
                        }
                    }
                }
            }
            // Runs for every result code, including cancel, so returning from the transit-point
            // screen always leaves delete mode and resets the button label to edit.
            activity.displayResetStoppingDelete()
        }

        private fun handleDestinationResult(
            activity: InputSightseeingReservationInfoActivity,
            result: ActivityResult?
        ) {
            if (result != null) {
                when (result.resultCode) {
                    Activity.RESULT_OK -> {
                        LogUtils().d("RESULT_OK")
                        val data =
                            result.data?.getSerializableExtra("SelectHireLocationActivity.SendData")?.let { it ->
                                it as SelectHireLocationActivity.Args
                            }
                        data?.apply {
                            activity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination = this.locationset
                            activity.displayDestination()
                        }
                        // The fee is recalculated on any OK result, even when no data came back
                        // and the destination is unchanged.
                        activity.displayFee()
                    }
                }
            }
            // Runs even when the result was not OK. Model-course orders keep their current
            // delete-mode state.
            if (activity.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType != Constans.API_ITEM_ID.ITEM_ID_MODEL_COURSE.value) {
                activity.displayResetStoppingDelete()
            }
        }
    }
}
