package jp.co.zalvetia.smart.Main.view.activity.otherhire

import android.app.Activity
import android.content.Intent
import android.widget.LinearLayout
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
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.listcontroller.hirelist.OtherHireTouchHelperCallback
import jp.co.zalvetia.smart.Main.controller.listcontroller.hirelist.OtherHireViewAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectHireLocationActivity

class InputOtherHireReservationInfoActivity : BaseActivity() {

    private var args: Args? = null

    /**
     * These launchers are registered as field initializers, during construction. Registration has
     * to happen before the activity is started, so they can't be moved into a later callback such
     * as a click handler.
     */
    private val departureLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult())
    { result ->
        onDepartureResult(result)
    }

    private val stoppingLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult())
    { result ->
        onStoppingResult(result)
    }

    private fun displayOrderEndTime() {
        LogUtils().d()

        // 終了日時
        val endDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime
        // A blank or null end time shows empty text instead of being passed to isoToOrderTime.
        if (endDatetime.isNullOrBlank()) {
            findViewById<AppCompatTextView>(R.id.endTime).text = ""
        } else {
            findViewById<AppCompatTextView>(R.id.endTime).text = Utils.getDayTimesString(
                    Utils.isoToOrderTime(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime))
        }
    }

    private fun setDepartureRowOnClickListener(view: LinearLayout) {
        LogUtils().d()
        view.setOnSingleClickListener {
            // transitPoints must be non-null here, or this throws. Any stop, even one, sends the
            // departure edit through the route screen instead of the single-location screen.
            val points = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!
            if (points.isNotEmpty()) {
                // 経由地が存在する場合は経路設定で出発地を指定
                startStoppingRowRouteActivity()
            } else {
                // 経由地が存在しない場合は現在地設定で出発地を指定
                startDepartureRowActivity()
            }
        }
    }

    private fun startDepartureRowActivity() {
        LogUtils().d()
        val sendData = SelectHireLocationActivity.Args(0).apply {
            firstFlag = true
            companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
            titleText = getString(R.string.title_text_other_start)
            expandingButtonText = getString(R.string.accept_text_other_start)
            specifyButtonText = getString(R.string.accept_up_text_other_start)
            hiremodeText = getString(R.string.common_dialog_text_departure)
            // The current departure is passed in so the picker opens on it. This differs from the
            // stopping picker, which starts from an empty LocationSet.
            locationset = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure
            // -1 marks a new entry rather than an edit of an existing stack position.
            stackPosition = -1
            orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
        }
        sendData.hiremode = Constans.HIRE_MODE.MODE_START
        sendData.typeName = "OtherHire"
        sendData.headerType = Constans.HEADER_TYPE.OTHER_HIRE
        sendData.headerTitle = getString(R.string.select_hire_location_pickup)

        // 会社マスタ取得
        val company = findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)

        // 座標設定
        sendData.latitude = company.defaultLatitude
        sendData.longitude = company.defaultLongitude

        val intent = Intent(this, SelectHireLocationActivity::class.java).apply {
            // The same extra key carries the data out and back; the result handlers read it under
            // this name.
            putExtra("SelectHireLocationActivity.SendData", sendData)
        }
        departureLauncher.launch(intent)
    }

    private fun onDepartureResult(result: ActivityResult?) {
        if (result != null && result.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")

            val sendData = result.data?.getSerializableExtra("SelectHireLocationActivity.SendData")
            if (sendData != null) {
                val data = sendData as SelectHireLocationActivity.Args

                //  出発地設定
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure = data.locationset!!
                displayDeparture()

                // 出発地経路指定時の乗降ボタン詳細位置を設定
                if (!data.pickupLocation.isNullOrBlank()) {
                    val memo = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo
                    // The pickup location is only a fallback. A memo already on the returned
                    // location is kept.
                    if (memo.isNullOrBlank()) {
                        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo = data.pickupLocation
                    }
                }
            }
            // 見積設定
            displayFee()
        }

        // 経由地削除項目を初期化
        displayResetStoppingDelete()
    }

    private fun displayDeparture() {
        LogUtils().d()

        // 出発地表示
        findViewById<AppCompatTextView>(R.id.departurePoint).text = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress
    }

    private val departureAttensionRowLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult())
    { result ->
        onDepartureAttentionResult(result)
    }

    private fun onDepartureAttentionResult(result: ActivityResult?) {
        if (result == null || result.resultCode != Activity.RESULT_OK) return
        LogUtils().d("RESULT_OK")

        val sendData = result.data?.getSerializableExtra("InputTextActivity.SendData")
        if (sendData != null) {
            val data = sendData as InputTextActivity.Args
            // Unlike the pickup fallback, this overwrites any existing memo, including with blank
            // text.
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo = data.initialText
        }
    }

    private fun setStoppingRowOnClickListener(view: LinearLayout) {
        // 経由地設定画面
        LogUtils().d()
        view.setOnSingleClickListener {
            startStoppingRowActivity()
        }
    }

    private fun startStoppingRowActivity() {
        LogUtils().d()
        val sendData = SelectHireLocationActivity.Args(0).apply {
            firstFlag = true
            companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
            titleText = getString(R.string.title_text_other_stoped)
            expandingButtonText = getString(R.string.accept_text_other_stoped)
            specifyButtonText = getString(R.string.accept_up_text_other_stoped)
            hiremodeText = getString(R.string.common_dialog_text_transitPoints)
            // A fresh LocationSet and stackPosition -1 mean this path only adds stops. Edits come
            // back with a real index.
            locationset = HireOrderDispatchRequest.LocationSet()
            stackPosition = -1
            orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
        }
        sendData.hiremode = Constans.HIRE_MODE.MODE_STOPPING
        sendData.typeName = "OtherHire"
        sendData.headerType = Constans.HEADER_TYPE.OTHER_HIRE
        sendData.headerTitle = getString(R.string.select_hire_location_stop, getString(R.string.common_dialog_text_transitPoints))

        // 会社マスタ取得
        val company = findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)

        // 座標設定
        sendData.latitude = company.defaultLatitude
        sendData.longitude = company.defaultLongitude

        val intent = Intent(this, SelectHireLocationActivity::class.java).apply {
            putExtra("SelectHireLocationActivity.SendData", sendData)
        }
        stoppingLauncher.launch(intent)
    }

    private fun onStoppingResult(result: ActivityResult?) {
        if (result != null && result.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")

            val sendData = result.data?.getSerializableExtra("SelectHireLocationActivity.SendData")
            if (sendData != null) {
                val data = sendData as SelectHireLocationActivity.Args
                // -1 appends. Any other value replaces in place and must be a valid index into
                // transitPoints, or the assignment throws.
                if (data.stackPosition == -1) {
                    // 経由地設定画面からの戻り値が新規の場合
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!.add(data.locationset!!)
                } else {
                    // 経由地設定画面からの戻り値が修正の場合
                    args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!![data.stackPosition] = data.locationset!!
                }
                // 経由地削除項目の有効状態を更新
                enabledStoppingDelete()
            }

        }

        // 経由地削除項目を初期化
        displayResetStoppingDelete()
    }

    private fun setStoppingList() {
        LogUtils().d()

        // 経由地一覧表示
        findViewById<RecyclerView>(R.id.listViewStopping).run {
            // レイアウトマネージャーを指定
            layoutManager = LinearLayoutManager(this@InputOtherHireReservationInfoActivity)
        }


        // 項目のタッチ操作設定
        OtherHireTouchHelperCallback(findViewById(R.id.listViewStopping)).build()
    }

    private fun setStoppingDeleteOnClickListener(view: AppCompatTextView) {
        // 経由地削除項目
        LogUtils().d()
        view.setOnSingleClickListener(500) {
            setStoppingDeleteActivity()
        }
    }

    private fun setStoppingDeleteActivity() {
        LogUtils().d()
        // 削除モードの切り替え
        val adapter = findViewById<RecyclerView>(R.id.listViewStopping).adapter as OtherHireViewAdapter
        adapter.deleteMode = !adapter.deleteMode
        // A full rebind is needed because every row changes its look when the mode flips.
        adapter.notifyDataSetChanged()

        // 見た目変更
        val stoppingDelete = findViewById<AppCompatTextView>(R.id.stoppingDelete)
        // The label shows the action that leaves the current mode: finish while deleting, edit
        // otherwise.
        if (adapter.deleteMode) {
            stoppingDelete.text = getString(R.string.btn_finish)
        } else {
            stoppingDelete.text = getString(R.string.btn_edit)
        }
    }

    private fun enabledStoppingDelete() {
        // 経由地削除項目の有効化
        val stoppingDelete = findViewById<AppCompatTextView>(R.id.stoppingDelete)
        // With no stops, the label goes back to edit as it is disabled, so a disabled control
        // never reads finish.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints!!.size > 0) {
            stoppingDelete.isEnabled = true
        } else {
            stoppingDelete.text = getString(R.string.btn_edit)
            stoppingDelete.isEnabled = false
        }
    }

    private fun displayResetStoppingDelete() {
        // 経由地削除項目の表示変更
        LogUtils().d()
        val adapter = findViewById<RecyclerView>(R.id.listViewStopping).adapter as OtherHireViewAdapter
        // This forces delete mode off rather than toggling it, so it is safe to call whatever the
        // current state is.
        adapter.deleteMode = false
        adapter.notifyDataSetChanged()

        // 見た目変更
        findViewById<AppCompatTextView>(R.id.stoppingDelete).text = getString(R.string.btn_edit)
    }

}
