package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.view.View
import jp.co.zalvetia.smart.Main.controller.listcontroller.landmarklist.SightseeingLandmarkListAdapter

/**
 * 観光スポットを有効に戻すコールバック
 * @param activity このクラスを呼び出すActivityクラス
 * @param adapter ListViewにセットされたAdapter
 * @param landmarkId 対象の観光スポットID
 * @param view 対象のビュー
 */
internal class EnableLandmarkCallback(
    private val activity: CreateCourseActivity,
    private val adapter: SightseeingLandmarkListAdapter,
    private val landmarkId: Int,
    private val view: View
) : (
) -> Unit {
    /**
     * landmarkId and view are fixed at construction.
     */
    override fun invoke(
    ) {
        // The flag is cleared before the adapter update, so it is reset even if setEnabled throws.
        activity.isNowProcessing = false

        // 観光スポットを有効にする
        adapter.setEnabled(landmarkId, view)
    }
}
