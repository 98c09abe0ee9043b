/*
 * Shows airport name strings in a RecyclerView, one airport_select_row per entry. The owner
 * supplies the strings with setList and a Context implementing OnItemClickListener with
 * setOnItemClickListener. onBindViewHolder hands each string to AirportViewHolder and sends a row
 * tap to that listener with the row's position.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.airportlist

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.OnItemClickListener
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener

class AirportAdapter : RecyclerView.Adapter<AirportViewHolder>() {
    private var listData: ArrayList<String> = arrayListOf()
    /**
     * Set only by setOnItemClickListener, so a row tapped before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var listener: OnItemClickListener

    fun setList(array: ArrayList<String>) {
        LogUtils().d("setList: ")
        listData = array
    }

    /**
     * Returns the held list itself, so changes the caller makes to it show up in the adapter.
     */
    fun getList(): ArrayList<String> {
        LogUtils().d("getList: ")
        return listData
    }

    override fun getItemCount(): Int {
        LogUtils().d("getItemCount: ")
        return listData.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AirportViewHolder {
        LogUtils().d("onCreateViewHolder")
        val inflater = LayoutInflater.from(parent.context)
        return AirportViewHolder(
            inflater.inflate(
                R.layout.airport_select_row, parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: AirportViewHolder, position: Int) {
        LogUtils().d("onBindViewHolder: ")
        holder.setData(listData[position])
        holder.itemView.setOnSingleClickListener {
            // Reports the position captured when the row was bound, e.g. 2 for the third row.
            listener.onItemClickListener(it, position)
        }
    }

    fun setOnItemClickListener(l: Context) {
        LogUtils().d("setOnItemClickListener: ")
        // Throws ClassCastException when the given Context does not implement OnItemClickListener.
        listener = l as OnItemClickListener
    }
}
