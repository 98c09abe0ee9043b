/*
 * Supplies a RecyclerView with one row per CourseType. onBindViewHolder passes each entry's
 * typeName and imageName to CourseViewHolder.setData and hides the row's detail area. A tap on a
 * row goes to the listener, which setOnItemClickListener must install before the first tap.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.courselist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.OnItemClickListener
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.sightseeing.CourseType

class CourseAdapter() : RecyclerView.Adapter<CourseViewHolder>() {

    private var listData = ArrayList<CourseType>()
    /**
     * lateinit: a row tapped before setOnItemClickListener runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var listener: OnItemClickListener

    var list: ArrayList<CourseType>
        get() {
            LogUtils().d()
            return listData
        }
        set(array) {
            LogUtils().d()
            // Keeps the caller's list rather than a copy and calls no notify method, so the caller
            // must refresh the RecyclerView.
            listData = array
        }

    override fun getItemCount(): Int {
        LogUtils().d()
        return listData.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CourseViewHolder {
        LogUtils().d()
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        val itemView = inflater.inflate(
            R.layout.sightseeing_course_row,
            parent, false
        )
        return CourseViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: CourseViewHolder, position: Int) {
        LogUtils().d()
        holder.setData(
            listData[position].typeName,
            listData[position].imageName)
        // Reset on every bind, so a recycled row never shows a detail area opened for an earlier
        // item.
        holder.itemView.findViewById<LinearLayout>(R.id.detailArea).visibility = View.GONE //set default detail area for list
        holder.itemView.setOnSingleClickListener{
            // The position is captured at bind time, so after items move without rebinding it can
            // be stale.
            listener.onItemClickListener(it, position)
        }
    }

    fun setOnItemClickListener(
        l: Context
    ) {
        LogUtils().d()
        // Throws ClassCastException unless the given Context implements OnItemClickListener.
        listener = l as OnItemClickListener
    }
}
