/*
 * Feeds a RecyclerView of model courses. Each row is inflated from sightseeing_course_row and
 * filled by ModelCourseViewHolder.setData with the course name, the image URL and a formatted
 * duration label. The list arrives through setList. Taps on a row or its detail button go, with
 * the row position, to the OnItemClickListener registered through setOnItemClickListener, which
 * must be set before any tap.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.modelcourselist

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import java.io.Serializable
import java.math.BigDecimal

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.OnItemClickListener
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetHireModelCourseResult
import jp.co.zalvetia.smart.Main.view.activity.common.WebViewActivity

class ModelCourseAdapter: RecyclerView.Adapter<ModelCourseViewHolder>() {
    private var listData: ArrayList<GetHireModelCourseResult.ResponseModelCourse> = arrayListOf()
    private lateinit var listener : OnItemClickListener
    private var context: Context? = null

    /**
     * Swaps in the caller's list by reference and calls no notify method, so rows already drawn
     * keep their old data until they are rebound; getList returns this same instance, so edits
     * made through it reach the adapter.
     */
    fun setList(array: ArrayList<GetHireModelCourseResult.ResponseModelCourse> ){
        LogUtils().d()
        listData = array
    }

    fun getList(): ArrayList<GetHireModelCourseResult.ResponseModelCourse> {
        LogUtils().d()
        return listData
    }

    override fun getItemCount(): Int {
        LogUtils().d()
        return listData.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ModelCourseViewHolder {
        LogUtils().d()
        // The parent's context is kept because onBindViewHolder needs it for string resources;
        // RecyclerView creates a holder before binding it, so the field is set by the time a bind
        // reads it.
        context = parent.context
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.sightseeing_course_row, parent, false)
        return ModelCourseViewHolder(view)
    }
    override fun onBindViewHolder(holder: ModelCourseViewHolder, position: Int) {
        LogUtils().d()
        // compareTo ignores scale, so any zero value (0, 0.0, ...) returns null and hides the
        // label.
        val hourNeeds = if (listData[position].hourNeeds?.compareTo(BigDecimal.ZERO) == 0) {
            null
        } else {
            // Formats to one decimal place, then drops a trailing ".0": 1.5 gives "1.5", and 2
            // gives "2.0" and then "2". The result fills the lbl_modelcourse_hour_needs format.
            val stringValue: String = String.format("%.1f", listData[position].hourNeeds)
            context!!.getString(R.string.lbl_modelcourse_hour_needs, stringValue.replace(".0",""))
        }
        holder.setData(
            data = listData[position].modelCourseName,
            image = listData[position].imageUrl,
            hourNeeds = hourNeeds,
        )
        // The detail button and the whole row report the same position; the listener receives the
        // tapped view, so it can tell which one fired.
        holder.itemView.findViewById<View>(R.id.detailButton).setOnSingleClickListener {
            listener.onItemClickListener(it, position)
        }
        holder.itemView.setOnSingleClickListener {
            listener.onItemClickListener(it, position)
        }
    }

    /**
     * ItemClickListenerを登録する。
     * @param l Context
     */
    fun setOnItemClickListener(l: Context) {
        LogUtils().d()
        // The Context passed in must implement OnItemClickListener, or this cast throws
        // ClassCastException.
        listener = l as OnItemClickListener
    }

    private fun showUrl(linkUrl: String?) {
        LogUtils().d(linkUrl.toString())
        if (!linkUrl.isNullOrBlank()) {
            val intent = Intent(context, WebViewActivity::class.java)
            val args = WebViewActivity.Args()
            args.url = linkUrl
            args.headerType = Constans.HEADER_TYPE.SIGHTSEEING
            args.headerTitle = context!!.getString(R.string.btn_details)
            intent.putExtra("WebViewActivity.SendData", args as Serializable)
            context!!.startActivity(intent)
        }
    }
}
