/*
 * Draws list dividers between the attached rows of a RecyclerView, skipping the row drawn last.
 */
package jp.co.zalvetia.smart.Main.view.activity.history

import android.graphics.Canvas
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.common.LogUtils

/**
 * 一覧の区切り線（最後の項目の下には描画しない）
 */
class OptionDividerItemDecoration(
    activity: HireOrderingHistoryDetailActivity,
    orientation: Int
) : DividerItemDecoration(activity, orientation) {

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        LogUtils().d()
        // Nothing is drawn until a layout manager is attached and a divider drawable is set.
        if (parent.layoutManager == null || drawable == null) {
            return
        }
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight

        val childCount = parent.childCount
        // 最後の項目には線を引かない
        for (i in 0..(childCount - 2)) {
            val child = parent.getChildAt(i)
            val param = child.layoutParams as RecyclerView.LayoutParams
            //区切り線のY軸基点
            val top = child.bottom + param.bottomMargin + Math.round(child.translationY)
            // The divider is as tall as the drawable itself and spans the parent's width inside
            // its left and right padding.
            val bottom = top + drawable?.intrinsicHeight!!
            //描画領域の設定
            drawable?.setBounds(left, top, right, bottom)
            //描画処理
            drawable?.draw(canvas)
        }
    }
}
