/*
 * Shows the numbers from numberCars up to capacity times numberCars and returns the tapped one to
 * the caller. Args come from the saved-state BackUpData when present, otherwise from the launching
 * intent, otherwise from defaults. onCreate builds the whole list in one pass. A tap packs the
 * number into a Result under Result.KEY with RESULT_OK, and back returns RESULT_CANCELED.
 * onSaveInstanceState wraps the current args in a new BackUpData, so recreation reproduces the
 * same list.
 */
package jp.co.zalvetia.smart.Main.view.activity.common

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.listcontroller.carlist.NumberListAdapter
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

class SelectNumberActivity : BaseActivity() {
   private var args: Args? = null

   override fun onCreate(savedInstanceState: Bundle?) {
      LogUtils().d()
      super.onCreate(savedInstanceState)
      this.restoreInstanceState(savedInstanceState)
      this.setContentView(R.layout.select_common_list_layout)
      // args is non-null only if the restored BackUpData held args; restoreInstanceState assigns
      // it on every path.
      this.setTabHeader(this.args!!.headerTitle, this.args!!.headerType)
      CommonFunction.menuHide(this)
      this.backButton.setOnClickListener {
         this.setResult(0)
         this.finish()
      }
      val carList = ArrayList<Int>()

      // Counts up by one from numberCars to capacity*numberCars inclusive. For example, numberCars
      // 2 and capacity 4 give 2..8, seven rows, and the defaults 1 and 4 give 1..4.
      var j: Int = this.args!!.numberCars
      while (j <= this.args!!.capacity * this.args!!.numberCars) {
         carList.add(j)
         ++j
      }

      val unitListView = this.findViewById<View>(R.id.unitListView) as ListView
      unitListView.adapter = NumberListAdapter(this, carList, this.args!!.defaultSelectedNumber, this.args!!.beforeOutputText, this.args!!.afterOutputText)
      unitListView.setOnItemClickListener { _, _, position, _ ->
         val intent = Intent()
         val result = SelectNumberActivity.Result()
         // position indexes carList directly, so the returned value is the number shown on the
         // tapped row.
         result.number = carList[position]
         intent.putExtra(SelectNumberActivity.Result.KEY, result)
         this.setResult(-1, intent)
         this.finish()
      }
      Utils.setListViewHeight(unitListView)
      val explanationView = this.findViewById<View>(R.id.explanation) as TextView
      explanationView.text = this.args!!.explanation
   }

   private fun restoreInstanceState(savedInstanceState: Bundle?) {
      LogUtils().d()
      // The saved copy takes precedence over the intent, so a recreated screen keeps the args it
      // had before.
      if (savedInstanceState != null && savedInstanceState.containsKey(SelectNumberActivity.BackUpData.KEY)) {
         this.args = (savedInstanceState.getSerializable(SelectNumberActivity.BackUpData.KEY) as SelectNumberActivity.BackUpData).args
         return
      }

      this.args = if (this.intent.hasExtra(SelectNumberActivity.Args.KEY)) {
         this.intent.getSerializableExtra(SelectNumberActivity.Args.KEY) as SelectNumberActivity.Args
      } else {
         // Without an extra, the defaults apply: activity ID 0, one car, capacity 4 and no title.
         SelectNumberActivity.Args(0)
      }
   }

   protected override fun onSaveInstanceState(outState: Bundle) {
      LogUtils().d()
      super.onSaveInstanceState(outState)
      // A new BackUpData is built on each save from whatever args the screen currently holds.
      val data = SelectNumberActivity.BackUpData()
      data.args = this.args
      outState.putSerializable(SelectNumberActivity.BackUpData.KEY, data)
   }

   override fun onBackPressed() {
      LogUtils().d()
      this.setResult(0)
      this.finish()
   }

   /**
    * Settings the caller serializes into the intent under KEY. defaultSelectedNumber and the
    * before and after texts go straight to the adapter.
    */
   class Args(id: Int) : CommonArgs.BaseArgs(id) {
      override var activityID = 0
      var headerTitle: String? = null
      var numberCars = 1
      var explanation: String? = null
      var capacity = 4
      var beforeOutputText = ""
      var afterOutputText = ""
      var defaultSelectedNumber: Int? = null
      var headerType: Constans.HEADER_TYPE

      init {
         this.headerType = Constans.HEADER_TYPE.NOTHING_COLOR
         this.activityID = id
      }

      companion object {
         const val KEY: String = "SelectNumberActivity.SendData"
      }
   }

   /**
    * Reply sent under its KEY; number is the value from the tapped row.
    */
   class Result : Serializable {
      var number = 0

      companion object {
         const val KEY: String = "SelectNumberActivity.Result"
      }
   }

   /**
    * Bundle wrapper that lets the args survive recreation; restoreInstanceState checks for its KEY
    * first.
    */
   class BackUpData : Serializable {
      var args: SelectNumberActivity.Args? = null

      companion object {
         const val KEY: String = "SelectNumberActivity.BackUp"
      }
   }
}
