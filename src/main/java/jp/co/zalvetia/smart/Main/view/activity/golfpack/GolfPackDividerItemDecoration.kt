/*
 * Draws a divider strip under each visible RecyclerView row except the last, using the drawable
 * held by the base DividerItemDecoration. Each strip spans the parent's width inside its
 * horizontal padding.
 */
package jp.co.zalvetia.smart.Main.view.activity.golfpack

import android.graphics.Canvas
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.common.LogUtils

class GolfPackDividerItemDecoration(activity: InputGolfPackReservationInfoActivity, orientation: Int) : DividerItemDecoration(activity, orientation) {

    /**
     * Only onDraw is overridden, so offsets and orientation handling come from
     * DividerItemDecoration.
     */
    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        LogUtils().d()
        // Nothing is drawn until a layout manager is attached and a drawable is available.
        if (parent.layoutManager == null || drawable == null) {
            return
        }

        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        // With childCount 0 or 1 the range 0..childCount-2 is empty and nothing is drawn. With 3
        // children, dividers go under children 0 and 1.
        val childCount = parent.childCount
        // No divider is drawn below the last child
        for (i in 0..childCount - 2) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            // The strip follows the child's drawn position, for example bottom 200, bottomMargin 8
            // and translationY 2.4 give top 210, and bottom is 210 plus the drawable's intrinsic
            // height.
            val top = child.bottom + params.bottomMargin + Math.round(child.translationY)
            val bottom = top + this.drawable!!.intrinsicHeight
            drawable?.setBounds(left, top, right, bottom)
            drawable?.draw(c)
        }
    }

}
