package jp.co.zalvetia.smart.Main.view.activity.golfpack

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
import jp.co.zalvetia.smart.Main.view.activity.common.SelectHireLocationActivity

class InputGolfPackReservationInfoActivity : BaseActivity() {

    /**
     * Every handler below dereferences this with !!, so it and its request must be set before any
     * listener or result callback runs.
     */
    private var args: Args? = null

    /**
     * 経由地設定ボタンの処理(子画面終了)
     */
    private val stoppingLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
            // 設定OK
            if (null != result && Activity.RESULT_OK == result.resultCode) {
                LogUtils().d("RESULT_OK")

                val data = result.data
                // Nothing changes when the child returns no intent or no extra under the key used
                // at launch; the extra must be SelectHireLocationActivity.Args or the cast fails.
                data?.let { intent ->
                    intent.getSerializableExtra("SelectHireLocationActivity.SendData")?.let {
                        // 親画面のインスタンスを子画面から復元
                        val extras = it as SelectHireLocationActivity.Args

                        // 選択された経由地を設定
                        val stoppingList =
                            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.toGolfCourseTransitPoints!!
                        // -1 is the marker for a newly added stop and appends it. Any other value
                        // overwrites the stop at that index, so it must be within the list's
                        // current range or the assignment throws.
                        if (extras.stackPosition == -1) {
                            stoppingList.add(extras.locationset!!)
                        } else {
                            stoppingList[extras.stackPosition] = extras.locationset!!
                        }

                        // 画面に経由地をセット
                        enabledStoppingDelete()
                    }
                }
            }

