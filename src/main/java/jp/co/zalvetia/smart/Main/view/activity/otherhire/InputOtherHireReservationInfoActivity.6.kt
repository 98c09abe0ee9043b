package jp.co.zalvetia.smart.Main.view.activity.otherhire

import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.listcontroller.hirelist.OtherHireViewAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleCheckedChangeListenerDisabled
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.view.activity.common.SelectHireLocationActivity

class InputOtherHireReservationInfoActivity : BaseActivity() {

    // 戻り値クラス
    class Result : Serializable {
        /**
         * Extra key under which this screen's Result is passed back.
         */
        companion object {
            // 送信キー
            const val KEY: String = "InputOtherHireReservationInfoActivity.Result"
        }

        // 受注ID
        var orderId: String = ""
    }

    // 送信されたデータ
    private var args: Args? = null

    // 経由地行タップイベント
    private fun setStoppingRowRouteOnClickListener(stoppingRow: LinearLayout) {
        LogUtils().d()

        stoppingRow.setOnSingleClickListener {
            startStoppingRowRouteActivity()
        }
    }

    // 経由地行タップアクティビティ起動
    private fun startStoppingRowRouteActivity() {
        LogUtils().d()
        // 送信データ作成
        val sendData = CheckRouteSpotsActivity.Args()
        sendData.firstFlag = true
        // args must already be populated before any row tap; both objects are handed on to the
        // route screen as-is.
        sendData.hireOrderDispatchRequest = args!!.hireOrderDispatchRequest
        sendData.hireCarTypesObject = args!!.hireCarTypesObject

        // Intent 起動
        val intent = Intent(this, CheckRouteSpotsActivity::class.java)
        intent.putExtra("CheckRouteSpotsActivity.SendData", sendData)
        stoppingRowRouteLauncher.launch(intent)
    }

