/*
 * Draws a divider under every visible RecyclerView row except the last one. Each divider spans
 * from the list's left padding to its right padding. It replaces the drawing of
 * DividerItemDecoration and reuses that class's drawable for the line.
 */
package jp.co.zalvetia.smart.Main.view.activity.otherhire

import android.graphics.Canvas
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.common.LogUtils
import kotlin.math.roundToInt

class InputOtherHireReservationInfoActivityDividerItemDecoration(activity: InputOtherHireReservationInfoActivity, orientation: Int): DividerItemDecoration(activity, orientation) {

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {

        LogUtils().d()

        // Draws nothing when no layout manager is attached or no divider drawable has been set.
        if (parent.layoutManager == null || drawable == null) {
            return
        }

        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight

        // 最後の項目以外をチェックする
        val childCount = parent.childCount
        // The range stops at childCount - 2, so with 3 children only indices 0 and 1 get a
        // divider. With 0 or 1 child the range is empty and nothing is drawn.
        for (i in 0..childCount - 2) {
            val child = parent.getChildAt(i)
            val params = child?.layoutParams as RecyclerView.LayoutParams
            // Adds the bottom margin and the rounded translationY, so the divider moves along with
            // a row during item animations.
            val top = child.bottom + params.bottomMargin + child.translationY.roundToInt()
            val bottom = top + this.drawable?.intrinsicHeight!!
            this.drawable?.setBounds(left, top, right, bottom)
            this.drawable?.draw(c)
        }
    }
}
