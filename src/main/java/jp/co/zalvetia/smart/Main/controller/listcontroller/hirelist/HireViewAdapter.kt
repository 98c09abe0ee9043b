/*
 * Shows a mutable list of hire location sets as rows that display each address, and lets the user
 * edit or delete entries. In edit mode, tapping a row that is not slid open writes that item and
 * its position into the shared nextArgs and starts SelectHireLocationActivity through
 * nextLauncher. Both must be set before such a tap, or the !! calls throw. Tapping the delete icon
 * slides the row left. The uncovered button then removes the item and calls deleteCallback.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.hirelist

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.recyclerview.widget.RecyclerView
import java.io.Serializable
import java.util.ArrayList
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.view.activity.common.SelectHireLocationActivity

/**
 * The list is kept by reference, so deletions also change the caller's list.
 */
internal class HireViewAdapter(
    private val dataSet: ArrayList<HireOrderDispatchRequest.LocationSet>,
    private val context: Context
):
RecyclerView.Adapter<HireViewAdapter.RecyclerViewHolder>() {
    /**
     * Both modes are read only while binding, so changing them needs a rebind to take effect.
     */
    var editMode: Boolean = true
    var deleteMode: Boolean = false
    var nextArgs: SelectHireLocationActivity.Args? = null
    var nextLauncher: ActivityResultLauncher<Intent>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        LogUtils().d()
        val view: View = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.stopping_select_row, parent, false)
        return RecyclerViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        LogUtils().d()
        val setData = dataSet[position]
        holder.textView.text = setData.displayAddress

        // EDIT処理
        if (editMode) {
            holder.foregroundKnobLayout.setOnSingleClickListener {
                // A translation of 0 means the row is not slid open, so a tap on an opened row
                // does nothing.
                if (holder.foregroundKnobLayout.translationX == 0f) {
                    // The position is read at click time rather than bind time, because earlier
                    // deletions can shift rows.
                    nextArgs!!.locationset = dataSet[holder.adapterPosition]
                    nextArgs!!.stackPosition = holder.adapterPosition
                    val intent = Intent(context, SelectHireLocationActivity::class.java)
                    intent.putExtra(
                        "SelectHireLocationActivity.SendData",
                        nextArgs as Serializable
                    )
                    nextLauncher!!.launch(intent)
                }
            }
        } else {
            // INVISIBLE hides the edit image but keeps its space in the row layout.
            holder.airportEdit.visibility = View.INVISIBLE
        }

        if (editMode) {
            holder.delIcon.setOnSingleClickListener {
                // Slides the foreground 170 pixels left to uncover the delete button behind it.
                holder.foregroundKnobLayout.animate()
                    .setDuration(250)
                    .setInterpolator(FastOutSlowInInterpolator())
                    .translationX(-170f)
            }
            holder.backgroundRightButtonLayout.setOnSingleClickListener {
                holder.foregroundKnobLayout.animate()
                    .setDuration(300)
                    .setInterpolator(FastOutSlowInInterpolator())
                    .translationX(0f)
                // The row is slid back before removal so the recycled holder does not reappear
                // opened.
                deleteDataSet(holder.adapterPosition)
                deleteCallback?.invoke()
            }
        }
        if (deleteMode) {
            holder.delIcon.visibility = View.VISIBLE
        } else {
            // Outside delete mode, any opened row is closed again.
            holder.foregroundKnobLayout.animate()
                .setDuration(300)
                .setInterpolator(FastOutSlowInInterpolator())
                .translationX(0f)
            holder.delIcon.visibility = View.GONE
        }
    }

    class RecyclerViewHolder(view: View) : RecyclerView.ViewHolder(view), HireTouchHelperCallback.SwipeViewHolder {
        override val foregroundKnobLayout: ViewGroup = view.findViewById(R.id.airportRow)
        override val backgroundRightButtonLayout: ViewGroup = view.findViewById(R.id.delete)
        override val delIcon: AppCompatImageView = view.findViewById(R.id.deleteBtn)
        val textView: AppCompatTextView = view.findViewById(R.id.airportText)
        val airportEdit: ImageView = view.findViewById(R.id.airportEdit)
        /**
         * Always allows swiping from the right for the touch helper.
         */
        override val canRemoveOnSwipingFromRight: Boolean
            get() = true
    }

    /**
     * The position must be in 0 until size, or removeAt throws.
     */
    fun deleteDataSet(position: Int) {
        dataSet.removeAt(position)
        notifyItemRemoved(position)
        notifyDataSetChanged()
    }
    var deleteCallback: (() -> Unit)? = null

    /**
     * Ids equal positions, so an item's id changes after an earlier row is deleted.
     */
    override fun getItemId(position: Int): Long {
        LogUtils().d()
        return position.toLong()
    }

    override fun getItemCount(): Int {
        LogUtils().d(dataSet.size.toString())
        return dataSet.size
    }
}
