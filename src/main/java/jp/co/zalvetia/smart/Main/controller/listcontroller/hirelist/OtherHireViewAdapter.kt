/*
 * Binds a list of HireOrderDispatchRequest.LocationSet entries to swipeable rows, each showing its
 * displayAddress. The owner sets selectCallback and deleteCallback, and each receives the row's
 * current adapter position. editMode and deleteMode are only read inside onBindViewHolder, so
 * changing either needs a notify call before the rows reflect it. Each holder implements
 * OtherHireTouchHelperCallback.SwipeViewHolder so that a touch helper can slide
 * foregroundKnobLayout. deleteDataSet changes the same dataSet list the rows are bound from.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.hirelist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.recyclerview.widget.RecyclerView

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest

open class OtherHireViewAdapter(var dataSet: ArrayList<HireOrderDispatchRequest.LocationSet>,
                           private var context: Context): RecyclerView.Adapter<OtherHireViewAdapter.RecyclerViewHolder>(){

    var editMode: Boolean = true
    var deleteCallback: ((position: Int) -> Unit)? = null
    var selectCallback: ((position: Int) -> Unit)? = null
    /**
     * When true, row taps are ignored, the delete icon is shown, and in edit mode the edit icon is
     * hidden.
     */
    var deleteMode = false

    class RecyclerViewHolder(view: View) : RecyclerView.ViewHolder(view),
        OtherHireTouchHelperCallback.SwipeViewHolder {

        override val foregroundKnobLayout: ViewGroup = view.findViewById(R.id.airportRow)
        override val backgroundRightButtonLayout: ViewGroup = view.findViewById(R.id.delete)
        override val delIcon: AppCompatImageView = view.findViewById(R.id.deleteBtn)
        val textView : AppCompatTextView = view.findViewById(R.id.airportText)
        val airportEdit: ImageView = view.findViewById(R.id.airportEdit)
        /**
         * Removal by a swipe from the right is allowed for every row.
         */
        override val canRemoveOnSwipingFromRight: Boolean
            get() = true
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        LogUtils().d()
        return RecyclerViewHolder(LayoutInflater.from(parent.context).inflate(
            R.layout.stopping_select_row, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        LogUtils().d()
        val data = dataSet[position].displayAddress
        holder.textView.text = data

        // Listeners are attached only in edit mode, so outside edit mode the rows do not react to
        // taps.
        if (editMode) {
            holder.foregroundKnobLayout.setOnSingleClickListener {
                if (!deleteMode)
                    // adapterPosition is read at click time, not captured at bind, so a tap still
                    // reports the right index after earlier rows are removed.
                    selectCallback?.invoke(holder.adapterPosition)
            }
            holder.delIcon.setOnSingleClickListener {
                // translationX is in pixels, so the row slides 170 px left to expose
                // backgroundRightButtonLayout.
                holder.foregroundKnobLayout.animate().setDuration(250).setInterpolator(FastOutSlowInInterpolator())
                    .translationX(-170f)
            }
            holder.backgroundRightButtonLayout.setOnSingleClickListener {
                holder.foregroundKnobLayout.animate().setDuration(300).setInterpolator(FastOutSlowInInterpolator())
                    .translationX(0f)
                // The row is slid back first, then the position is reported; removing the item is
                // left to the callback owner, for example through deleteDataSet.
                deleteCallback?.invoke(holder.adapterPosition)
            }
            holder.airportEdit.visibility = View.VISIBLE
        } else {
            holder.airportEdit.visibility = View.INVISIBLE
        }

        if (deleteMode) {
            holder.delIcon.visibility = View.VISIBLE
            if (editMode) {
                holder.airportEdit.visibility = View.INVISIBLE
            }
        } else {
            // Leaving delete mode returns any row opened by the delete icon to its rest position
            // on the next bind.
            holder.foregroundKnobLayout.animate().setDuration(300).setInterpolator(FastOutSlowInInterpolator())
                .translationX(0f)
            holder.delIcon.visibility = View.GONE
            if (editMode) {
                holder.airportEdit.visibility = View.VISIBLE
            }
        }
    }

    fun deleteDataSet(position: Int) {
        dataSet.removeAt(position)
        notifyItemRemoved(position)
        // After the removal notice, every row is rebound, so each row's bound state follows the
        // shifted indexes.
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        LogUtils().d()
        // IDs equal positions, so an item's ID changes when rows before it are removed.
        return position.toLong()
    }

    override fun getItemCount(): Int {
        LogUtils().d(dataSet.size.toString())
        return dataSet.size
    }

}
