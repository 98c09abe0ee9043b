/*
 * Lists named options, each with an on/off switch, and writes the user's choices back into the
 * given CommonArgs.optionList. nameList gives each row's label and the row count. acceptList holds
 * 1 for on and 0 for off, is updated in place when the label or the switch is tapped, and the
 * callback runs after each update. The switch track colour depends on typeName.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.airportoption

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListenerDisabled
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

/**
 * dataSet is shared, not copied, so taps change its acceptList directly; callback does nothing by
 * default.
 */
open class OptionViewAdapter(private val dataSet: CommonArgs.optionList, private val typeName:String, private val callback: () -> Unit = {}) : RecyclerView.Adapter<OptionViewAdapter.ViewHolder>() {

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val totalView: LinearLayout

        val textView: TextView

        val toggle: Switch

        init {
            totalView = v.findViewById<View>(R.id.optionCheck) as LinearLayout
            textView = v.findViewById<View>(R.id.optionText) as TextView
            toggle = v.findViewById<View>(R.id.optionSwitch) as Switch
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        LogUtils().d()
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.airport_order_row, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        LogUtils().d()
        // Each nameList entry must be a String, otherwise the cast throws.
        val listText: String = dataSet.nameList[position] as String
        holder.textView.text = (listText)
        // Only the value 1 turns the switch on; 0, any other number or null leaves it off.
        val isChecked = dataSet.acceptList[position] as Int? == 1
        holder.toggle.isChecked = isChecked
        holder.textView.setOnSingleClickListenerDisabled {
            LogUtils().d("textClick: ${holder.toggle.isChecked}, index=${holder.adapterPosition}")
            // A label tap flips the switch in code, then stores the new state as 1 or 0.
            holder.toggle.isChecked = !holder.toggle.isChecked
            if (holder.toggle.isChecked) {
                // adapterPosition is read at tap time, so the write goes to the row's current
                // index rather than the one it had when bound.
                dataSet.acceptList[holder.adapterPosition] = 1
            } else {
                dataSet.acceptList[holder.adapterPosition] = 0
            }
            callback()
        }
        holder.toggle.setOnSingleClickListenerDisabled {
            LogUtils().d("toggleClick: ${holder.toggle.isChecked}, index=${holder.adapterPosition}")
            // Copies the state the switch shows when the tap is handled into acceptList.
            if (holder.toggle.isChecked) {
                dataSet.acceptList[holder.adapterPosition] = 1
            } else {
                dataSet.acceptList[holder.adapterPosition] = 0
            }
            callback()
        }
        // Any other typeName keeps the track given by the airport_order_row layout.
        when (typeName) {
            "AirportTransfer" -> {
                holder.toggle.setTrackResource(R.drawable.switch_track_purple)
            }

            "CallTaxi" -> {
                holder.toggle.setTrackResource(R.drawable.switch_track_orange)
            }

            "SightseeingHire" -> {
                holder.toggle.setTrackResource(R.drawable.switch_track_red)
            }

            "OtherHire" -> {
                holder.toggle.setTrackResource(R.drawable.switch_track_blue)
            }

            "GolfPack" -> {
                holder.toggle.setTrackResource(R.drawable.switch_track_green)
            }
        }
    }

    // Returns the same object the adapter edits, so it carries every choice made so far.
    fun getdataSet(): CommonArgs.optionList {
        LogUtils().d(dataSet.toString())
        return dataSet
    }

    override fun getItemCount(): Int {
        // The row count comes from nameList alone, so acceptList needs at least as many entries.
        LogUtils().d(dataSet.nameList.size.toString())
        return dataSet.nameList.size
    }
}
