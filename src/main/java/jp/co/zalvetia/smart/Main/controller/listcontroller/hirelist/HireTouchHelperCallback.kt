/*
 * Lets list rows slide left to uncover a row of buttons behind them, and can let a row slide past
 * the list's edge to delete its item. build must run first: it attaches an ItemTouchHelper driven
 * by this callback, closes a swiped row when the list starts scrolling, and forwards taps to the
 * uncovered buttons. During a swipe, onSelectedChanged records the row's adapter position and
 * starting offset, and onChildDraw moves and clamps only that row's foreground. getSwipeThreshold
 * snaps the foreground to a half-open or closed position, and onSwiped removes the item from
 * HireViewAdapter once the foreground has moved a full list width.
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
import kotlin.math.abs

/**
 * HireTouchHelperCallback
 *
 * Used for swipe left
 */

class HireTouchHelperCallback(private val recyclerView: RecyclerView) : ItemTouchHelper.Callback() {
    /**
     * Rows that can be swiped implement this. The foreground slides over the background button
     * layout, and canRemoveOnSwipingFromRight, false by default, lets the foreground travel past
     * the button width.
     */
    interface SwipeViewHolder {
        val foregroundKnobLayout: ViewGroup
        val backgroundRightButtonLayout: ViewGroup
        val delIcon: AppCompatImageView
        val canRemoveOnSwipingFromRight: Boolean
            get() = false
    }

    /**
     * Used by closeForAdapterPosition to reach the attached helper.
     */
    private var helper: WeakReference<ItemTouchHelper>? = null
    /**
     * Adapter position of the row being swiped, or NO_POSITION. The scroll listener closes this
     * row, and onChildDrawForSwipe moves no other row.
     */
    private var swipingAdapterPosition = RecyclerView.NO_POSITION
    /**
     * Added to dX for a row that starts already open. With a list width of 1080 and a button
     * layout width of 300 it is 780; for a closed row it is 0.
     */
    private var swipingStartingX: Float = 0f

