/*
 * Lists HireHistoryCarInfo entries, one row each, showing a "台目" ordinal and the radio number.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.historycarinfo

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils

class HireHistoryCarInfoViewAdapter(private val carInfos: ArrayList<HireHistoryCarInfo>)
    : RecyclerView.Adapter<HireHistoryCarInfoViewAdapter.ViewHolder>() {

    class HireHistoryCarInfo{
        /** 無線番号  */
        var radioNo: String? = null
    }

        class ViewHolder(v: View) : RecyclerView.ViewHolder(v){
            val numberCarText: TextView = v.findViewById(R.id.numberCarText)
            val radioNoText: TextView = v.findViewById(R.id.radioNo)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        LogUtils().d()
        return ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.hire_history_detail_car_info, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        LogUtils().d()
        // The ordinal comes from the position plus one, with locale digit grouping: position 0
        // gives "1台目", and position 999 gives "1,000台目" where the comma is the grouping separator.
        holder.numberCarText.text = String.format("%,d台目", (position + 1))
        // A null radioNo shows an empty string.
        if (carInfos[position].radioNo != null){
            holder.radioNoText.text = carInfos[position].radioNo
        } else {
            holder.radioNoText.text = ""
        }
    }

    override fun getItemCount(): Int {
        // The count is read from carInfos on each call, so changes to that list appear only after
        // the adapter is notified.
        return carInfos.size
    }
}
