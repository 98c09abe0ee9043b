/*
 * Shows each route spot's display address in a RecyclerView row, and serves as the touch helper's
 * DragAdapter, with rows as its SwipeViewHolder, for swipe and drag. Binding reads editMode and
 * deleteMode, so rows show a change to either only after they are rebound. Row taps go to
 * selectCallback and delete-button taps go to deleteCallback, each with the holder's current
 * position, while drag moves reorder dataSet in place.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.checkroutespotslist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.recyclerview.widget.RecyclerView

import java.util.Collections

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest

// 配車リクエストの経由地リストを表示するRecyclerViewのAdapterクラス
class CheckRouteSpotsViewAdapter(
  var dataSet: ArrayList<HireOrderDispatchRequest.RouteSpots>,
  private var context: Context
) :
  RecyclerView.Adapter<CheckRouteSpotsViewAdapter.RecyclerViewHolder>(),
  CheckRouteSpotsTouchHelperCallback.DragAdapter {

  // 操作を処理するコールバック関数
  var selectCallback: ((Int) -> Unit)? = null
  var deleteCallback: ((Int) -> Unit)? = null

  /**
   * When true, binding sets the row, delete and drag listeners; when false, binding only hides the
   * edit icon and keeps any listeners from an earlier bind.
   */
  var editMode: Boolean = true
  /**
   * When true, rows show the delete and drag buttons and row taps don't reach selectCallback.
   */
  var deleteMode: Boolean = false

  class RecyclerViewHolder(
    view: View
  ) : RecyclerView.ViewHolder(view),
    CheckRouteSpotsTouchHelperCallback.SwipeViewHolder {

    // 子要素のView
    val textView: AppCompatTextView = view.findViewById(R.id.valueText)
    val valueEdit: ImageView = view.findViewById(R.id.valueEdit)
    override val foregroundKnobLayout: ViewGroup = view.findViewById(R.id.valueRow)
    override val backgroundRightButtonLayout: ViewGroup = view.findViewById(R.id.delete)
    override val delIcon: AppCompatImageView = view.findViewById(R.id.deleteBtn)
    override val dragButton: AppCompatImageView = view.findViewById(R.id.dragButton)
    override val canRemoveOnSwipingFromRight: Boolean = true
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
    LogUtils().d()
    return RecyclerViewHolder(
      LayoutInflater.from(parent.context).inflate(R.layout.check_route_spots_row, parent, false)
    )
  }

  override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
    LogUtils().d()
    var data = dataSet[position].spot
    holder.textView.text = data.displayAddress

    if (editMode) {
      // 行をクリックしたら選択コールバックを呼ぶ
      holder.foregroundKnobLayout.setOnSingleClickListener {
        // adapterPosition is read at click time, not captured at bind, so the index stays right
        // after rows move or are removed.
        if (!deleteMode) selectCallback?.let { it(holder.adapterPosition) }
      }
      holder.foregroundKnobLayout.setOnDragListener { _, _ -> true }

      // 削除ボタンのイベントリスナーを設定
      holder.delIcon.setOnSingleClickListener {
        // Slides the row 170 pixels left to uncover the delete button behind it.
        holder.foregroundKnobLayout.animate().setDuration(250)
          .setInterpolator(FastOutSlowInInterpolator()).translationX(-170.0f)
      }

      holder.dragButton.setOnLongClickListener {
        LogUtils().d()
        true
      }
      // 項目をスワイプして処理するRightButtonのイベントリスナー
      holder.backgroundRightButtonLayout.setOnSingleClickListener {
        // Slides the row back and reports its position, and the callback's owner decides whether
        // to call deleteDataSet.
        holder.foregroundKnobLayout.animate().setDuration(300)
          .setInterpolator(FastOutSlowInInterpolator()).translationX(0.0f)
        deleteCallback?.invoke(holder.adapterPosition)
      }
    } else {
      holder.valueEdit.visibility = View.INVISIBLE
    }

    if (deleteMode) {
      holder.delIcon.visibility = View.VISIBLE
      holder.dragButton.visibility = View.VISIBLE
      if (editMode) holder.valueEdit.visibility = View.INVISIBLE
    } else {
      // Outside delete mode, a row left slid open goes back to rest.
      holder.foregroundKnobLayout.animate().setDuration(300)
        .setInterpolator(FastOutSlowInInterpolator()).translationX(0.0f)
      holder.delIcon.visibility = View.GONE
      holder.dragButton.visibility = View.GONE
      if (editMode) holder.valueEdit.visibility = View.VISIBLE
    }
  }

  /**
   * position must lie in 0 until dataSet.size, or removeAt throws IndexOutOfBoundsException, and
   * the full refresh afterwards rebinds every row.
   */
  fun deleteDataSet(position: Int) {
    dataSet.removeAt(position)
    notifyItemRemoved(position)
    notifyDataSetChanged()
  }

  /**
   * IDs equal positions, so an item's ID changes whenever it moves.
   */
  override fun getItemId(position: Int): Long {
    LogUtils().d()
    return position.toLong()
  }

  override fun getItemCount(): Int {
    LogUtils().d(dataSet.size.toString())
    return dataSet.size
  }

  override fun onItemMove(fromPosition: Int, toPosition: Int) {
    LogUtils().d("$fromPosition -> $toPosition moved!")
    // A swap matches one-step drag moves: moving 1 to 2 swaps items 1 and 2, but moving 0 to 2
    // swaps 0 and 2 and leaves item 1 where it was.
    Collections.swap(dataSet, fromPosition, toPosition);
    notifyItemMoved(fromPosition, toPosition);
  }
}
