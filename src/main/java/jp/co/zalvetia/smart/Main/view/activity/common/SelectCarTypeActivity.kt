/*
 * Shows the car types passed in by the caller and returns the one the user taps. Start arguments
 * arrive as a Serializable intent extra and are read in onCreate before any view setup that needs
 * them. onSaveInstanceState saves them again so they survive the activity being recreated.
 * onResume rebuilds the list adapter from those arguments each time. A tap packs the chosen entry
 * into ResultArgs according to typeName, sets RESULT_OK and finishes; back sets RESULT_CANCELED
 * instead.
 */
package jp.co.zalvetia.smart.Main.view.activity.common

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.OnItemClickListener
import jp.co.zalvetia.smart.Main.controller.listcontroller.carlist.CarListAdapter2
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult

/**
 * 車種選択(共通)
 */
class SelectCarTypeActivity : BaseActivity(), OnItemClickListener {

    /**
     * Set only by restoreInstanceState; later code dereferences it with !!, so it must be filled
     * before the header and list are built.
     */
    private var startArgs: StartArgs? = null

    /**
     * Input from the calling screen, read under KEY; typeName selects both the adapter mode and
     * which list of carTypes a tap reads from.
     */
    class StartArgs : Serializable {
        var typeName: String = ""
        var companyCode: String = ""
        var carTypes: GetCarTypesResult.GetCarTypesResponseObject =
            GetCarTypesResult.GetCarTypesResponseObject()
        var isFreeCarTypeFare: Boolean = false
        var headerType: Constans.HEADER_TYPE = Constans.HEADER_TYPE.NOTHING_COLOR

        companion object {
            const val KEY = "SelectCarTypeActivity.StartArgs"
        }
    }

    /**
     * Result returned to the caller under KEY; at most one of the three fields is set, matching
     * the start typeName.
     */
    class ResultArgs : Serializable {
        var selectedTaxiCarType: GetCarTypesResult.TaxiOrderingCarTypes? = null
        var selectedAirportCarType: GetCarTypesResult.AirportTransferCarTypes? = null
        var selectedHireCarType: GetCarTypesResult.HireCarTypesObject? = null

        companion object {
            const val KEY = "SelectCarTypeActivity.ResultArgs"
        }
    }

    /**
     * Wrapper saved into the instance-state bundle so the start arguments can be recovered when
     * the system recreates the activity.
     */
    class BackUpData : Serializable {
        var args: StartArgs? = null

        companion object {
            const val KEY = "SelectCarTypeActivity.BackUp"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()
        super.onCreate(savedInstanceState)

        // Must run before setTabHeader, which reads headerType through startArgs!!.
        restoreInstanceState(savedInstanceState)

        setContentView(R.layout.select_cartype_layout)

        // ヘッダーの設定
        setTabHeader(getString(R.string.select_car_type), startArgs!!.headerType)

        // メニュー非表示
        CommonFunction.menuHide(this)

        val layout = findViewById<LinearLayout>(R.id.LinearLayoutMessage)
        this.layoutInflater.inflate(R.layout.message_layout, layout)
        findViewById<LinearLayout>(R.id.message).setBackgroundColor(getColor(R.color.color_DEDCDC))
        val messageText = findViewById<TextView>(R.id.message_text)
        messageText.setTextColor(getColor(R.color.color_231815))
        messageText.setText(R.string.message_carType)
        findViewById<TextView>(R.id.explanation).visibility = View.GONE

        // 戻るボタン
        backButton.setOnSingleClickListener { onBackPressed() }
    }

    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d()
        // A saved bundle that has the backup key is used before the intent, so a recreated
        // activity keeps the arguments it had.
        if (savedInstanceState != null && savedInstanceState.keySet()
                .contains(BackUpData.KEY)) {
            // 端末のリソース不足によるonCreate()からの場合
            startArgs = (savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData).args
        } else {
            // Activity生成からの場合
            startArgs = intent.getSerializableExtra(StartArgs.KEY) as StartArgs
        }
    }

    override fun onResume() {
        LogUtils().d()
        super.onResume()

        // 車種一覧の設定
        val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(this)
        val carList = findViewById<View>(R.id.carListView) as RecyclerView
        carList.layoutManager = mLayoutManager
        // Rebuilt on every resume, so the list reflects the current startArgs and has this
        // activity as its click listener.
        val adapter = CarListAdapter2(
            startArgs!!.typeName,
            startArgs!!.companyCode,
            startArgs!!.isFreeCarTypeFare
        )
        adapter.setList(startArgs!!.carTypes)
        adapter.setOnItemClickListener(this)
        carList.adapter = adapter
    }

    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)

        // 値を退避
        val backUp = BackUpData()
        backUp.args = startArgs
        outState.putSerializable(BackUpData.KEY, backUp)
    }

    override fun onItemClickListener(v: View, position: Int) {
        LogUtils().d(position.toString())

        // 選択された車種を渡す
        val args = ResultArgs()
        // Example: typeName "GolfPack" and position 2 set selectedHireCarType to hireCarTypes[2];
        // any other typeName leaves all three fields null, yet RESULT_OK is still returned.
        when (startArgs?.typeName) {
            "CallTaxi" -> args.selectedTaxiCarType = startArgs?.carTypes?.taxiOrderingCarTypes!!.get(
                position
            )
            "AirportTransfer" -> args.selectedAirportCarType =
                startArgs?.carTypes?.airportTransferCarTypes!!.get(position)
            "SightseeingHire", "OtherHire", "GolfPack" -> args.selectedHireCarType =
                startArgs?.carTypes?.hireCarTypes!!.get(position)
        }

        val data = Intent()
        data.putExtra(ResultArgs.KEY, args)
        setResult(RESULT_OK, data)

        finish()
    }

    override fun onBackPressed() {
        LogUtils().d()
        // The cancelled result tells the caller no car type was chosen; no ResultArgs are
        // attached.
        setResult(RESULT_CANCELED)
        finish()
    }
}