    /**
     * Build gesture callback
     */
    fun build() {
        LogUtils().d()
        // Once attached, the RecyclerView holds the helper as an item decoration and touch
        // listener.
        helper = WeakReference(ItemTouchHelper(this)).apply { get()?.attachToRecyclerView(recyclerView) }
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                LogUtils().d(newState.toString())
                // Clearing the position before closing means later drag events in the same scroll
                // do not close the row again.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && swipingAdapterPosition > RecyclerView.NO_POSITION) {
                    val adapterPosition = swipingAdapterPosition
                    swipingAdapterPosition = RecyclerView.NO_POSITION
                    closeForAdapterPosition(adapterPosition)
                }
            }
        })
        // Acts only on ACTION_UP. It returns true, consuming the event, only when the tap lands on
        // one of the uncovered buttons.
        recyclerView.setOnTouchListener { view, event ->
            LogUtils().d(event.toString())
            if (event.action == MotionEvent.ACTION_UP) {
                // Click at button
                val selectedView = recyclerView.findChildViewUnder(event.x, event.y) ?: return@setOnTouchListener false
                val selectedViewAdapterPosition = recyclerView.getChildAdapterPosition(selectedView)
                val viewHolder = recyclerView.findViewHolderForAdapterPosition(selectedViewAdapterPosition)
                // Rows that do not implement SwipeViewHolder are left to normal handling.
                if (viewHolder !is SwipeViewHolder) return@setOnTouchListener false

                // Density is cut to an Int before the multiply, so 2.75 gives 6 px. With buttons
                // 300 wide, the row counts as open when translationX is at most -294.
                val knobRevealPx = 3 * view.resources.displayMetrics.density.toInt()
                if (viewHolder.foregroundKnobLayout.translationX <= -viewHolder.backgroundRightButtonLayout.width + knobRevealPx) {
                    val backgroundRightButtonLayout = viewHolder.backgroundRightButtonLayout

                    val backgroundRightButtons = (0 until backgroundRightButtonLayout.childCount).map { backgroundRightButtonLayout.getChildAt(it) }

                    for (button in backgroundRightButtons) {
                        val buttonRect = Rect()
                        // Screen coordinates are used so the rect can be compared with rawX and
                        // rawY.
                        button.getGlobalVisibleRect(buttonRect)
                        if (buttonRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                            button.performClick()
                            return@setOnTouchListener true
                        }
                    }
                    return@setOnTouchListener false
                } else {
                    return@setOnTouchListener false
                }
            } else {
                return@setOnTouchListener false
            }
        }
    }

    /**
     * Slides the foreground back to 0 over 300 ms. While it moves, isClickable is false, which
     * onSelectedChangedForSwipe and onChildDrawForSwipe treat as "busy" and skip. Before the
     * slide, the row's view is passed to the helper as detached and then attached again.
     */
    private fun closeForAdapterPosition(adapterPosition: Int) {
        LogUtils().d(adapterPosition.toString())
        // Returns if the row is not laid out; the cast assumes it implements SwipeViewHolder.
        val swipeViewHolder = recyclerView.findViewHolderForAdapterPosition(adapterPosition) ?: return
        (swipeViewHolder as SwipeViewHolder).foregroundKnobLayout
                .animate()
                .setDuration(300L)
                .setInterpolator(FastOutSlowInInterpolator())
                .translationX(0F)
                .withStartAction {
                    (swipeViewHolder as SwipeViewHolder).foregroundKnobLayout.isClickable = false
                    helper?.get()?.onChildViewDetachedFromWindow(swipeViewHolder.itemView)
                    helper?.get()?.onChildViewAttachedToWindow(swipeViewHolder.itemView)
                }
                .withEndAction {
                    (swipeViewHolder as SwipeViewHolder).foregroundKnobLayout.isClickable = true
                }
                .start()
    }

    /**
     * Drag is never enabled. Swipe directions come from getSwipeDirs only while the delete icon is
     * visible.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        LogUtils().d()
        // Swiping is only allowed while the delete icon is visible
        if ((viewHolder as SwipeViewHolder).delIcon.visibility == View.VISIBLE) return makeMovementFlags(0, getSwipeDirs(recyclerView, viewHolder))
        else return makeMovementFlags(0, 0)
    }

    /**
     * Left for SwipeViewHolder rows, otherwise no direction.
     */
    fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        if (viewHolder !is SwipeViewHolder) {
            return 0
        }
        return ItemTouchHelper.LEFT
    }

    /**
     * Allows a drop only onto a row of the same view type.
     */
    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return current.itemViewType == target.itemViewType
    }

    /**
     * Returning false means no row is ever moved.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        LogUtils().d()
        return false
    }

    /**
     * super runs first. Swipe and idle share the same routine; for idle the helper passes a null
     * holder, which that routine ignores.
     */
    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        LogUtils().d(actionState.toString())
        super.onSelectedChanged(viewHolder, actionState)
        when (actionState) {
            ItemTouchHelper.ACTION_STATE_DRAG -> { /* Unsupported */
            }
            ItemTouchHelper.ACTION_STATE_SWIPE -> {
                onSelectedChangedForSwipe(viewHolder)
            }
            ItemTouchHelper.ACTION_STATE_IDLE -> {
                onSelectedChangedForSwipe(viewHolder)
            }
        }
    }

    private fun onSelectedChangedForSwipe(viewHolder: RecyclerView.ViewHolder?) {
        LogUtils().d()
        // 設定 Swipe 開始堆 x 座標
        if (viewHolder !is SwipeViewHolder) return // Unsupported

        // Skips a row whose foreground is still animating.
        if (!viewHolder.foregroundKnobLayout.isClickable) return

        if (swipingAdapterPosition != viewHolder.adapterPosition) {
            swipingAdapterPosition = viewHolder.adapterPosition
        }

        // A row already left of rest starts from list width minus button width, such as 1080 - 300
        // = 780.
        swipingStartingX = if (viewHolder.foregroundKnobLayout.translationX < 0f) {
            recyclerView.width.toFloat() - viewHolder.backgroundRightButtonLayout.width
        } else {
            0f
        }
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
        LogUtils().d(actionState.toString())
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            onChildDrawForSwipe(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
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
        // Only the recorded row moves. super.onChildDraw is not called, so the item view itself
        // stays put and only the foreground is translated.
        if (swipingAdapterPosition != viewHolder.adapterPosition) return
        viewHolder as SwipeViewHolder
        if (!viewHolder.foregroundKnobLayout.isClickable) return

        // Left swipes stay at or below 0 and, unless removal is allowed, at or above minus the
        // button width. With a start of 0 and buttons 300 wide, dX -200 gives -200 and dX -500
        // gives -300, or -500 when removal is allowed. Right swipes never pass 0.
        viewHolder.foregroundKnobLayout.translationX = if (dX < 0f) {
            // Swipe left
            if (viewHolder.canRemoveOnSwipingFromRight) {
                min(0f, dX + swipingStartingX)
            } else {
                min(0f, max(-viewHolder.backgroundRightButtonLayout.width.toFloat(), dX + swipingStartingX))
            }
        } else {
            // Swipe right
            max(0f, dX - swipingStartingX)
        }
    }

    /**
     * Besides returning the fraction ItemTouchHelper uses, this animates the foreground. The three
     * constants are raw pixels, not scaled by density.
     */
    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float {
        LogUtils().d()
        viewHolder as SwipeViewHolder
        val TO_LEFT_INTERMEDIATE_1 = 120f // px
        val TO_LEFT_INTERMEDIATE_1_DEST = 170f
        val TO_LEFT_DELETE = 300f

        if (viewHolder.foregroundKnobLayout.translationX < 0F) {
            val currentTranslateX = viewHolder.foregroundKnobLayout.translationX
            // Past -300 px, a row that started open is animated to -170 and onSwiped is then
            // called directly. onSwiped deletes only when the offset reaches the list width. A
            // small fraction of 0.1 is returned.
            if (currentTranslateX < -TO_LEFT_DELETE) {
                if (swipingStartingX > 0F) {
                    viewHolder.foregroundKnobLayout
                            .animate()
                            .setDuration(250L)
                            .setInterpolator(FastOutSlowInInterpolator())
                            .translationX(-TO_LEFT_INTERMEDIATE_1_DEST)
                            .withStartAction {
                                viewHolder.foregroundKnobLayout.isClickable = false
                            }
                            .withEndAction {
                                onSwiped(viewHolder, ItemTouchHelper.LEFT)
                                viewHolder.foregroundKnobLayout.isClickable = true
                            }
                            .start()
                }
                return 0.1F
            } else {
                // From -300 to just past -120 the row snaps to -170. Less than 120 px left, it
                // snaps back to 0. At exactly -120 nothing is animated.
                if (currentTranslateX < -TO_LEFT_INTERMEDIATE_1) {
                    viewHolder.foregroundKnobLayout
                            .animate()
                            .setDuration(250L)
                            .setInterpolator(FastOutSlowInInterpolator())
                            .translationX(-TO_LEFT_INTERMEDIATE_1_DEST)
                } else if (currentTranslateX > -TO_LEFT_INTERMEDIATE_1) {
                    viewHolder.foregroundKnobLayout
                            .animate()
                            .setDuration(250L)
                            .setInterpolator(FastOutSlowInInterpolator())
                            .translationX(0F)
                }
            }
        }
        // Half the button width as a fraction of list width, for example 300 / 2 / 1080 ≈ 0.139. A
        // row that started open needs 1 - 0.139 ≈ 0.861.
        val delIcon = (viewHolder.backgroundRightButtonLayout.width / 2f / recyclerView.width)
        return if (swipingStartingX > 0f) {
            1 - delIcon
        } else delIcon
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        LogUtils().d()
        viewHolder as SwipeViewHolder
        // The clamp in onChildDrawForSwipe lets the offset reach the list width only when
        // canRemoveOnSwipingFromRight is true, unless the button layout is as wide as the list.
        if (abs(viewHolder.foregroundKnobLayout.translationX) >= recyclerView.width) { // REMOVE data set
            val adapterPosition = viewHolder.adapterPosition
            // The cast assumes the adapter is HireViewAdapter. deleteCallback runs after
            // deleteDataSet, and only if it is set.
            val adapter: HireViewAdapter = recyclerView.adapter as HireViewAdapter
            adapter.deleteDataSet(adapterPosition)
            adapter.deleteCallback?.invoke()
        }
    }

    /**
     * super is not called, so only rows that have lost their adapter position, such as a
     * just-removed row, get their foreground reset to 0.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        LogUtils().d()
        // RecyclerView 在刪除數據堆當下，會取得未取得編號的 ViewHolder
        if (viewHolder.adapterPosition == RecyclerView.NO_POSITION) {
            (viewHolder as? SwipeViewHolder)?.foregroundKnobLayout?.translationX = 0f
        }
    }

    /**
     * These local versions hide kotlin.math. On ties, or when a NaN is compared, they return the
     * second argument.
     */
    private fun max(float1: Float, float2: Float): Float = if (float1 > float2) {
        float1
    } else {
        float2
    }

    private fun min(float1: Float, float2: Float): Float = if (float1 < float2) {
        float1
    } else {
        float2
    }
}
