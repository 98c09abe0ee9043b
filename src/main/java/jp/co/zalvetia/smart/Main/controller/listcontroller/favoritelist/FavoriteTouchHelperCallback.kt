/*
 * Lets a favorites row slide left to uncover a right-hand button panel and routes taps on that
 * panel's buttons. build creates an ItemTouchHelper that uses this object as its callback, then
 * puts a touch listener on the list. When a swipe starts, onSelectedChanged records the row's
 * adapter position and a starting offset. onChildDraw then moves only that row's foreground
 * layout, held between the panel width and zero unless the holder allows removal. onSwiped asks
 * the adapter to delete only after the foreground has travelled the full list width, and swipes
 * are enabled only while the adapter is in edit mode.
 */
package jp.co.zalvetia.smart.Main.controller.listcontroller.favoritelist

import android.graphics.Canvas
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference
import jp.co.zalvetia.smart.Main.common.LogUtils
import kotlin.math.abs

class FavoriteTouchHelperCallback(private val recyclerView: RecyclerView) : ItemTouchHelper.Callback() {

    /**
     * Rows implement this so the callback can move the foreground layout over the background
     * button layout; the default of false stops a left swipe at the panel width.
     */
    interface SwipeViewHolder {
        fun getCanRemoveOnSwipingFromRight(): Boolean = false
        fun getForegroundKnobLayout(): ViewGroup
        fun getBackgroundRightButtonLayout(): ViewGroup
    }

    /**
     * Adapter position of the row whose swipe began last; draw calls for any other row are
     * ignored.
     */
    private var swipingAdapterPosition = RecyclerView.NO_POSITION
    /**
     * Offset combined with dX so that a row that is already open continues from its open position;
     * set in onSelectedChangedForSwipe.
     */
    var swipingStartingX = 0f
    private var helper: WeakReference<ItemTouchHelper>? = null

    /**
     * Must be called once after construction, because nothing in this class attaches to the list
     * until then.
     */
    fun build() {
        LogUtils().d()
        val touchHelper = ItemTouchHelper(this)
        helper = WeakReference(touchHelper)
        val helperSafe = helper?.get()
        helperSafe?.attachToRecyclerView(recyclerView)
        // 削除ボタンが見えている行では、タップ位置にあるボタンのクリックを実行する
        recyclerView.setOnTouchListener { view, ev ->
            LogUtils().d(ev.toString())
            // Only the finger lift is examined; every other path returns false, so the list's own
            // touch handling still runs.
            if (ev.action == MotionEvent.ACTION_UP) {
                val childUnder = recyclerView.findChildViewUnder(ev.x, ev.y)
                if (childUnder != null) {
                    val adapterPosition = recyclerView.getChildAdapterPosition(childUnder)
                    val foregroundLayoutViewHolder = recyclerView.findViewHolderForAdapterPosition(adapterPosition)
                    if (foregroundLayoutViewHolder !is SwipeViewHolder) return@setOnTouchListener false

                    val density = view.resources.displayMetrics.density
                    // Tolerance of three times the density truncated to an integer: at density
                    // 2.75 it is 2 * 3 = 6 px.
                    val translationPerSingleClickInPx = density.toInt() * 3
                    // A row counts as open when the foreground has moved left by at least the
                    // panel width minus the tolerance, e.g. translationX <= -194 for a 200 px
                    // panel.
                    val isMarkedForDissolmentOrDeletion =
                        foregroundLayoutViewHolder.getForegroundKnobLayout().translationX <= -foregroundLayoutViewHolder.getBackgroundRightButtonLayout().width + translationPerSingleClickInPx
                    if (isMarkedForDissolmentOrDeletion) {
                        val layout = foregroundLayoutViewHolder.getBackgroundRightButtonLayout()
                        val children = (0 until layout.childCount).map { layout.getChildAt(it) }
                        for (child in children) {
                            // The hit test uses screen coordinates, so rawX/rawY are compared
                            // instead of x/y, which are relative to the list.
                            val hit = android.graphics.Rect()
                            child.getGlobalVisibleRect(hit)
                            if (hit.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                                child.performClick()
                                // Returning true marks the lift as consumed, so the list does not
                                // also handle it.
                                return@setOnTouchListener true
                            }
                        }
                    }
                }
            }
            false
        }
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        LogUtils().d(actionState.toString())
        super.onSelectedChanged(viewHolder, actionState)

        // Both a swipe start and a return to idle refresh the swipe state; an idle call with a
        // null holder fails the type check and changes nothing.
        when (actionState) {
                ItemTouchHelper.ACTION_STATE_SWIPE, ItemTouchHelper.ACTION_STATE_IDLE ->
                    onSelectedChangedForSwipe(viewHolder)
                else -> { }
        }
    }

