package jp.co.zalvetia.smart.Main.controller.listcontroller.createcourselist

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
 * Swipe-left reveals the buttons in backgroundRightButtonLayout, and up/down drag reorders rows.
 * Every holder passed in must implement SwipeViewHolder, and the adapter must be a
 * CreateCourseViewAdapter, because several casts here are unchecked. build() attaches everything.
 */
open class CreateCourseTouchHelperCallback(
    private val recyclerView: RecyclerView
) : ItemTouchHelper.Callback() {

    /**
     * An adapter implementing this interface is notified when an item is dragged to a new position.
     */
    interface DragAdapter {
        /**
         * Callback to notify the adapter, that the item is dragged.
         * @param fromPosition the old position
         * @param toPosition the new position
         */
        fun onItemMove(fromPosition: Int, toPosition: Int)
    }

    /**
     * A view holder implementing this interface can be swiped to reveal buttons at the end of the item.
     */
    interface SwipeViewHolder {
        /**
         * The layout holding the action buttons behind the item.
         * @return the view
         */
        val backgroundRightButtonLayout: ViewGroup

        val delIcon: AppCompatImageView

        val dragButton: AppCompatImageView

        /**
         * The top view that must be move by translateX.
         * @return the view
         */
        val foregroundKnobLayout: ViewGroup

        /**
         * Define if the view can be swiped further left than the button layout.
         *
         * @return false by default, so the item stops at the buttons
         */
        val canRemoveOnSwipingFromRight: Boolean
            get() = false
    }

    private var draggingFrom = RecyclerView.NO_POSITION
    /**
     * Only build() assigns this.
     */
    private var helper: WeakReference<ItemTouchHelper>? = null
    private var draggingNow = false
    /**
     * Adapter position of the item being swiped or left open, or NO_POSITION (-1) when none.
     */
    private var swipingAdapterPosition = RecyclerView.NO_POSITION
    /**
     * 0 when the swipe starts closed. When it starts open, it is recyclerView.width minus the
     * button layout width.
     */
    private var swipingStartingX = 0f

    /***
     * Builds the itemTouchHelper with the given recyclerView.
     */
    fun build() {
        LogUtils().d()
        helper = WeakReference(ItemTouchHelper(this))
        //attach the items touch helper to recycler view
        helper?.get()?.attachToRecyclerView(recyclerView)
        //Adds an OnScrollListener to the RecyclerView.
        // If during scroll another item was swiped, close the item.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(
                recyclerView: RecyclerView,
                scrollState: Int
            ) {
                LogUtils().d("scrollState=$scrollState, swipingAdapterPosition=$swipingAdapterPosition")
                // The position is cleared before closing, so a repeated DRAGGING event does not
                // close the same item twice.
                if (scrollState == RecyclerView.SCROLL_STATE_DRAGGING && swipingAdapterPosition > RecyclerView.NO_POSITION) {
                    val tmpSwipe = swipingAdapterPosition
                    swipingAdapterPosition = RecyclerView.NO_POSITION
                    closeForAdapterPosition(tmpSwipe)
                }
            }
        })

        // Interface definition for a callback to be invoked when a touch event is dispatched to this view.
        // The callback will be invoked before the touch event is given to the view.
        recyclerView.setOnTouchListener { view, event ->
            LogUtils().d(event.toString())
            when (event.action) {
                // when finger touches or moves on recyclerView
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    draggingNow = false
                    // Returning false leaves DOWN and MOVE to RecyclerView and ItemTouchHelper, so
                    // swipe and drag still start.
                    false
                }
                // when finger is lifted from recyclerView
                MotionEvent.ACTION_UP -> {
                    draggingNow = true
                    // Find the child view of recyclerView which has been pressed
                    val pressedView = recyclerView.findChildViewUnder(event.x, event.y)
                    // The finger was lifted over no row.
                    if(pressedView == null) return@setOnTouchListener false
                    //Get the view holder of the pressed item
                    val position = recyclerView.getChildAdapterPosition(pressedView)
                    val holder = recyclerView.findViewHolderForAdapterPosition(position)
                    val item = holder as? SwipeViewHolder
                    if(item == null) return@setOnTouchListener false
                    val displayDensity = view.resources.displayMetrics.density
                    // tolerance in pixels for the opened state
                    val contentViewMargin = displayDensity.toInt() * 3

                    // Return false if delete button is hidden
                    if(item.delIcon.visibility == View.GONE) {
                        return@setOnTouchListener false
                    }

                    // Open means translated left by about the full button width. With width 300
                    // and margin 6, this is any translationX <= -294.
                    if (item.foregroundKnobLayout.translationX <= -item.backgroundRightButtonLayout.width + contentViewMargin) {
                        //The item is swiped open, so collect all buttons of the backgroundRightButtonLayout
                        val indices = 0 until item.backgroundRightButtonLayout.childCount
                        val child = indices.map { item.backgroundRightButtonLayout.getChildAt(it) }
                        //For each button we calculate the GlobalVisibleRect of the childView.
                        child.forEach { childView ->
                            val visibleRect = Rect()
                            // event.x/y are relative to the RecyclerView, so the raw coordinates
                            // are compared with each button's global rect.
                            childView.getGlobalVisibleRect(visibleRect)
                            //We check with the RawX and RawY of the motion event if we are on the childView
                            if (visibleRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                                //If so, we call performClick() on this view.
                                // After that, we return the value true to indicate,
                                // that we have consumed the event and no other view should process any other onTouchEvent call.
                                childView.performClick()
                                return@setOnTouchListener true
                            }
                        }
                    }
                    return@setOnTouchListener false
                }
                else -> {
                    return@setOnTouchListener false
                }
            }
        }
    }

    /**
     * closes a swiped item.
     * @param position the item to close
     */
    private fun closeForAdapterPosition(position: Int) {
        LogUtils().d(position.toString())

        val holder = recyclerView.findViewHolderForAdapterPosition(position)
        if(holder == null) return
        //Move the foreground_knob_layout back to its start position.
        //While closing, clicks on the view are disabled.
        (holder as SwipeViewHolder).foregroundKnobLayout.animate()
            .setDuration(300)
            .setInterpolator(FastOutSlowInInterpolator())
            .translationX(0f)
            .withStartAction {
                holder.foregroundKnobLayout.isClickable = false
                //Reset the state the ItemTouchHelper keeps for this view.
                helper?.get()?.onChildViewDetachedFromWindow(holder.itemView)
                helper?.get()?.onChildViewAttachedToWindow(holder.itemView)
            }
            .withEndAction { holder.foregroundKnobLayout.isClickable = true }
            .start()
    }

    //Decides on the Flags that are needed for this swipe action.
    // The RecyclerView hands in the current used RecyclerViewHolder
    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        LogUtils().d()
        // If delete button is not visible or disabled, allow no movement
        if((viewHolder as SwipeViewHolder).delIcon.visibility != View.VISIBLE || viewHolder.delIcon.isClickable == false) {
            return makeMovementFlags(0, 0)
        }
        val dragFlags = getDragDirs(recyclerView, viewHolder)
        val swipeFlags = getSwipeDirs(recyclerView, viewHolder)
        // Drag is offered only while the drag button is pressed, so pressing elsewhere on a row
        // never starts a drag.
        return makeMovementFlags(
            if (viewHolder.dragButton.isPressed) dragFlags else 0,
            swipeFlags
        )
    }

    /**
     * Each item is allowed to be swiped left only if it implements [SwipeViewHolder].
     */
    fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        //add SwipeViewHolder will be swiped
        if (viewHolder is SwipeViewHolder)
            // Only leftward swipes are accepted. Rightward movement can still arrive as positive
            // dX while returning.
            return ItemTouchHelper.LEFT
        return 0
    }

    /**
     * Items of a [DragAdapter] can be dragged up and down, [SwipeViewHolder] items only in unswiped state.
     *
     * @param recyclerView       The recyclerView to get the list from
     * @param viewHolder the current used ViewHolder
     * @return the drag direction flags
     */
    fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        //if the adapter is draggable and the view (viewHolder)
        // is not swiped (not translated at axis x)
        // --> can drag (move item up or down).
        //Otherwise no drag supported.
        return if (recyclerView.adapter is DragAdapter) {
            // 3 is ItemTouchHelper.UP (1) | DOWN (2). A row that is swiped open cannot be dragged.
            if (viewHolder !is SwipeViewHolder || viewHolder.foregroundKnobLayout.translationX == 0f) {
                //UP|DOWN
                3
            } else {
                0
            }
        } else {
            0
        }
    }

    /**
     * Only items of the same view type can be dropped over each other.
     */
    override fun canDropOver(
        recyclerView: RecyclerView,
        current: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // Rows of different view types never swap places.
        return current.itemViewType == target.itemViewType
    }

    //When an item has been selected for dragging or swiping.
    // Either call onSelectedChangedForDrag or onSelectedChangedForSwipe depending on the action.
    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        LogUtils().d(actionState.toString())
        super.onSelectedChanged(viewHolder, actionState)
        when (actionState) {
            ItemTouchHelper.ACTION_STATE_DRAG -> onSelectedChangedForDrag(viewHolder, actionState)
            // For IDLE the viewHolder is null, so onSelectedChangedForSwipe returns at once.
            ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.ACTION_STATE_SWIPE -> onSelectedChangedForSwipe(viewHolder)
        }
    }

    /**
     * Called if an item is dragged.
     *
     * Closes the swiped item and remembers the position the drag started from.
     *
     * @param viewHolder The View which will be dragged.
     * @param actionState The current actionState of this action.
     */
    private fun onSelectedChangedForDrag(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        LogUtils().d()
        if (viewHolder !is SwipeViewHolder)
            return
        // Any open item closes before the drag starts.
        closeForAdapterPosition(swipingAdapterPosition)

        draggingFrom = viewHolder.layoutPosition
        // layoutPosition is NO_POSITION (-1) when the holder is not laid out, and that case is
        // clamped to 0.
        if (draggingFrom <= RecyclerView.NO_POSITION) {
            LogUtils().d()
            draggingFrom = 0
        }
        LogUtils().d("position " + draggingFrom.toString())
    }

    /**
     * Called if an item is selected for swiping or the action is finished.
     *
     * If the viewHolder implements SwipeViewHolder and the itemView can still be swiped
     * (foreground_knob_layout not currently closing), [swipingAdapterPosition] and
     * [swipingStartingX] will be set.
     *
     * @param viewHolder the viewHolder that has been selected.
     */
    private fun onSelectedChangedForSwipe(viewHolder: RecyclerView.ViewHolder?) {
        LogUtils().d()
        if (viewHolder !is SwipeViewHolder || !viewHolder.foregroundKnobLayout.isClickable)
            return

        if (swipingAdapterPosition != viewHolder.adapterPosition) {
            swipingAdapterPosition = viewHolder.adapterPosition
        }
        // if the item is already swiped open, the swipe starts at the left edge of the button layout
        swipingStartingX = if (viewHolder.foregroundKnobLayout.translationX < 0) (recyclerView.width.toFloat() - viewHolder.backgroundRightButtonLayout.width) else 0f
    }

    //Draws the item while it is swiped or dragged.
    override fun onChildDraw(
        c: Canvas, recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float,
        actionState: Int, isCurrentlyActive: Boolean
    ) {
        // The row layout must contain R.id.airportText, or this log line throws. While swiping,
        // super is not called, so the default translation of the whole itemView is skipped. Only
        // the foreground moves, so the buttons behind stay in place. While dragging, super moves
        // the whole row with the finger.
        LogUtils().d(actionState.toString() + " dx: " + dX + " dy: " + dY + " text: " + viewHolder.itemView.findViewById<AppCompatTextView>(R.id.airportText).text)
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            onChildDrawForSwipe(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        } else if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }
    }

    /**
     * Moving the item up or down.
     *
     * @param recyclerView       The recyclerView to get the list from
     * @param viewHolder the current used ViewHolder
     * @param target the target that is dragged
     * @return always true
     */
    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        val from = viewHolder.adapterPosition
        val to = target.adapterPosition
        (recyclerView.adapter as CreateCourseViewAdapter).onItemMove(from, to)
        return true
    }

    //Offsets the foreground of the swiped ViewHolder by the given amount.
    private fun onChildDrawForSwipe(
        c: Canvas, recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float,
        actionState: Int, isCurrentlyActive: Boolean
    ) {
        LogUtils().d()
        // Only the recorded item is moved. Other holders redrawn during the swipe keep their
        // offset.
        if (swipingAdapterPosition != viewHolder.adapterPosition)
            return

        // Closing animations set isClickable to false, so a closing item ignores further swipe
        // drawing.
        viewHolder as SwipeViewHolder
        //if the item is currently closing, do nothing
        if (!viewHolder.foregroundKnobLayout.isClickable)
            return

        //Where dX is the distance the viewHolder has moved in the X direction (considering translations, margins etc.)
        viewHolder.foregroundKnobLayout.translationX = if(dX < 0)
            if(viewHolder.canRemoveOnSwipingFromRight)
                min(0f, dX + swipingStartingX)
            else
                min(
                    0f,
                    max(-viewHolder.backgroundRightButtonLayout.width.toFloat(), dX + swipingStartingX)
                )
        else
            max(0f, dX - swipingStartingX)
    }

    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float {
        LogUtils().d()
        viewHolder as SwipeViewHolder
        //Snap the swiped item open or closed depending on how far it was moved
        if (viewHolder.foregroundKnobLayout.translationX < 0) {
            // swipe threshold require shorter distance when you slide to open a swipeout
            if (viewHolder.foregroundKnobLayout.translationX < -300) {
                if (swipingStartingX > 0)
                    // This applies only when the swipe began from the open state.
                    viewHolder.foregroundKnobLayout.animate()
                        .setDuration(250)
                        .setInterpolator(FastOutSlowInInterpolator())
                        .translationX(-170f)
                        .withStartAction {
                            // block clicks while animating
                            viewHolder.foregroundKnobLayout.isClickable = false;
                        }
                        .withEndAction {
                            // onSwiped deletes only when the translation reaches the full
                            // RecyclerView width, so snapping to -170 alone does not delete.
                            onSwiped(viewHolder, ItemTouchHelper.LEFT)
                            viewHolder.foregroundKnobLayout.isClickable = true
                        }
                        .start()
                // A 0.1 threshold lets 10% of the width count as a completed swipe.
                return 0.1f
            } else if (viewHolder.foregroundKnobLayout.translationX < -120) {
                // animate() runs on the next frame even without start().
                viewHolder.foregroundKnobLayout.animate()
                    .setDuration(250)
                    .setInterpolator(FastOutSlowInInterpolator())
                    .translationX(-170f)
            } else if (viewHolder.foregroundKnobLayout.translationX > -120) {
                viewHolder.foregroundKnobLayout.animate()
                    .setDuration(250)
                    .setInterpolator(FastOutSlowInInterpolator())
                    .translationX(0f)
            }
        }
        // Half the button width relative to the list width. Example: 300 / 2 / 1080 ≈ 0.139. A
        // swipe that starts open uses 1 − 0.139 ≈ 0.861.
        val threshold = viewHolder.backgroundRightButtonLayout.width / 2f / recyclerView.width
        return if (swipingStartingX <= 0) threshold else 1 - threshold
    }

    //Called when a ViewHolder is swiped by the user.
    // If the item has been swiped over the full width, it is deleted.
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        LogUtils().d()
        val swipeViewHolder = viewHolder as SwipeViewHolder
        //Check if the swipe motion covers at least the full width of the RecyclerView
        if (Math.abs(swipeViewHolder.foregroundKnobLayout.translationX) >= recyclerView.width) {
            val position = viewHolder.adapterPosition

            //Notify the adapter, that an item has been dismissed
            (recyclerView.adapter as CreateCourseViewAdapter).deleteDataSet(position)
            (recyclerView.adapter as CreateCourseViewAdapter).deleteCallback?.invoke()
        }
    }

    //Called by ItemTouchHelper when a view is released and returns to its normal state.
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        LogUtils().d(viewHolder.adapterPosition.toString())
        // Takes back the elevation that the drag drawing raised.
        super.clearView(recyclerView, viewHolder)

        // if the item has no adapter position anymore, reset the swiped item
        if(viewHolder.adapterPosition == -1) {
            (viewHolder as? SwipeViewHolder)?.foregroundKnobLayout?.translationX = 0f
        }
    }

    /**
     * When both values are equal, y is returned.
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
}
