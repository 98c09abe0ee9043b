/*
 * Lets the user pick a unit type from rows numbered 1 up to a maximum, then returns the choice to
 * the caller. The settings arrive as a UnitSelectArgs extra in the launching intent, or from the
 * BackUpData bundle entry after recreation. onCreate sets up the header and back button, and
 * onResume builds the list only while firstFlag is set. Tapping a row writes the chosen type into
 * the same args object and returns it with RESULT_OK, while back returns RESULT_CANCELED with no
 * data.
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
import jp.co.zalvetia.smart.Main.controller.listcontroller.carlist.UnitListAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.extension.setOnSingleItemClickListener
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

class SelectNoOfUnitActivity : BaseActivity() {
   /**
    * Holder for saved state; onSaveInstanceState points its args at unitSelectArgs just before it
    * is written.
    */
   private var backupData: BackUpData? = null
   private var unitSelectArgs: UnitSelectArgs? = null

   override fun onCreate(savedInstanceState: Bundle?) {
      LogUtils().d()
      super.onCreate(savedInstanceState)
      // Args restored here are kept even when the intent also carries an extra, because the
      // intent's args are adopted only while unitSelectArgs is still null.
      if (savedInstanceState != null) {
         this.backupData = savedInstanceState.getSerializable(SelectNoOfUnitActivity.BackUpData.KEY) as SelectNoOfUnitActivity.BackUpData
         this.unitSelectArgs = this.backupData?.args
      } else {
         this.backupData = SelectNoOfUnitActivity.BackUpData()
      }

      if (this.getIntent() != null) {
         val sendData = this.getIntent().getSerializableExtra(SelectNoOfUnitActivity.UnitSelectArgs.KEY)
         if (sendData != null) {
            val args = sendData as SelectNoOfUnitActivity.UnitSelectArgs
            if (this.unitSelectArgs == null) {
               this.unitSelectArgs = args
            }
         } else {
            // Without an extra, fresh default args are used, and they replace any args restored
            // above.
            this.unitSelectArgs = SelectNoOfUnitActivity.UnitSelectArgs(6)
         }
      } else {
         this.unitSelectArgs = SelectNoOfUnitActivity.UnitSelectArgs(6)
      }

      this.setContentView(R.layout.select_common_list_layout)
      // unitSelectArgs cannot be null here, because each branch above either assigns it or leaves
      // restored args in place.
      this.setTabHeader(this.getString(R.string.select_no_of_unit), this.unitSelectArgs!!.headerType)
      CommonFunction.menuHide(this)
      this.backButton.setOnSingleClickListener {
         // 0 is RESULT_CANCELED, so the caller gets no selection.
         this.setResult(0)
         this.finish()
      }
   }

   protected override fun onNewIntent(intent: Intent) {
      LogUtils().d()
      super.onNewIntent(intent)
      this.setIntent(intent)
   }

   override fun onResume() {
      LogUtils().d()
      super.onResume()
      // Clearing firstFlag before building means later resumes leave the list alone; a screen
      // that built its rows sets the flag again when it saves.
      if (this.unitSelectArgs != null && this.unitSelectArgs!!.firstFlag) {
         this.unitSelectArgs!!.firstFlag = false
         val carList = java.util.ArrayList<Int>()

         // Rows are 1..numberMaxCar, so numberMaxCar 3 gives [1, 2, 3]; with the default -1 the
         // range is empty and no rows appear.
         for (j in 1..this.unitSelectArgs!!.numberMaxCar) {
            carList.add(j)
         }

         val unitListView = this.findViewById<View>(R.id.unitListView) as ListView
         unitListView.adapter = UnitListAdapter(this, carList, this.unitSelectArgs!!.unitType)
         unitListView.setOnSingleItemClickListener { _, view, _, _ ->
            val args = this.unitSelectArgs
            if (args != null) {
               // The unit type is the leading digit of the row's label
               args.unitType = (view.findViewById<View>(R.id.airportText) as TextView).text.toString().substring(0, 1).toInt()
            }

            // The whole args object goes back with its updated unitType, and -1 is RESULT_OK; if
            // args were null, the extra would be null.
            val intent = Intent(this, SelectNoOfUnitActivity::class.java)
            intent.putExtra(SelectNoOfUnitActivity.UnitSelectArgs.KEY, args)
            this.setResult(-1, intent)
            this.finish()
         }
         Utils.setListViewHeight(unitListView)
         val explanationView = this.findViewById<View>(R.id.explanation) as TextView
         explanationView.text = this.unitSelectArgs!!.explanation
      }
   }

   protected override fun onSaveInstanceState(outState: Bundle) {
      LogUtils().d()
      super.onSaveInstanceState(outState)
      // Copies the current args so the restore in onCreate sees the same state, including
      // firstFlag.
      // Rows already built here must be built again by the recreated screen.
      if ((this.findViewById<View>(R.id.unitListView) as ListView).adapter != null) {
         this.unitSelectArgs?.firstFlag = true
      }
      if (this.backupData != null) {
         this.backupData!!.args = this.unitSelectArgs
      }

      outState.putSerializable(SelectNoOfUnitActivity.BackUpData.KEY, this.backupData)
   }

   /**
    * Behaves like the header back button: it cancels with no result data.
    */
   override fun onBackPressed() {
      LogUtils().d()
      this.setResult(0)
      this.finish()
   }

   /**
    * Settings the caller serializes into the intent. firstFlag must be true for onResume to build
    * the list, and unitType carries the selection back to the caller.
    */
   class UnitSelectArgs(id: Int) : CommonArgs.BaseArgs(id) {
      override var activityID = 0
      var unitType = -1
      var numberMaxCar = -1
      var explanation: String? = null
      /**
       * Defaults to false, so a caller that never sets it gets a screen with no rows.
       */
      var firstFlag = false
      var headerType: Constans.HEADER_TYPE

      init {
         this.headerType = Constans.HEADER_TYPE.NOTHING_COLOR
         this.activityID = id
      }

      companion object {
         const val KEY: String = "SelectNoOfUnitActivity.SendData"
      }
   }

   /**
    * Bundle wrapper that lets the args survive activity recreation under its own KEY.
    */
   class BackUpData : Serializable {
      var args: SelectNoOfUnitActivity.UnitSelectArgs? = null

      companion object {
         const val KEY: String = "SelectNoOfUnitActivity.BackUp"
      }
   }
}
