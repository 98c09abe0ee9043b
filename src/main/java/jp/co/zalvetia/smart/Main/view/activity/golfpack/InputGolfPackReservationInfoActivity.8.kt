package jp.co.zalvetia.smart.Main.view.activity.golfpack

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.listcontroller.hirelist.HireTouchHelperCallback
import jp.co.zalvetia.smart.Main.controller.listcontroller.hirelist.HireViewAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.view.activity.common.SelectHireLocationActivity

class InputGolfPackReservationInfoActivity : BaseActivity() {
    /**
     * Every display and handler method dereferences this with !!, so it must be set before any of
     * them runs.
     */
    private var args: Args? = null

    // 行き先地選択Activity
    private val destinationLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

        if (result?.resultCode == RESULT_OK) {
            LogUtils().d("RESULT_OK")
            // 選択した場所を設定
            result.data?.let {
                val serializable = it.getSerializableExtra("SelectHireLocationActivity.SendData")
                if (serializable != null) {
                    // The extra must be a SelectHireLocationActivity.Args. Any other Serializable
                    // type throws ClassCastException.
                    val locationSet = serializable as SelectHireLocationActivity.Args
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination =
                        locationSet.locationset
                    // 選択した行き先地を表示
                    displayDestination()
                }
            }
            // 料金を表示
            displayFee()
        }

