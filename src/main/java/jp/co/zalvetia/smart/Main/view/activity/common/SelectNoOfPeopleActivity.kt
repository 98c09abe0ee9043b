/*
 * Lets the user pick a passenger count between one per car and every seat filled, and returns it
 * to the caller. Arguments come from the saved state after recreation, else from the intent, else
 * from defaults, and are kept in peopleSelectArgs. onCreate reads that field only after
 * restoreInstanceState has set it. Tapping a list entry returns PeopleSelectActivityResult with
 * RESULT_OK, while the back button or a back press returns RESULT_CANCELED with no data.
 * onSaveInstanceState stores the same arguments, so a recreated screen shows the same range.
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
import jp.co.zalvetia.smart.Main.controller.listcontroller.carlist.PeopleListAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.extension.setOnSingleItemClickListener
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

class SelectNoOfPeopleActivity : BaseActivity() {

    /**
     * Input from the caller under KEY; headerType, capacity and numberCars shape the screen, while
     * the header title comes from a string resource instead.
     */
    class PeopleSelectArgs(id: Int) : CommonArgs.BaseArgs(id) {

        companion object {
            const val KEY = "SelectNoOfPeopleActivity.SendData"
        }

        override var activityID = id
        var defaultNumberOfPassenger: Int? = null

        var explanation: String? = null

        var capacity = 4
        var headerType = Constans.HEADER_TYPE.NOTHING_COLOR
        var numberCars = 1
    }

    class PeopleSelectActivityResult: Serializable {

        companion object {
            const val KEY = "SelectNoOfPeopleActivity.PeopleSelectActivityResult"
        }

        var numberPassenger = 0
    }

    /**
     * Wraps the arguments for the saved-state bundle only.
     */
    class BackUpData: Serializable {
        companion object {
            const val KEY = "SelectNoOfPeopleActivity.BackUp"
        }

        var args: PeopleSelectArgs? = null
    }

    private var peopleSelectArgs: PeopleSelectArgs? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        LogUtils().d()

        super.onCreate(savedInstanceState)

        // Must run before the !! reads below, which depend on peopleSelectArgs having been
        // assigned.
        restoreInstanceState(savedInstanceState)

        setContentView(R.layout.select_common_list_layout)

        setTabHeader(getString(R.string.select_no_of_people), peopleSelectArgs!!.headerType)
        CommonFunction.menuHide(this)

        backButton.setOnSingleClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        val listView = findViewById<ListView>(R.id.unitListView)
        val alphabetList = ArrayList<Int>()

        // At least one passenger per car, at most every seat filled
        val minInt = peopleSelectArgs!!.numberCars
        val maxInt = peopleSelectArgs!!.capacity*peopleSelectArgs!!.numberCars

        // Example: 2 cars of capacity 4 give 2 to 8, seven entries; a capacity of 0 makes the
        // minimum larger than the maximum and leaves the list empty.
        if (minInt <= maxInt) {
            for (i in minInt..maxInt) {
                alphabetList.add(i)
            }
        }
        listView.adapter = PeopleListAdapter(this, alphabetList, peopleSelectArgs!!.defaultNumberOfPassenger)

        listView.setOnSingleItemClickListener { adapterView, view, i, l ->

            val resultIntent = Intent()
            val resultData = PeopleSelectActivityResult()
            // Entries rise by one from minInt, so the value is minInt plus the tapped position.
            resultData.numberPassenger = alphabetList[i]
            resultIntent.putExtra(PeopleSelectActivityResult.KEY, resultData)

            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
        Utils.setListViewHeight(listView)

        val explanation = findViewById<TextView>(R.id.explanation)
        explanation.text = peopleSelectArgs!!.explanation
    }

    private fun restoreInstanceState(savedInstanceState: Bundle?) {

        // Saved state takes priority over the intent, so a recreated activity keeps the arguments
        // it first received.
        peopleSelectArgs = if (savedInstanceState != null && savedInstanceState.containsKey(BackUpData.KEY)) {
            val data = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            data.args
        } else {
            if(this.intent.hasExtra(PeopleSelectArgs.KEY)) {
                this.intent.getSerializableExtra(PeopleSelectArgs.KEY) as PeopleSelectArgs
            } else {
                // Without an extra, the defaults apply: one car of capacity 4, which offers counts
                // 1 to 4.
                PeopleSelectArgs(0)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()

        super.onSaveInstanceState(outState)

        val data = BackUpData()
        data.args = peopleSelectArgs
        outState.putSerializable(BackUpData.KEY, data)
    }

    override fun onBackPressed() {
        LogUtils().d()

        setResult(Activity.RESULT_CANCELED)
        finish()
    }

}
