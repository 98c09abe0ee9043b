/*
 * Callback that clears the processing flag, hands the referenced landmark and received string to
 * setRouteSpotsLandmarkList, then shows a centred toast.
 */
package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.model.api.GetLandmarksForHireOrderResult
import kotlin.jvm.internal.Ref

/**
 * 観光スポットをルート抽出するコールバック
 * @param activity このクラスを呼び出すActivityクラス
 * @param landmark ルート抽出対象の観光スポット
 */
internal class SetLandmarkListCallback(
    private val activity: CreateCourseActivity,
    private val landmark: Ref.ObjectRef<GetLandmarksForHireOrderResult.Landmarks>
) : (
    String
) -> Unit {
    /**
     * The ref's element is read only now and must be non-null by this call, or the !! throws.
     */
    override fun invoke(
        it: String
    ) {
        activity.isNowProcessing = false

        // ルート抽出対象の場所を設定
        activity.setRouteSpotsLandmarkList(landmark.element!!, it)

        // Toast表示
        val text = activity.getString(R.string.set_landmark_list)
        activity.showCenterToast(text)
    }
}
