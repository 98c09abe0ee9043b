package jp.co.zalvetia.smart.Main.controller.listcontroller.carlist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils

//Adapter is Input Data Source And Made Row Text
public class GenderListAdapter(
    val context: Context,
    private val GenderList: Array<Constans.SELECT_GENDER>,
    private val checkPosition: Int
) : BaseAdapter()
{
  // This Object save List Size
    override fun getCount(): Int {
        LogUtils().d("getCount: ")
        return GenderList.size;
    }
    // This Function Used Get the item at position
    override fun getItem(position: Int): Any {
        LogUtils().d("getCount: ")
        return GenderList[position]
    }
    // This Function Used Get ID
    override fun getItemId(position: Int): Long {
        LogUtils().d("getItemId: ")
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0
    }
    // This Function used Used List to Set Text Data
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View
    {
        // A new row is inflated on every call, so no check mark carries over from another row.
        // Unchecked rows keep the icon's layout visibility.
        LogUtils().d()
        // Inflate the row layout
        val  createView = LayoutInflater.from(context).inflate(R.layout.select_common_list_row,null)
        // It find  View And Allocated id in layout xml
        val airportText =  createView.findViewById<TextView>(R.id.airportText)
        val checkView = createView.findViewById<AppCompatImageView>(R.id.checkIcon)
        // checkPosition is 1-based, and 0 or less means nothing is checked. For example,
        // checkPosition 2 marks the row at position 1.
        if (checkPosition-1 >= 0) //If there is checked, show check mark
        {
            if (checkPosition-1 == position) {
                checkView.visibility = View.VISIBLE
            }
        }
        // This Object used get index array in the GenderList put index text in the array data
            airportText.text = GenderList[position].value

        return createView
    }
}
