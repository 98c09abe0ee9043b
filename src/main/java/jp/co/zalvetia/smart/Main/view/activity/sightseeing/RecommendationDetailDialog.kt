/*
 * Dialog fragment that lists recommendation data in a transparent-background dialog with a small
 * close button.
 */
package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.listcontroller.recommendationlist.RecommendationDetailAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.sightseeing.RecommendationData

class RecommendationDetailDialog : DialogFragment() {

    // リコメンドリスト
    var recommendList = ArrayList<RecommendationData>()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog  {
        LogUtils().d()

        // The content view must be set before the findViewById calls below, or they return null
        // and the later calls fail.
        val dialog = Dialog(requireContext()).apply {
            // A transparent window background leaves only the layout's own drawing visible.
            setContentView(R.layout.recommendation_detail_dialog)
            // ダイアログの背景を透明
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        // Adapterの作成とListViewへのセット
        val adapter = RecommendationDetailAdapter(dialog.context, recommendList)
        // The adapter is built from recommendList when the dialog is created, so the list must be
        // filled before the fragment is shown.
        dialog.findViewById<ListView>(R.id.list).adapter = adapter
        // 小さい閉じるボタン
        dialog.findViewById<View>(R.id.mini_close).setOnSingleClickListener {
            DialogCloseClickListener(dialog)(it)
        }

        return dialog
    }

}