            // Runs for every result, including cancel or no data, so returning from the child
            // screen always leaves delete mode and restores the edit label.
            displayResetStoppingDelete()
        }
    /**
     * Must be assigned before the destination row can be tapped; launching while still unassigned
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var destinationLauncher: ActivityResultLauncher<Intent>

    //region 経由地設定ボタンの処理
    /**
     * 経由地設定ボタンの処理
     * @param stoppingRow 経由地設定ボタンレイアウト
     */
    private fun setStoppingRowOnClickListener(stoppingRow: LinearLayout) {
        LogUtils().d()
        stoppingRow.setOnSingleClickListener {
            startStoppingRowActivity()
        }
    }

    /**
     * 経由地設定ボタンの処理(子画面起動)
     */
    private fun startStoppingRowActivity() {
        LogUtils().d()

        val sendDataExt = SelectHireLocationActivity.Args(0).apply {
            firstFlag = true

            companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            val reserveDateTime =
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
            reserveDatetime = reserveDateTime

            // タイトル表示
            titleText = getString(R.string.title_text_other_start_stoped)
            expandingButtonText = getString(R.string.accept_text_other_start_stoped)
            specifyButtonText = getString(R.string.accept_up_text_other_start_stoped)

            hiremodeText = getString(R.string.common_dialog_text_departure_transitpoints)

            // 選択中データ
            locationset = HireOrderDispatchRequest.LocationSet()

            // Tells the result handler to append instead of replacing an existing stop.
            stackPosition = -1 // 新規追加
            orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
            hiremode = Constans.HIRE_MODE.MODE_STOPPING
            typeName = "GolfPack"
            // 遷移先画面設定
            headerType = Constans.HEADER_TYPE.GOLF_PACK
            headerTitle = getString(
                R.string.select_hire_location_stop,
                getString(R.string.lbl_departure_transitpoints)
            )

            // 位置情報取得 ＆ 位置情報更新
            with(findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)) {
                // The map starts from the default position of the company master found by the
                // order's company code.
                latitude = defaultLatitude
                longitude = defaultLongitude
            }
        }

        var intent = Intent(this, SelectHireLocationActivity::class.java)
        intent.putExtra(
            "SelectHireLocationActivity.SendData",
            sendDataExt
        )
        stoppingLauncher.launch(intent)
    }
    //endregion

    //region 経由地リストの処理
    /**
     * 経由地リストの作成
     */
    private fun setStoppingList() {
        LogUtils().d()

        /*
         * リスト表示準備
         */

        val recycleView = findViewById<RecyclerView>(R.id.listViewStopping)
        recycleView.layoutManager = LinearLayoutManager(this)

        /*
         * リストviewアクション
         */

        val listViewTouchEvent = HireTouchHelperCallback(recycleView)
        listViewTouchEvent.build()
    }

    /**
     * 経由地削除ボタン処理
     * @param stoppingDelete 経由地削除ボタン
     */
    private fun setStoppingDeleteOnClickListener(stoppingDelete: AppCompatTextView) {
        LogUtils().d()
        // Unlike the other rows, this listener passes 500 to setOnSingleClickListener.
        stoppingDelete.setOnSingleClickListener(500) {
            setStoppingDeleteActivity()
        }
    }

    /**
     * 経由地削除ボタン処理(画面制御)
     */
    private fun setStoppingDeleteActivity() {
        LogUtils().d()

        // リスト表示へ変更
        val listViewStopping = findViewById<RecyclerView>(R.id.listViewStopping)
        // リスト表示Adapter
        val listAdapter = listViewStopping.adapter as HireViewAdapter

        // リスト表示設定更新
        listAdapter.deleteMode = !listAdapter.deleteMode
        listAdapter.notifyDataSetChanged()

        // 経由地削除更新
        val stoppingDelete = findViewById<AppCompatTextView>(R.id.stoppingDelete)
        // The label is kept in step with the mode: finish while deleting, edit otherwise.
        if (listAdapter.deleteMode) {
            stoppingDelete.text = getString(R.string.btn_finish)
        } else {
            stoppingDelete.text = getString(R.string.btn_edit)
        }
    }

    /**
     * 経由地削除ボタン有効化
     */
    private fun enabledStoppingDelete() {
        val stoppingDelete = findViewById<AppCompatTextView>(R.id.stoppingDelete) // 経由地削除

        val stoppingList =
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.toGolfCourseTransitPoints!!
        // 経由地リストに要素があったら経由地削除ボタンは活性化
        if (stoppingList.size > 0) {
            stoppingDelete.isEnabled = true
            stoppingDelete.setBackgroundResource(R.drawable.sm_r_green_btn)
        } else {
            // 経由地削除非活性化
            stoppingDelete.text = getString(R.string.btn_edit)
            stoppingDelete.isEnabled = false
            stoppingDelete.setBackgroundResource(R.drawable.btn_sm_r_green_disabled)
        }
    }

    /**
     * 経由地削除ボタン処理
     */
    private fun displayResetStoppingDelete() {
        LogUtils().d()

        // リスト表示へ変更
        val listViewStopping = findViewById<RecyclerView>(R.id.listViewStopping)
        // リスト表示Adapter
        val listAdapter = listViewStopping.adapter as HireViewAdapter

        // リスト表示設定更新
        listAdapter.deleteMode = false
        listAdapter.notifyDataSetChanged()

        // 経由地削除更新
        val stoppingDelete = findViewById<AppCompatTextView>(R.id.stoppingDelete)
        stoppingDelete.text = getString(R.string.btn_edit)
    }
    //endregion

    //region 同一処理のSwitchボタン処理
    /**
     * 同一地点SWボタン処理(画面制御)
     * @param equalSwitch 同一地点SWボタン
     */
    private fun setEqualSwitchOnClickListener(equalSwitch: Switch) {
        LogUtils().d()

        equalSwitch.setOnSingleCheckedChangeListenerDisabled { _, isChecked ->
            startEqualSwitchActivity(isChecked)

            // 料金表示
            displayFee()
        }
    }

    /**
     * 同一地点SWボタン処理(画面制御)
     * @param isChecked
     */
    private fun startEqualSwitchActivity(isChecked: Boolean) {
        LogUtils().d()

        val destinationRow = findViewById<LinearLayout>(R.id.destinationRow) // 目的地レイアウト
        val destinationRowDivider = findViewById<View>(R.id.destinationRowDivider) // 目的地レイアウト境界線
        val endStopList = findViewById<LinearLayout>(R.id.endStoppingLine1)
        val endStopList2 = findViewById<LinearLayout>(R.id.endStoppingLine2)

        // ON/OFFで画面制御
        if (isChecked) {
            // ONの場合

            // 目的地レイアウト
            destinationRow.visibility = View.GONE
            // 目的地レイアウト境界線
            destinationRowDivider.visibility = View.GONE
            // 最終経由地を隠す
            endStopList.visibility = View.GONE
            endStopList2.visibility = View.GONE
            // ON
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation = true
        } else {
            // OFFの場合
            // 目的地レイアウト
            destinationRow.visibility = View.VISIBLE
            // 目的地レイアウト境界線
            destinationRowDivider.visibility = View.VISIBLE
            // 最終経由地
            endStopList.visibility = View.VISIBLE
            endStopList2.visibility = View.VISIBLE
            // OFF
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation = false
        }
    }

    /**
     * 同一地点SWボタン処理
     */
    private fun displayEqualSwitch() {
        LogUtils().d()

        // A null flag counts as ON, so the destination row and last-stop lines start hidden until
        // the user turns the switch off.
        val isChecked = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation ?: true
        val equalSwitch = findViewById<Switch>(R.id.equalSwitch) // あわせて1つ目SWボタン
        // Setting the switch from code is followed by an explicit layout update, so the rows match
        // the stored flag whether or not the listener fires here.
        equalSwitch.isChecked = isChecked

        // 画面制御
        startEqualSwitchActivity(isChecked)
    }
    //endregion

    //region 目的地設定ボタンの処理
    /**
     * 目的地設定ボタン処理
     * @param destinationRow 目的地設定ボタン
     */
    private fun setDestinationRowOnClickListener(destinationRow: LinearLayout) {
        LogUtils().d()
        destinationRow.setOnSingleClickListener {
            startDestinationRowActivity()
        }
    }

    /**
     * 目的地設定ボタン処理(画面制御)
     */
    private fun startDestinationRowActivity() {
        LogUtils().d()

        val sendDataExt = SelectHireLocationActivity.Args(0).apply {
            firstFlag = true

            companyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            val reserveDateTime =
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
            reserveDatetime = reserveDateTime

            // タイトル表示
            titleText = getString(R.string.title_text_other_end)
            expandingButtonText = getString(R.string.accept_text_other_end)
            specifyButtonText = getString(R.string.accept_up_text_other_end)

            hiremodeText = getString(R.string.common_dialog_text_destination)

            // 選択中データ
            locationset = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination
            stackPosition = -1 // 目的地は新規追加
            orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
            hiremode = Constans.HIRE_MODE.MODE_END
            typeName = "GolfPack"
            // 遷移先画面設定
            headerType = Constans.HEADER_TYPE.GOLF_PACK
            headerTitle = getString(R.string.select_hire_location_end)

            // 位置情報取得 ＆ 位置情報更新
            with(findHireCompanyMaster(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode)) {
                latitude = defaultLatitude
                longitude = defaultLongitude
            }
        }

        val intent = Intent(this, SelectHireLocationActivity::class.java)
        intent.putExtra(
            "SelectHireLocationActivity.SendData",
            sendDataExt
        )
        destinationLauncher.launch(intent)
    }
    //endregion
}
