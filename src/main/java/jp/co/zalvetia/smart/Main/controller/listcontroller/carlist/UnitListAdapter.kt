/*
 * Shows integer counts as rows with a fixed suffix, checking the row named by the 1-based
 * checkPosition. A fresh row is inflated on every getView call.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.carlist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils

class UnitListAdapter(val context: Context, private val UnitList: List<Int>, private val checkPosition: Int)
    : BaseAdapter() {

    override fun getCount(): Int {
        LogUtils().d("getCount: ")
        return UnitList.size
    }

    override fun getItem(position: Int): Any {
        LogUtils().d("getCount: ")
        return UnitList[position]
    }

    override fun getItemId(position: Int): Long {
        LogUtils().d("getItemId: ")
        // Every row reports id 0.
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        LogUtils().d(position.toString())
        val view : View =
                LayoutInflater.from(context).inflate(R.layout.select_common_list_row, null)
        val unitText : TextView = view.findViewById(R.id.airportText)
        val checkIcon : AppCompatImageView = view.findViewById(R.id.checkIcon)

        // checkPosition is 1-based
        if (checkPosition >= 0) {
            // Example: checkPosition 3 checks position 2. A value of 0 passes the guard but
            // matches no row, and a value past the list end also checks nothing.
            if (checkPosition -1 == position) {
                checkIcon.visibility = View.VISIBLE
            }
        }

        // Each number is followed by a fixed suffix character.
        unitText.text = UnitList[position].toString() + "台"

        return view
    }
}