    // 経由地確認画面の結果受け取り
    private val stoppingRowRouteLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
        if ((result != null) && (result.resultCode == RESULT_OK)) {
            LogUtils().d("RESULT_OK")
            val data = result.data!!
            val resultData = data.getSerializableExtra("CheckRouteSpotsActivity.Result") as CheckRouteSpotsActivity.Result

            // The returned request replaces the one held in args before anything is redrawn,
            // because the adapter and every display method below read from args.
            args!!.hireOrderDispatchRequest = resultData.hireOrderDispatchRequest

            val adapter = findViewById<RecyclerView>(R.id.listViewStopping).adapter as OtherHireViewAdapter
            // After a successful route result, transitPoints must be non-null; the list is swapped
            // in wholesale, so the full refresh is needed.
            adapter.dataSet = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!
            adapter.notifyDataSetChanged()
            this.displayOrderTime()
            this.displayUsageTime()
            this.displayOrderEndTime()
            this.displayDeparture()
            this.enabledStoppingDelete()
            this.displayEqualSwitch()
            this.displayDestination()
            this.displayFee()

            val layout = findViewById<LinearLayout>(R.id.stoppingRow)
            // The stopping row is the entry point for adding the first transit point. It is shown
            // only while the list is empty and hidden once the list shows entries.
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!.size == 0) {
                layout.visibility = View.VISIBLE
            } else {
                layout.visibility = View.GONE
            }

        } else if (result?.resultCode == RESULT_CANCELED) {
            // 何もしない
        } else {
            // 何もしない
        }

        // Runs after every return from the route screen, including cancel, so the stopping-delete
        // state is reset whichever way that screen was left.
        this.displayResetStoppingDelete()
    }

    // 往復SWタップイベント
    private fun setEqualSwitchOnClickListener(equalSwitch: Switch) {
        LogUtils().d()

        equalSwitch.setOnSingleCheckedChangeListenerDisabled { _ , isChecked ->
            startEqualSwitchActivity(isChecked)
            // Runs after isSameLocation has been updated, so the fee reflects the new round-trip
            // setting.
            this.displayFee()
        }
    }

    // 往復SWアクティビティ起動
    private fun startEqualSwitchActivity(isChecked: Boolean) {
        LogUtils().d()
        val destinationRow = findViewById<LinearLayout>(R.id.destinationRow)
        if (isChecked) {
            destinationRow.visibility = View.GONE
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation = true
        } else {
            destinationRow.visibility = View.VISIBLE
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation = false
        }
    }

    // 往復SWの表示更新
    private fun displayEqualSwitch() {
        LogUtils().d()
        val equalSwitch = findViewById<Switch>(R.id.equalSwitch)
        val sameLocation = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation

        // A null isSameLocation counts as a round trip, so the switch starts on. The same value is
        // passed straight to startEqualSwitchActivity so the destination row's visibility matches
        // the switch.
        val sameLocationCheck = sameLocation ?: true
        equalSwitch.isChecked = sameLocationCheck
        startEqualSwitchActivity(sameLocationCheck)
    }

    // 目的地行タップイベント
    private fun setDestinationRowOnClickListener(destinationRow: LinearLayout) {
        LogUtils().d()

        destinationRow.setOnSingleClickListener {
            // Once any transit point exists, tapping the destination opens the route check screen
            // instead of the location picker, because the destination is then edited as part of
            // the whole route.
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!.size != 0) {
                this.startStoppingRowRouteActivity()
            } else {
                this.startDestinationRowActivity()
            }
        }
    }

    // 目的地行タップアクティビティ起動
    private fun startDestinationRowActivity() {
        LogUtils().d()
        // 送信データ作成
        val sendData = SelectHireLocationActivity.Args()
        sendData.firstFlag = true
        sendData.companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        sendData.reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
        sendData.titleText = getString(R.string.title_text_other_end)
        sendData.expandingButtonText  = getString(R.string.accept_text_other_end)
        sendData.specifyButtonText = getString(R.string.accept_up_text_other_end)
        sendData.hiremodeText = getString(R.string.common_dialog_text_destination)
        sendData.locationset = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination
        sendData.stackPosition = -1
        sendData.orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
        sendData.hiremode = Constans.HIRE_MODE.MODE_END
        sendData.typeName = "OtherHire"
        sendData.headerType = Constans.HEADER_TYPE.OTHER_HIRE
        sendData.headerTitle = getString(R.string.select_hire_location_end)
        // The map in the picker opens at the selected company's default coordinates.
        val company = findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)
        sendData.latitude = company.defaultLatitude
        sendData.longitude = company.defaultLongitude

        // Intent 起動
        val intent : Intent = Intent(this, SelectHireLocationActivity::class.java)
        intent.putExtra("SelectHireLocationActivity.SendData", sendData)
        destinationLauncher.launch(intent)
    }

    // 目的地選択画面の結果受け取り
    private val destinationLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
        if ((result != null) && (result.resultCode == RESULT_OK)) {
            LogUtils().d("RESULT_OK")
            // The picker returns its own Args under its send-data key. If that extra is missing,
            // the destination is left unchanged, but the fee is still recomputed.
            val resultData = result.data?.getSerializableExtra("SelectHireLocationActivity.SendData") as SelectHireLocationActivity.Args?
            if (resultData != null) {
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination = resultData.locationset
                displayDestination()
            }
            displayFee()
        }

        this.displayResetStoppingDelete()
    }

    // 目的地表示
    private fun displayDestination() {
        LogUtils().d()

        val destination = findViewById<AppCompatTextView>(R.id.destinationPoint)
        destination.text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination?.displayAddress ?: ""
    }

    // 車種表示
    private fun displayCarType() {
        LogUtils().d()

        if (args!!.hireCarTypesObject!!.imageUrl != null) {
            var imageFilePath = ContextWrapper(this).filesDir.toString()
            imageFilePath += "/Resources/HireCarTypes" + "/" + args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode + "/" + Utils.getFileNameOfUrl(args!!.hireCarTypesObject!!.imageUrl!!)
            val f = File(imageFilePath)
            if (f.exists()) {
                val selectImage = findViewById<ImageView>(R.id.carImage)
                val imageUri = Uri.parse(imageFilePath)
                selectImage.setImageURI(imageUri)
            }
        }

        // 車種
        val carTypeNameText = findViewById<AppCompatTextView>(R.id.infoText)
        // A carTypeId of -1 is shown as "not specified" instead of the car type name.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId == -1) {
            carTypeNameText.text = getString(R.string.text_not_specified)
        } else {
            carTypeNameText.text = args!!.hireCarTypesObject!!.hireCarTypeName
        }

        // 定員
        val carMaxPeople = findViewById<AppCompatTextView>(R.id.capacityText)
        val carMaxPassengersCapacity = String.format(getString(R.string.text_max_people), args!!.hireCarTypesObject!!.maxPassengersCapacity)
        carMaxPeople.text = carMaxPassengersCapacity

        // 荷物
        val carMaxBaggage = findViewById<AppCompatTextView>(R.id.shipperText)
        val carMaxLuggareCapacity = String.format(getString(R.string.text_baggage_limit), args!!.hireCarTypesObject!!.maxLuggareCapacity)
        carMaxBaggage.text = carMaxLuggareCapacity
    }

    // 配車台数表示
    private fun displayNumberCar() {
        LogUtils().d()

        // A numberCars of -1 leaves the count blank; any other value is shown followed by the unit
        // label.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars == -1) {
            findViewById<AppCompatTextView>(R.id.carCount).text = ""
        } else {
            findViewById<AppCompatTextView>(R.id.carCount).text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars.toString() + getString(R.string.lbl_unitText)
        }
    }

}
