/*
 * Draws the divider drawable across the padded width beneath each visible row but the last, in
 * place of the base drawing.
 */
package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.graphics.Canvas
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.common.LogUtils

/**
 * 行間にdrawableをいれる
 * @param activity このクラスを呼び出すActivityクラス
 * @param orientation 区切り線の向き
 */
class ReservationDividerItemDecoration(
    activity: InputSightseeingReservationInfoActivity,
    orientation: Int
) : DividerItemDecoration(activity, orientation) {

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        LogUtils().d()

        // 行間にdrawableをいれる（最後の行の下には描画しない）
        if (parent.layoutManager == null || drawable == null) {
            return
        }
        val left: Int = parent.paddingLeft
        val right: Int = parent.width - parent.paddingRight
        val childCount: Int = parent.childCount
        // Stops at childCount - 2, so the last child has no divider: 3 children give dividers
        // under rows 0 and 1, and 0 or 1 children give none.
        for (i in 0..childCount - 2) {
            // 行の下端から描画位置を取得
            val child = parent.getChildAt(i)
            val params: RecyclerView.LayoutParams = child.layoutParams
                    as RecyclerView.LayoutParams
            // For example, bottom 100, margin 8 and translationY 2.4 give top 110, so the divider
            // follows animated rows.
            val top: Int = child.bottom + params.bottomMargin + Math.round(child.translationY)
            val bottom = top + (drawable?.intrinsicHeight!!)
            drawable?.setBounds(left, top, right, bottom)
            drawable?.draw(c)
        }
    }
}
