/*
 * Feeds a list of integers to an AdapterView as single-choice rows. Each row shows a number
 * wrapped in fixed before and after text. The preselected value gets a check icon, and every
 * getView call inflates a new row and looks up that value's index.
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

class NumberListAdapter(val context: Context, private val numberList: ArrayList<Int>, private val defaultSelectedNumber: Int?, private val beforeOutputText: String = "", private val afterOutputText: String = "")
        : BaseAdapter() {

    override fun getCount(): Int {
        LogUtils().d()
        return numberList.size
    }

    override fun getItem(position: Int): Any {
        LogUtils().d(position.toString())
        return numberList[position]
    }

    override fun getItemId(position: Int): Long {
        LogUtils().d(position.toString())
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0
    }

    private fun getDefaultSelectedPosition(): Int? {
        return if (defaultSelectedNumber != null) {
            // find returns the first match, so with duplicates only the earliest copy is checked.
            // A value not in the list yields null, and no row is checked. Example: list [1, 2, 3]
            // with default 2 gives index 1.
            numberList.withIndex().find { it.value == defaultSelectedNumber.toInt() }?.index
        } else {
            null
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        LogUtils().d("position: $position")
        val view : View =
                LayoutInflater.from(context).inflate(R.layout.select_common_list_row, null)
        val listText: AppCompatTextView = view.findViewById(R.id.airportText)
        val checkIcon : AppCompatImageView = view.findViewById(R.id.checkIcon)

        val defaultPosition = getDefaultSelectedPosition()
        if(defaultPosition != null) {
            if (defaultPosition == position) {
                // Only VISIBLE is ever set here, so unmatched rows keep whatever icon visibility
                // the row layout gives them.
                checkIcon.visibility = View.VISIBLE
            }
        }

        // Example: before text "x", value 5 and after text "y" render as "x5y".
        listText.text = beforeOutputText + numberList[position] + afterOutputText
        return view
    }
}