        // This runs whatever the result code is, so delete mode is cleared and the button goes
        // back to the edit label even when the picker is cancelled.
        displayResetEndStoppingDelete()
    }

    /**
     * 選択した行き先を表示
     */
    private fun displayDestination() {

        LogUtils().d()
        // 行き先地設定
        val destinationPoint = findViewById<AppCompatTextView>(R.id.destinationPoint)
        val displayAddress = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination?.displayAddress
        // With no destination set, the field is cleared rather than left showing an old value.
        destinationPoint.text = displayAddress ?: ""
    }

    /**
     * 途中停車地を配車リストに追加
     */
    private fun setEndStoppingRowOnClickListener(endStoppingRow: LinearLayout) {

        LogUtils().d()
        // クリックイベントを追加
        endStoppingRow.setOnSingleClickListener {
            startEndStoppingRowActivity()
        }

    }

    /**
     * 途中停車地を設定 Activityを開始
     */
    private fun startEndStoppingRowActivity() {

        LogUtils().d()
        val sendData = SelectHireLocationActivity.Args(0).apply {
            firstFlag = true
            companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
            titleText = getString(R.string.title_text_other_end_stoped)
            expandingButtonText = getString(R.string.accept_text_other_end_stoped)
            specifyButtonText = getString(R.string.accept_up_text_other_end_stoped)
            hiremodeText = getString(R.string.common_dialog_text_destination_transitpoints)
            locationset = HireOrderDispatchRequest.LocationSet()
            // -1 tells the result handler below to append rather than overwrite an existing stop.
            stackPosition = -1
            orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
            hiremode = Constans.HIRE_MODE.MODE_END_STOPPING
            typeName = "GolfPack"
            headerType = Constans.HEADER_TYPE.GOLF_PACK
            headerTitle = getString(R.string.select_hire_location_stop,
                getString(R.string.title_endHere_transit))
            // The picker opens centred on the company's default coordinates.
            val latLng = findHireCompanyMaster(
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            )
            latitude = latLng.defaultLatitude
            longitude = latLng.defaultLongitude
        }
        val intent = Intent(this, SelectHireLocationActivity::class.java).apply {
            putExtra("SelectHireLocationActivity.SendData", sendData)
        }

        endStoppingLauncher.launch(intent)
    }

    /**
     * 途中停車地選択Activity
     */
    private val endStoppingLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->

        if (result?.resultCode == RESULT_OK) {
            LogUtils().d("RESULT_OK")
            result.data?.let {
                // パラメータ取得
                val serializable = it.getSerializableExtra("SelectHireLocationActivity.SendData")
                if (serializable != null) {
                    val locationSet = serializable as SelectHireLocationActivity.Args
                    val endStoppings =
                        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!
                    // A stackPosition of -1 appends the chosen stop as a new transit point. Any
                    // other value replaces the stop at that index and throws if it is out of
                    // range. This screen always sends -1, so stops added from here are appended.
                    if (locationSet.stackPosition == -1) {
                        endStoppings.add(locationSet.locationset!!)
                    } else {
                        endStoppings[locationSet.stackPosition] = locationSet.locationset!!
                    }
                    // ボタンの活性化
                    enabledEndStoppingDelete()
                }
            }
        }
        // 途中停車地リストの表示を更新
        displayResetEndStoppingDelete()
    }

    /**
     * 途中停車地リストを作成
     */
    private fun setEndStoppingList() {

        LogUtils().d()
        val listView = findViewById<RecyclerView>(R.id.listViewEndStopping)
        listView.layoutManager = LinearLayoutManager(this)
        HireTouchHelperCallback(listView).build()
    }

    /**
     * 途中停車地削除ボタン押下時
     */
    private fun setEndStoppingDeleteOnClickListener(endStoppingDelete : AppCompatTextView) {

        LogUtils().d()
        // クリックイベントを追加
        endStoppingDelete.setOnSingleClickListener(500) {
            // 途中停車地削除
            setEndStoppingDeleteActivity()
        }

    }

    /**
     * 途中停車地削除
     */
    private fun setEndStoppingDeleteActivity() {

        LogUtils().d()
        // リストビュー更新
        val listView = findViewById<RecyclerView>(R.id.listViewEndStopping)
        // The adapter must already be a HireViewAdapter. A null or different adapter throws here.
        val listAdapter = listView.adapter as HireViewAdapter
        // モード変更
        listAdapter.deleteMode = !listAdapter.deleteMode
        listAdapter.notifyDataSetChanged()
        val endStoppingDelete = findViewById<AppCompatTextView>(R.id.endStoppingDelete)
        // ボタンの表示切り替え
        if (listAdapter.deleteMode) {
            endStoppingDelete.text = getString(R.string.btn_finish)
        } else {
            endStoppingDelete.text = getString(R.string.btn_edit)
        }
    }

    /**
     * 途中停車地削除ボタンの活性化
     */
    private fun enabledEndStoppingDelete() {

        val endStoppingDelete = findViewById<AppCompatTextView>(R.id.endStoppingDelete)
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!.size > 0) {
            endStoppingDelete.isEnabled = true
            endStoppingDelete.setBackgroundResource(R.drawable.sm_r_green_btn)
        } else {
            // With no stops left, the label is forced back to edit and the button is disabled.
            // Without this, an empty list could stay in delete mode showing the finish label.
            endStoppingDelete.text = getString(R.string.btn_edit)
            endStoppingDelete.isEnabled = false
            endStoppingDelete.setBackgroundResource(R.drawable.btn_sm_r_green_disabled)
        }
    }

    /**
     * 途中停車地リストの表示を更新
     */
    private fun displayResetEndStoppingDelete() {

        LogUtils().d()
        // 削除モード解除
        val listView = findViewById<RecyclerView>(R.id.listViewEndStopping)
        val listAdapter = listView.adapter as HireViewAdapter
        listAdapter.deleteMode = false
        listAdapter.notifyDataSetChanged()
        // ボタン表示更新
        findViewById<AppCompatTextView>(R.id.endStoppingDelete)
            .text = getString(R.string.btn_edit)
    }

    /**
     * 選択した車種を表示
     */
    private fun displayCarType() {

        LogUtils().d()
        if (args!!.hireCarTypesObject!!.imageUrl != null) {

            val fileDir: String = ContextWrapper(this as Context).filesDir.toString()
            val path = fileDir + "/Resources/HireCarTypes/" +
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode + "/" +
                    Utils.getFileNameOfUrl(args!!.hireCarTypesObject!!.imageUrl!!)
            if (File(path).exists()) {
                val carImage = findViewById<ImageView>(R.id.carImage)
                carImage.setImageURI(Uri.parse(path))
            }
        }
        val infoText = findViewById<AppCompatTextView>(R.id.infoText)
        // A carTypeId of -1 means no type was chosen. Capacity and luggage below are still read
        // from hireCarTypesObject.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId == -1) {
            infoText.text = getString(R.string.text_not_specified)
        } else {
            infoText.text = args!!.hireCarTypesObject!!.hireCarTypeName
        }
        val capacityText = findViewById<AppCompatTextView>(R.id.capacityText)
        capacityText.text = String.format(
            getString(R.string.text_max_people),
            args!!.hireCarTypesObject!!.maxPassengersCapacity
        )
        val shipperText = findViewById<AppCompatTextView>(R.id.shipperText)
        shipperText.text = String.format(
            getString(R.string.text_baggage_limit),
            args!!.hireCarTypesObject!!.maxLuggareCapacity
        )
    }

    /**
     * 台数を表示
     */
    private fun displayNumberCar() {

        LogUtils().d()
        // -1 means the count is unset and shows as an empty field rather than "-1".
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars == -1) {
            findViewById<AppCompatTextView>(R.id.carCount).text = ""
        } else {
            findViewById<AppCompatTextView>(R.id.carCount).text =
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars.toString() +
                        getString(R.string.lbl_unitText)
        }

    }

    /**
     * 乗車人数を表示
     */
    private fun displayNumberPassenger() {

        LogUtils().d()
        // -1 means the passenger count is unset and leaves the field blank.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger == -1) {
            findViewById<AppCompatTextView>(R.id.orderMember).text = ""
        } else {
            findViewById<AppCompatTextView>(R.id.orderMember).text =
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger.toString() +
                        getString(R.string.lbl_passengers_count)
        }
    }

}
