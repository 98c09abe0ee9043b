/*
 * Shows a list of route spots as rows that can be reordered by dragging and deleted by swiping.
 * Each row shows its spot's display address. In delete mode a delete icon and a drag handle
 * appear. Tapping the icon slides the row left to reveal a delete button, and tapping that button
 * removes the spot and fires deleteCallback. onItemMove is the DragAdapter hook for the
 * touch-helper callback and swaps entries in dataSet. dataSet is changed in place, so any holder
 * of the same list sees removals and moves.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.createcourselist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest

class CreateCourseViewAdapter(var dataSet: ArrayList<HireOrderDispatchRequest.RouteSpots>,
                              private val context: Context) : RecyclerView.Adapter<CreateCourseViewAdapter.RecyclerViewHolder>(),
    CreateCourseTouchHelperCallback.DragAdapter {

    class RecyclerViewHolder(view: View) : RecyclerView.ViewHolder(view), CreateCourseTouchHelperCallback.SwipeViewHolder  {
        override val foregroundKnobLayout: ViewGroup
        override val backgroundRightButtonLayout: ViewGroup
        override val delIcon: AppCompatImageView
        override val canRemoveOnSwipingFromRight = true
        override val dragButton: AppCompatImageView
        val textView: AppCompatTextView

        init {
            foregroundKnobLayout = view.findViewById(R.id.airportRow)
            backgroundRightButtonLayout = view.findViewById(R.id.delete)
            delIcon = view.findViewById(R.id.deleteBtn)
            dragButton = view.findViewById(R.id.dragButton)
            textView = view.findViewById(R.id.airportText)

        }
    }
    /**
     * Invoked only after a spot has actually been removed; null means nobody is notified.
     */
    var deleteCallback: (()-> Unit)? = null
    /**
     * Read only in onBindViewHolder, so a change shows on a row only once that row is rebound.
     */
    var deleteMode = false
    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType:Int): RecyclerViewHolder {
        // create a new view
        LogUtils().d()
        val adapterLayout = LayoutInflater.from(parent.context).inflate(R.layout.sightseeing_change_row, parent, false)

        return RecyclerViewHolder(adapterLayout)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder:RecyclerViewHolder, position: Int) {
        // show the spot's display address at this position
        LogUtils().d()
        val item = dataSet.get(position).spot
        val text = item.displayAddress
        val textView = holder.textView
        textView.text = text

        holder.foregroundKnobLayout.setOnClickListener {  }

        holder.foregroundKnobLayout.setOnDragListener { view, dragEvent ->  true }

        holder.delIcon.setOnSingleClickListener{

            // Moves the foreground 170 pixels left, uncovering the delete button laid out behind
            // it.
            holder.foregroundKnobLayout.animate()
                .setDuration(250)
                .setInterpolator(FastOutSlowInInterpolator())
                .translationX(-170f)
        }
        holder.dragButton.setOnLongClickListener {
            LogUtils().d()
            return@setOnLongClickListener true
        }
        holder.backgroundRightButtonLayout.setOnSingleClickListener {
            holder.foregroundKnobLayout.animate()
                .setDuration(300)
                .setInterpolator(FastOutSlowInInterpolator())
                .translationX(0f)
            // Reads adapterPosition at tap time because deletions or moves since binding may have
            // shifted this row. NO_POSITION means the holder is no longer tied to an item, so
            // nothing is removed.
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                this.deleteDataSet(position)
                deleteCallback?.invoke()
            }
        }

        if(deleteMode)
        {
            holder.delIcon.visibility = View.VISIBLE
            holder.dragButton.visibility = View.VISIBLE
        } else{
            // Slides any row left open back to rest, so a recycled holder does not keep showing a
            // revealed delete button.
            holder.foregroundKnobLayout.animate()
                .setDuration(300)
                .setInterpolator(FastOutSlowInInterpolator())
                .translationX(0f)
            holder.delIcon.visibility = View.GONE
            holder.dragButton.visibility = View.GONE
        }
    }

    /**
     * The position must lie in 0 until dataSet.size or removeAt throws. The full refresh after
     * notifyItemRemoved rebinds every row, so each row picks up its new index and the current
     * deleteMode.
     */
    fun deleteDataSet(position: Int){
        dataSet.removeAt(position)
        notifyItemRemoved(position)
        notifyDataSetChanged()
    }

    /**
     * Ids are just positions, so an item's id changes whenever rows move or are deleted.
     */
    override fun getItemId(position: Int): Long {
        LogUtils().d()
        return position.toLong()
    }

    // Return the size of dataSet (invoked by the layout manager)
    override fun getItemCount(): Int {
        LogUtils().d(dataSet.size.toString())
        return dataSet.size
    }

    /**
     * Swaps only the two entries. For example, from 0 to 2 leaves the item at 1 in place, so list
     * order matches the drag only when moves arrive one step at a time.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        LogUtils().d("$fromPosition -> $toPosition moved!")
        Collections.swap(dataSet, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
    }
}
