/*
 * Turns a RecyclerView into a list whose rows slide left to reveal buttons behind them, can be
 * swiped further to delete, and can be dragged to reorder. A single ItemTouchHelper uses this
 * callback to choose which gestures each row allows and to move the row's foreground layout by
 * hand instead of the whole item. Shared fields track the one open or swiping row and where its
 * slide began. Scroll and touch listeners close that row when the list scrolls, and pass taps
 * through to the buttons behind it. Rows must implement SwipeViewHolder, and reordering also needs
 * a DragAdapter adapter.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.checkroutespotslist

import android.graphics.Canvas
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import java.lang.ref.WeakReference

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils

/**
 * build() must be called once after construction, before any gesture reaches the list.
 */
class CheckRouteSpotsTouchHelperCallback(private val recyclerView: RecyclerView)
    : ItemTouchHelper.Callback() {

    /**
     * Only a weak reference is held; every use goes through get() and does nothing once the helper
     * has been collected.
     */
    private var helper: WeakReference<ItemTouchHelper>? = null

    private var draggingNow = false
    private var draggingFrom = -1
    /**
     * Adapter position of the row that is open or being swiped; -1 means there is none.
     */
    private var swipingAdapterPosition = -1
    /**
     * Where the foreground begins when a swipe starts: 0 for a closed row, or list width minus the
     * button area width for a row already open.
     */
    private var swipingStartingX = 0f

    fun build() {
        LogUtils().d()
        helper = WeakReference(ItemTouchHelper(this))
        helper?.get()?.attachToRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                LogUtils().d("scrollState=$newState, swipingAdapterPosition=$swipingAdapterPosition")
                // The field is cleared before closing so the position is not reused by later
                // gestures.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && swipingAdapterPosition > -1) {
                    val close = swipingAdapterPosition
                    swipingAdapterPosition = -1
                    closeForAdapterPosition(close)
                }
            }
        })
        // Forwards taps on the buttons revealed behind a swiped row to those buttons
        recyclerView.setOnTouchListener { v, motionEvent ->
            LogUtils().d(motionEvent.toString())
            when(motionEvent.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    draggingNow = false
                }
                MotionEvent.ACTION_UP -> {
                    draggingNow = true
                    val child = recyclerView.findChildViewUnder(motionEvent.x, motionEvent.y)
                            ?: return@setOnTouchListener false
                    val position = recyclerView.getChildAdapterPosition(child)
                    val holder = recyclerView.findViewHolderForAdapterPosition(position)
                            as? CheckRouteSpotsTouchHelperCallback.SwipeViewHolder? ?: return@setOnTouchListener false
                    // The density is truncated before multiplying, so a density of 2.75 gives 2 *
                    // 3 = 6 px of slack.
                    val pad = v.resources.displayMetrics.density.toInt() * 3
                    // Taps pass through only if the row shows a delete icon and is open to within
                    // the slack. With a 300 px button area and 6 px slack, translationX must be at
                    // or below -294.
                    if (holder.delIcon.visibility == View.GONE) {
                        return@setOnTouchListener false
                    } else if (holder.foregroundKnobLayout.translationX <= -holder.backgroundRightButtonLayout.width + pad) {
                        for (i in 0 until holder.backgroundRightButtonLayout.childCount) {
                            val backgroundRightButton = holder.backgroundRightButtonLayout.getChildAt(i)
                            val backgroundRightButtonBounds = Rect();
                            backgroundRightButton.getGlobalVisibleRect(backgroundRightButtonBounds);

                            // Raw screen coordinates are matched against each button's global
                            // visible rectangle, so a button that is partly off screen is hit only
                            // in its visible part.
                            if (backgroundRightButtonBounds.contains(motionEvent.rawX.toInt(), motionEvent.rawY.toInt())) {
                                backgroundRightButton.performClick();
                                return@setOnTouchListener true
                            }
                        }
                    }
                }
            }
            // Returning false lets the RecyclerView handle the event as usual.
            return@setOnTouchListener false
        }
    }

    /**
     * Slides the row's foreground back to 0 over 300 ms and keeps it unclickable during the
     * animation. The swipe handlers skip rows that cannot be clicked, so touches cannot act on the
     * row mid-slide. Does nothing if the row is not bound on screen.
     */
    private fun closeForAdapterPosition(swipingAdapterPosition: Int) {
        LogUtils().d(swipingAdapterPosition.toString())
        val holder = recyclerView.findViewHolderForAdapterPosition(swipingAdapterPosition) ?: return
        val view = holder as SwipeViewHolder
        view.foregroundKnobLayout
            .animate()
            .setDuration(300)
            .setInterpolator(FastOutSlowInInterpolator())
            .translationX(0f)
            .withStartAction {
                (holder as SwipeViewHolder).foregroundKnobLayout.isClickable = false
                // A detach and attach through ItemTouchHelper makes it drop any selection or
                // recovery animation it holds for this row before the row slides shut.
                helper?.get()?.onChildViewDetachedFromWindow(holder.itemView)
                helper?.get()?.onChildViewAttachedToWindow(holder.itemView)
            }
            .withEndAction {
                (holder as SwipeViewHolder).foregroundKnobLayout.isClickable = true
            }
            .start()
    }

    /**
     * Rows move only when their delete icon is visible and clickable. Dragging is offered only
     * while the drag handle is pressed, and swiping is always left.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        LogUtils().d()
        val holder = viewHolder as SwipeViewHolder
        return if (holder.delIcon.visibility == View.VISIBLE && holder.delIcon.isClickable) {
            makeMovementFlags(if (holder.dragButton.isPressed) getDragDirs(recyclerView, viewHolder) else 0, getSwipeDirs(recyclerView, viewHolder))
        } else {
            makeMovementFlags(0, 0)
        }
    }

    /**
     * Reordering needs an adapter that implements DragAdapter and a row that is fully closed.
     */
    fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) : Int {
        return if (recyclerView.adapter !is DragAdapter
            || (viewHolder is SwipeViewHolder
            && viewHolder.foregroundKnobLayout.translationX != 0f)) {
            0
        } else {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN
        }
    }

    fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) : Int {
        return if (viewHolder is SwipeViewHolder) {
            ItemTouchHelper.LEFT
        } else {
            0
        }
    }

    /**
     * Rows can only be dropped over rows of the same view type.
     */
    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return (current.itemViewType == target.itemViewType)
    }

    /**
     * Idle and swipe both use the swipe handler, which ignores anything that is not a
     * SwipeViewHolder.
     */
    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        LogUtils().d(actionState.toString())
        super.onSelectedChanged(viewHolder, actionState)
        when (actionState) {
            ItemTouchHelper.ACTION_STATE_IDLE -> onSelectedChangedForSwipe(viewHolder)
            ItemTouchHelper.ACTION_STATE_DRAG -> onSelectedChangedForDrag(viewHolder, actionState)
            ItemTouchHelper.ACTION_STATE_SWIPE -> onSelectedChangedForSwipe(viewHolder)
        }
    }

    private fun onSelectedChangedForDrag(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        LogUtils().d()
        if (viewHolder !is SwipeViewHolder) {
            return
        }
        // Any open row is closed first, so a drag never starts while another row shows its
        // buttons.
        closeForAdapterPosition(swipingAdapterPosition)
        draggingFrom = viewHolder.layoutPosition
        if (draggingFrom <= -1) {
            LogUtils().d()
            draggingFrom = 0
        }
        LogUtils().d("position $draggingFrom")
    }

    private fun onSelectedChangedForSwipe(viewHolder: RecyclerView.ViewHolder?) {
        LogUtils().d()
        if (viewHolder !is SwipeViewHolder) {
            return
        }
        if (!viewHolder.foregroundKnobLayout.isClickable) {
            return
        }
        // Starting X example: for a list 1080 px wide with a 300 px button area, an open row
        // starts at 780 and a closed one at 0.
        if (swipingAdapterPosition != viewHolder.adapterPosition) {
            swipingAdapterPosition = viewHolder.adapterPosition
        }
        swipingStartingX = if (viewHolder.foregroundKnobLayout.translationX < 0f) {
            recyclerView.width.toFloat() - viewHolder.backgroundRightButtonLayout.width
        } else {
            0f
        }
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {

        LogUtils().d("$actionState dx: $dX dy: $dY text: ${viewHolder.itemView.findViewById<AppCompatTextView>(R.id.valueText).text}")
        when (actionState) {
            ItemTouchHelper.ACTION_STATE_SWIPE -> {
                onChildDrawForSwipe(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
            ItemTouchHelper.ACTION_STATE_DRAG -> {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
        }
    }

    /**
     * Passes the adapter positions of the dragged row and its target to the adapter, and always
     * reports the move as done.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        val from = viewHolder.adapterPosition
        val to = target.adapterPosition

        val myAdapter = recyclerView.adapter as CheckRouteSpotsViewAdapter
        myAdapter.onItemMove(from, to)
        return true
    }

    private fun onChildDrawForSwipe(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                    dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        LogUtils().d()
        // Only the recorded row follows the finger, and a row in mid-animation ignores it.
        if (swipingAdapterPosition != viewHolder.adapterPosition) {
            return
        }
        viewHolder as SwipeViewHolder
        if (!viewHolder.foregroundKnobLayout.isClickable) {
            return
        }
        // Left swipe on a closed row that cannot be removed, with a 300 px button area and dX
        // -500: max(-300, -500) = -300, then min(0, -300) = -300. Moving right, the result stays
        // at 0 or above.
        if (dX < 0f) {
            if (viewHolder.canRemoveOnSwipingFromRight) {
                viewHolder.foregroundKnobLayout.translationX =
                    min(0f, dX + swipingStartingX)
            } else {
                viewHolder.foregroundKnobLayout.translationX =
                    min(0f, max(-viewHolder.backgroundRightButtonLayout.width.toFloat(), dX + swipingStartingX))
            }
        } else {
            viewHolder.foregroundKnobLayout.translationX =
                max(0f, dX - swipingStartingX)
        }

    }

    // Also snaps the row open or closed depending on how far it has been dragged
    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float {
        LogUtils().d()
        // The current offset decides a snap. Past -300 on an already open row, it animates to -170
        // and then calls onSwiped. Between -300 and -120 it snaps open to -170, and above -120 it
        // snaps shut. An offset of exactly -120 does not snap.
        val translationX = (viewHolder as SwipeViewHolder).foregroundKnobLayout.translationX
        if (translationX < 0f) {
            if (translationX < -300f) {
                if (swipingStartingX > 0f) {
                    viewHolder.foregroundKnobLayout
                        .animate()
                        .setDuration(250)
                        .setInterpolator(FastOutSlowInInterpolator())
                        .translationX(-170f)
                        .withStartAction {
                            (viewHolder as SwipeViewHolder).foregroundKnobLayout.isClickable = false
                        }
                        .withEndAction {
                            onSwiped(viewHolder, ItemTouchHelper.LEFT);
                            (viewHolder as SwipeViewHolder).foregroundKnobLayout.isClickable = true
                        }
                        .start()
                }
                return .1f
            } else if (translationX < -120) {
                viewHolder.foregroundKnobLayout.animate().setDuration(250).setInterpolator(FastOutSlowInInterpolator()).translationX(-170f)
            } else if (translationX > -120) {
                viewHolder.foregroundKnobLayout.animate().setDuration(250).setInterpolator(FastOutSlowInInterpolator()).translationX(0f)
            }
        }
        // Half the button area as a fraction of the list: 300 / 2 / 1080 ≈ 0.139 for a closed row,
        // or 1 - 0.139 ≈ 0.861 for a row that starts open.
        val threshold = viewHolder.backgroundRightButtonLayout.width / 2f / recyclerView.width
        return if (swipingStartingX <= 0f) threshold else 1 - threshold
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        LogUtils().d()
        // The delete callback runs only when the foreground has moved at least the full list
        // width. A foreground left at -170 triggers it only on a list no wider than 170 px.
        if (Math.abs((viewHolder as SwipeViewHolder).foregroundKnobLayout.translationX) >= recyclerView.width) {
            val position = viewHolder.adapterPosition
            val myAdapter = recyclerView.adapter as CheckRouteSpotsViewAdapter
            myAdapter.deleteCallback?.invoke(position)
        }
    }

    /**
     * A holder that has lost its adapter position (-1, for example after removal) gets its
     * foreground reset, so the view is reused closed.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        LogUtils().d(viewHolder.adapterPosition.toString())
        // Takes back the elevation that the drag drawing raised.
        super.clearView(recyclerView, viewHolder)
        // Rows that still have a position keep their offset, so an open row stays open after the
        // gesture ends.
        if (viewHolder.adapterPosition == -1) {
            (viewHolder as? SwipeViewHolder)?.foregroundKnobLayout?.translationX = 0f
        }
    }

    /**
     * On equal inputs, max and min both return the second argument.
     */
    private fun max(x: Float, y: Float): Float {
        if (x > y) {
            return x
        }
        return y
    }

    private fun min(x: Float, y: Float): Float {
        if (x < y) {
            return x
        }
        return y
    }

    /**
     * An adapter implementing this allows vertical dragging, though onMove itself casts the
     * adapter to CheckRouteSpotsViewAdapter.
     */
    interface DragAdapter {
        fun onItemMove(fromPosition: Int, toPosition: Int)
    }

    /**
     * The foreground layout slides over the background button layout. Setting
     * canRemoveOnSwipingFromRight lets a left swipe go past the buttons, and it defaults to false.
     */
    interface SwipeViewHolder {
        val foregroundKnobLayout : ViewGroup
        val backgroundRightButtonLayout : ViewGroup
        val dragButton : AppCompatImageView
        val canRemoveOnSwipingFromRight : Boolean
            get() = false
        val delIcon : AppCompatImageView
    }

}