    private fun onSelectedChangedForSwipe(viewHolder: RecyclerView.ViewHolder?) {
        LogUtils().d()
        if (viewHolder is SwipeViewHolder) {
            if (swipingAdapterPosition != viewHolder.adapterPosition) {
                swipingAdapterPosition = viewHolder.adapterPosition
            }
            // An already open row starts from the list width minus the panel width, e.g. 1080 -
            // 200 = 880; a closed row starts from 0.
            swipingStartingX = if (viewHolder.getForegroundKnobLayout().translationX < 0) {
                (recyclerView.width.toFloat() - viewHolder.getBackgroundRightButtonLayout().width)
            } else {
                0f
            }
        }
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // Reordering is never accepted by this callback.
        return false
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        LogUtils().d(actionState.toString())
        // super is not called, so the default translation of the whole item view is skipped and
        // only the foreground layout moves.
        when (actionState) {
                ItemTouchHelper.ACTION_STATE_SWIPE ->
                    onChildDrawForSwipe( c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive )
        }
    }

    private fun onChildDrawForSwipe(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        LogUtils().d()
        if (swipingAdapterPosition != viewHolder.adapterPosition) return

        val foregroundKnobLayout = (viewHolder as SwipeViewHolder).getForegroundKnobLayout()
        // With start 0 and a 200 px panel, dX -150 gives -150, and dX -300 gives -200, or -300 if
        // the holder allows removal. For dX >= 0 the result is dX minus the start offset, floored
        // at 0.
        foregroundKnobLayout.translationX = if (dX < 0) {
            if (viewHolder.getCanRemoveOnSwipingFromRight()) {
                min(0f, dX + swipingStartingX)
            } else {
                min(0f, max(-(viewHolder.getBackgroundRightButtonLayout().width.toFloat()), dX + swipingStartingX))
            }
        } else {
            max(0f, dX - swipingStartingX)
        }
    }

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        LogUtils().d()
        val adapter = recyclerView.adapter as FavoriteViewAdapter
        // Only leftward swipes are allowed, and only in edit mode; drag flags are always 0. The
        // cast requires the list's adapter to be a FavoriteViewAdapter.
        return if (adapter.editMode) {
            makeMovementFlags(0, ItemTouchHelper.LEFT)
        } else {
            makeMovementFlags(0, 0)
        }
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        LogUtils().d()
        val translationX = (viewHolder as SwipeViewHolder).getForegroundKnobLayout().translationX
        // Deletes only when the foreground moved at least the whole list width, which the clamp
        // allows only for holders that permit removal; a shorter swipe does nothing here.
        if (abs(translationX) >= recyclerView.width) {
            val position = viewHolder.adapterPosition
            val adapter = recyclerView.adapter as FavoriteViewAdapter
            adapter.getDeleteItem(position)
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        LogUtils().d()
        // The foreground is reset only for a holder with no adapter position, so an open row stays
        // open after the gesture ends.
        if (viewHolder.adapterPosition == RecyclerView.NO_POSITION)  {
            (viewHolder as? SwipeViewHolder)?.getForegroundKnobLayout()?.translationX = 0f
        }
    }

    /**
     * Simple float max and min, used by the clamping in onChildDrawForSwipe.
     */
    private fun max(x: Float, y: Float): Float {
        return if (x > y) x else y
    }

    private fun min(x: Float, y: Float): Float {
        return if (x < y) x else y
    }
}
