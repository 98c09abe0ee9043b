/*
 * Draws dividers between the rows of the airport transfer order history detail RecyclerView. Each
 * one spans the list width inside its horizontal padding and is as tall as the drawable's
 * intrinsic height.
 */
package jp.co.zalvetia.smart.Main.view.activity.history

import android.graphics.Canvas

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import jp.co.zalvetia.smart.Main.common.LogUtils

import kotlin.math.roundToInt

/** 空港送迎申し込み履歴詳細画面のDividerItemDecoration */
class AirportTransferOrderHistoryDividerDecoration(activity: AirportTransferOrderHistoryDetailActivity, orientation: Int) : DividerItemDecoration(activity, orientation) {

    /**
     * RecycleViewの描画時のイベント
     */
    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        LogUtils().d()
        if (parent.layoutManager == null || drawable == null) {
            return
        }

        // 区切り線の左右位置の設定
        val dividerLeft = parent.paddingLeft
        val dividerRight = parent.width - parent.paddingRight

        // 区切り線を設定（最後のCellの下には描画しない）
        val childCount = parent.childCount
        // The range ends before the last child, so one child or none draws nothing; childCount
        // covers only attached views, not every adapter item.
        for (i in 0 until childCount - 1) {

            // CellのBottom位置を取得
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            // Example: bottom 200, bottomMargin 8 and translationY 3.6 give a top of 212, so the
            // line moves with a translated row.
            val dividerTop = child.bottom + params.bottomMargin + child.translationY.roundToInt()
            val dividerBottom = dividerTop + (drawable?.intrinsicHeight!!)

            // 区切り線のサイズを設定
            drawable?.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom)

            // 区切り線を描画
            drawable?.draw(c)
        }
    }
}
