/*
 * Feeds a RecyclerView with one row per entry of the call service center list, showing each
 * entry's company name and phone number. Rows are bound by position, and tapping a row's container
 * reports that position through the replaceable callback, so the caller decides what a tap does.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.callservicecenterlist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.common.CallServiceCenterList

class CallServiceCenterAdapter(
    private var dataSet: CallServiceCenterList,
    private var context: Context
) :
    RecyclerView.Adapter<CallServiceCenterAdapter.ViewHolder>()
{
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val textRow: LinearLayout
        val textItem1: TextView
        val textItem2: TextView

        init {
            textRow = v.findViewById<View>(R.id.textRow) as LinearLayout
            textItem1 = v.findViewById<View>(R.id.textItem1) as TextView
            textItem2 = v.findViewById<View>(R.id.textItem2) as TextView
        }
    }

    /**
     * Receives the tapped row's adapter position; the default does nothing, so taps have no effect
     * until a caller assigns it.
     */
    var callback: (position: Int) -> Unit = {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        LogUtils().d()
        // Create a new view.
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.select_callservicecenter_row, parent, false)

        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        LogUtils().d()
        holder.textItem1.text = dataSet.list[position].companyName
        // Spaces in the stored number become hyphens for display, so "03 1234 5678" shows as
        // "03-1234-5678".
        holder.textItem2.text = dataSet.list[position].companyTel.replace(" ", "-")
        holder.textRow.setOnSingleClickListener {
            // Passes the position captured when this row was last bound.
            callback(position)
        }
    }

    override fun getItemCount(): Int {
        LogUtils().d()
        // Reads the size from dataSet.list on each call, so the count follows that list's current
        // contents.
        return dataSet.list.size
    }

}
