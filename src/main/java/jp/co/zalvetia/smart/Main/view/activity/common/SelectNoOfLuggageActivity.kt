/*
 * Shows a list of luggage counts the user can pick, limited by the seats left after passengers,
 * and returns the choice to the calling activity. The caller passes a StartArgs in the intent, and
 * onCreate builds the list from it and wires the handlers. Tapping a list entry sends back a
 * ResultArgs with RESULT_OK. The back button or a back press ends with RESULT_CANCELED and no
 * data.
 */
package jp.co.zalvetia.smart.Main.view.activity.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import android.widget.TextView
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.listcontroller.carlist.LuggageListAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.extension.setOnSingleItemClickListener

class SelectNoOfLuggageActivity : BaseActivity() {

    /**
     * Input from the caller, read in onCreate under KEY; currentPassengers, capacity and
     * numberCars decide how many counts are offered.
     */
    class StartArgs: Serializable {

        companion object {
            const val KEY = "SelectNoOfLuggageActivity.StartArgs"
        }

        var headerTitle: String? = null
        var headerType = Constans.HEADER_TYPE.NOTHING_COLOR

        var explanation: String? = null

        var currentPassengers = 0
        var defaultLuggageCount: Int? = null
        var capacity = 4
        var numberCars = 1
    }

    /**
     * Returned under KEY only when the user taps a count, never on cancel.
     */
    class ResultArgs: Serializable {

        companion object {
            const val KEY = "SelectNoOfLuggageActivity.ResultArgs"
        }

        var numberLuggage = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        LogUtils().d()

        setContentView(R.layout.select_common_list_layout)

        // The literal matches StartArgs.KEY, and the extra must be present, because casting a
        // missing extra to StartArgs throws.
        val startArgs = this.intent.getSerializableExtra("SelectNoOfLuggageActivity.StartArgs") as StartArgs
        setTabHeader(startArgs.headerTitle, startArgs.headerType)
        CommonFunction.menuHide(this)

        backButton.setOnSingleClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        val listView = findViewById<ListView>(R.id.unitListView)
        val alphabetList = ArrayList<Int>()
        // Luggage can take up the seats left over after the passengers
        val maxLuggage = startArgs.numberCars*startArgs.capacity - startArgs.currentPassengers
        // Example: 1 car of capacity 4 with 3 passengers gives 1, so the list holds 0 and 1; with
        // more passengers than seats the result is negative and the list stays empty.
        if (maxLuggage >= 0) {
            for (i in 0..maxLuggage) {
                alphabetList.add(i)
            }
        }
        listView.adapter = LuggageListAdapter(this, alphabetList, startArgs.defaultLuggageCount)

        listView.setOnSingleItemClickListener { adapterView, view, i, l ->

            val resultIntent = Intent()
            val resultData = ResultArgs()
            // The list starts at 0 and rises by one, so the value here equals the tapped position.
            resultData.numberLuggage = alphabetList[i]
            resultIntent.putExtra(ResultArgs.KEY, resultData)

            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
        Utils.setListViewHeight(listView)

        val explanation = findViewById<TextView>(R.id.explanation)
        explanation.text = startArgs.explanation
    }

    override fun onBackPressed() {
        LogUtils().d()

        setResult(Activity.RESULT_CANCELED)
        finish()
    }

}
