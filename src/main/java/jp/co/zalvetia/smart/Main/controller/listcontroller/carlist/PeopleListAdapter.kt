/*
 * Shows passenger counts as selectable rows, each number followed by a passenger-count label
 * resource. The preselected count is marked with a check icon. Every getView call inflates a fresh
 * row and searches the list for the default count.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.carlist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils

class PeopleListAdapter(val context: Context, private val peopleList: ArrayList<Int>, private val defaultNumberOnPassengers: Int?)
    : BaseAdapter() {

    override fun getCount(): Int {
        LogUtils().d("getCount: ")
        return peopleList.size
    }

    override fun getItem(position: Int): Any {
        LogUtils().d("getItem: ")
        return peopleList[position]
    }

    override fun getItemId(position: Int): Long {
        LogUtils().d("getItemId: ")
        // All rows share id 0.
        return 0
    }

    private fun getDefaultSelectedPosition(): Int? {
        return if (defaultNumberOnPassengers != null) {
            // The first matching index wins. A count not in the list, or a null default, checks no
            // row.
            peopleList.withIndex().find { it.value == defaultNumberOnPassengers.toInt()}?.index
        } else {
            null
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        LogUtils().d("position: $position")
        val view : View =
                LayoutInflater.from(context).inflate(R.layout.select_common_list_row, null)
        val peopleText : AppCompatTextView = view.findViewById(R.id.airportText)
        val checkIcon : AppCompatImageView = view.findViewById(R.id.checkIcon)

        if(getDefaultSelectedPosition() != null) {
            // The lookup runs again here, a second linear scan per row. Both calls return the same
            // value, since nothing changes in between.
            if (getDefaultSelectedPosition() == position) {
                checkIcon.visibility = View.VISIBLE
            }
        }

        // Example: value 4 renders as "4" followed by the label text.
        peopleText.text = peopleList[position].toString() + context.getString(R.string.lbl_passengers_count)

        return view
    }
}
