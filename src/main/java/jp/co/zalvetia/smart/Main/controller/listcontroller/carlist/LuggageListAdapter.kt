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

class LuggageListAdapter(
    val context: Context,
    private val luggageList: ArrayList<Int>,
    private val defaultLuggageCount: Int?
) : BaseAdapter()
{
    // get data source count
    override fun getCount(): Int {
        LogUtils().d("getCount: ")
        return luggageList.size;
    }
    //get each a item
    override fun getItem(position: Int): Any {
        LogUtils().d("getItem: ")
        return luggageList[position]
    }
    //get a id (the luggage count itself)
    override fun getItemId(position: Int): Long {
        // The id is the luggage count, so a list holding the same count twice gives two rows the
        // same id.
        return luggageList[position].toLong()
    }
    // index of the default luggage count in the list, or null
    private fun getDefaultSelectedPosition(): Int?
    {
        // Returns the index of the first entry equal to defaultLuggageCount. For example, list [0,
        // 1, 2, 3] with default 2 gives 2. Returns null when the default is null or not in the
        // list.
        var count = 0

        if (defaultLuggageCount == null) { return null }

        for (i in luggageList)
        {
            if (defaultLuggageCount == null)
                return null
            if (i == defaultLuggageCount)
                return count
            count++
        }

        return null
    }
    // herein return view on a row,text cell item
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        LogUtils().d("position: "+position)
        //get R layout id
        val  createView = LayoutInflater.from(context).inflate(R.layout.select_common_list_row,null)
        //getXML layout id
        val luggageText =  createView.findViewById<AppCompatTextView
                >(R.id.airportText)
       //TickVisible
        val checkView = createView.findViewById<AppCompatImageView>(R.id.checkIcon)
        //CheckingBox
        val defaultSelectedPosition = getDefaultSelectedPosition()
        // Recomputed for every row. Only the matching row shows the tick, and the others keep the
        // layout's visibility.
        if (defaultSelectedPosition != null) {
            if (defaultSelectedPosition == position) {
                checkView.visibility = View.VISIBLE
            }
        }
        //set data on a textview
        luggageText.text = luggageList[position].toString() + context.getString(R.string.lbl_luggageText)
        return createView
    }
}
