/*
 * Gives list rows a swipe-left gesture that slides a foreground knob layout to reveal a button
 * area, and can delete a row through the adapter's delete callback. build() attaches an
 * ItemTouchHelper to the list and adds a scroll listener and a touch listener. The helper then
 * calls onSelectedChanged, onChildDraw, getSwipeThreshold and onSwiped, which share the open row's
 * position and starting offset. A knob that is not clickable marks a running close or settle
 * animation, and the swipe handlers ignore the row while it lasts. Only rows whose holder
 * implements SwipeViewHolder take part.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.hirelist

import android.graphics.Canvas
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference
import jp.co.zalvetia.smart.Main.common.LogUtils

class OtherHireTouchHelperCallback(private val recyclerView: RecyclerView) : ItemTouchHelper.Callback() {

    /**
     * Only a weak reference is kept here; attachToRecyclerView registers the helper with the list,
     * which keeps it reachable.
     */
    private var helper: WeakReference<ItemTouchHelper>? = null

    /**
     * Adapter position of the row being swiped or left open, or -1 when there is none.
     */
    private var swipingAdapterPosition = -1
    /**
     * Offset added to dX while drawing; it is non-zero only when a swipe begins on a row whose
     * knob is already shifted left.
     */
    private var swipingStartingX = 0f

    /**
     * Contract that row holders must implement to be swipeable; any other holder gets no swipe
     * direction.
     */
    interface SwipeViewHolder {
        val foregroundKnobLayout: ViewGroup
        val backgroundRightButtonLayout: ViewGroup

        // Add more if you need
        val canRemoveOnSwipingFromRight: Boolean get() = false
        /**
         * getMovementFlags allows a swipe only while this icon is VISIBLE.
         */
        val delIcon: AppCompatImageView
    }

    fun build() {
        LogUtils().d()
        helper = WeakReference<ItemTouchHelper>(ItemTouchHelper(this))
        helper?.get()?.attachToRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                LogUtils().d("$newState")
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && swipingAdapterPosition > -1) {
                    // also() hands on the old position after the field is reset to -1, so the open
                    // row closes once and later drags skip it.
                    swipingAdapterPosition.also {swipingAdapterPosition = -1 }.let {
                        closeForAdapterPosition(it)
                    }
                }
            }
        })
        // Returns false unless a tap is forwarded, so the list keeps its usual touch handling.
        recyclerView.setOnTouchListener { v, event ->
            LogUtils().d("${event}")
            return@setOnTouchListener when (event.action) {
                MotionEvent.ACTION_UP -> {
                    val channelView = recyclerView.findChildViewUnder(event.x, event.y) ?: return@setOnTouchListener false
                    val channelAdapterPosition = recyclerView.getChildAdapterPosition(channelView)
                    val channelHolder = recyclerView.findViewHolderForAdapterPosition(channelAdapterPosition) as? SwipeViewHolder
                        ?: return@setOnTouchListener false
                    // Pixel tolerance for a fully open row: density 2.75 truncates to 2, giving 6
                    // px.
                    val f = v.resources.displayMetrics.density.toInt() * 3
                    // True when the knob is open to within the tolerance, e.g. button width 300
                    // and tolerance 6 need translationX <= -294.
                    if (channelHolder.foregroundKnobLayout.translationX <= -channelHolder.backgroundRightButtonLayout.width + f) {
                        // Forward the tap to the revealed button under the finger
                        (0 until channelHolder.backgroundRightButtonLayout.childCount)
                            .map { channelHolder.backgroundRightButtonLayout.getChildAt(it) }
                            .forEach { target ->
                                val rect = Rect()
                                // Screen coordinates are compared with rawX and rawY, so the
                                // list's own scroll offset does not matter.
                                target.getGlobalVisibleRect(rect)
                                if (rect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                                    target.performClick()
                                    return@setOnTouchListener true
                                }
                            }
                        return@setOnTouchListener false
                    } else {
                        return@setOnTouchListener false
                    }
                }
                else             -> false
            }
        }
    }

    private fun closeForAdapterPosition(adapterPosition: Int) {
        LogUtils().d("$adapterPosition")
        // A row scrolled off screen has no holder, so nothing is animated.
        val holder = recyclerView.findViewHolderForAdapterPosition(adapterPosition)
            ?: return
        (holder as SwipeViewHolder).foregroundKnobLayout
            .animate()
            .setDuration(300)
            .setInterpolator(FastOutSlowInInterpolator())
            .translationX(0f)
            .withStartAction {
                (holder as SwipeViewHolder).foregroundKnobLayout.isClickable = false
                // Detaching and reattaching makes the helper let go of any state it holds for this
                // row before the knob slides back.
                helper?.get()?.onChildViewDetachedFromWindow(holder.itemView)
                helper?.get()?.onChildViewAttachedToWindow(holder.itemView)
            }
            .withEndAction { (holder as SwipeViewHolder).foregroundKnobLayout.isClickable = true }
            .start()
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        LogUtils().d()
        // 0 is View.VISIBLE; with the icon hidden, both drag and swipe flags are 0.
        return if ((viewHolder as SwipeViewHolder).delIcon.visibility == 0) {
            makeMovementFlags(0, getSwipeDirs(recyclerView, viewHolder))
        }
        else {
            makeMovementFlags(0,0)
        }
    }

    /**
     * 4 is ItemTouchHelper.LEFT, so only leftward swipes are allowed.
     */
    fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        return when (viewHolder) {
            is SwipeViewHolder -> 4
            else               -> 0
        }
    }

    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Only allow dropping over items of the same view type
        return current.itemViewType == target.itemViewType
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        LogUtils().d("$actionState")
        super.onSelectedChanged(viewHolder, actionState)
        // IDLE passes a null holder, which the next method rejects at once.
        when (actionState) {
            ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.ACTION_STATE_SWIPE -> onSelectedChangedForSwipe(viewHolder)
        }
    }

    private fun onSelectedChangedForSwipe(viewHolder: RecyclerView.ViewHolder?) {
        LogUtils().d()
        if (viewHolder !is SwipeViewHolder) return
        // A non-clickable knob means an animation is running, so the current record is kept.
        if (!viewHolder.foregroundKnobLayout.isClickable) return
        if (viewHolder.foregroundKnobLayout.isClickable && swipingAdapterPosition != viewHolder.adapterPosition) {
            swipingAdapterPosition = viewHolder.adapterPosition
        }
        // A row that is already open starts from the list width minus the button width, e.g. 1080
        // - 300 = 780.
        swipingStartingX = if (viewHolder.foregroundKnobLayout.translationX < 0) recyclerView.width - viewHolder.backgroundRightButtonLayout.width.toFloat() else 0f
    }

    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean,
    ) {
        LogUtils().d("$actionState")
        // super is not called, so the item view itself is not moved; only the knob layout is
        // translated here.
        when (actionState) {
            ItemTouchHelper.ACTION_STATE_SWIPE -> onChildDrawForSwipe(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }
    }

    private fun onChildDrawForSwipe(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean,
    ) {
        LogUtils().d()
        // Only the row recorded at selection moves; other rows the helper draws stay where they
        // are.
        if (swipingAdapterPosition != viewHolder.adapterPosition) return
        viewHolder as SwipeViewHolder
        if (!viewHolder.foregroundKnobLayout.isClickable) return
        viewHolder.foregroundKnobLayout.translationX = if (dX < 0) {
            // Without removal the knob is held at the button width, e.g. width 300 and dX + start
            // = -500 gives -300.
            if (viewHolder.canRemoveOnSwipingFromRight) min(0f, dX + swipingStartingX)
            else min(0f, max(-viewHolder.backgroundRightButtonLayout.width.toFloat(), dX + swipingStartingX))
        }
        else max(0f, dX - swipingStartingX)
    }

    /**
     * Rows are never reordered; drag flags are 0 anyway.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        LogUtils().d()
        return false
    }

    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float {
        LogUtils().d()
        val holder = viewHolder as SwipeViewHolder
        val viewX = holder.foregroundKnobLayout.translationX
        // Besides returning a threshold, this queues knob animations, because the helper asks for
        // the threshold while deciding whether a swipe completes.
        if (viewX < 0) { // left
            when {
                viewX < -300f -> {
                    // Only a swipe that began on an open row animates to -170 and then calls
                    // onSwiped directly.
                    if (swipingStartingX > 0) {
                        holder.foregroundKnobLayout
                            .animate()
                            .setDuration(250)
                            .setInterpolator(FastOutSlowInInterpolator())
                            .translationX(-170f)
                            .withStartAction {(viewHolder as SwipeViewHolder).foregroundKnobLayout.isClickable = false }
                            .withEndAction {
                                onSwiped(viewHolder, ItemTouchHelper.LEFT)
                                (viewHolder as SwipeViewHolder).foregroundKnobLayout.isClickable = true
                            }
                            .start()
                    }
                    return 0.1f
                }
                // A value of exactly -120 matches neither branch and gets no settle animation.
                viewX < -120f  -> holder.foregroundKnobLayout.animate().setDuration(250).setInterpolator(FastOutSlowInInterpolator()).translationX(-170f)
                viewX > -120f  -> holder.foregroundKnobLayout.animate().setDuration(250).setInterpolator(FastOutSlowInInterpolator()).translationX(0f)
            }
        }
        // Half the button width as a fraction of the list width, e.g. 300 / 2 / 1080 ≈ 0.139; a
        // swipe from an open row needs 1 - 0.139 ≈ 0.861.
        val f = holder.backgroundRightButtonLayout.width / 2f / recyclerView.width
        return if (swipingStartingX <= 0) f else 1 - f
    }


    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        LogUtils().d()
        val holder = viewHolder as SwipeViewHolder
        // A delete happens only when the knob has moved at least the full list width, which the
        // clamp in onChildDrawForSwipe allows only when canRemoveOnSwipingFromRight is true.
        if (Math.abs(holder.foregroundKnobLayout.translationX) >= recyclerView.width) {
            val adapterPosition = viewHolder.adapterPosition
            (recyclerView.adapter as OtherHireViewAdapter).deleteCallback?.invoke(adapterPosition)
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        LogUtils().d("${viewHolder.adapterPosition}")
        // The knob is reset only for a row that has lost its adapter position, so a row left open
        // stays open after the gesture ends.
        if(viewHolder.adapterPosition == RecyclerView.NO_POSITION) {
            (viewHolder as? OtherHireTouchHelperCallback.SwipeViewHolder)?.foregroundKnobLayout?.translationX = 0f
        }
    }

    private fun max(x: Float, y: Float): Float {
        return if (x > y) x else y
    }

    private fun min(x: Float, y: Float): Float {
        return if (x < y) x else y
    }
}
