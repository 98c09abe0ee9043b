/*
 * Callback whose sole effect is setting the activity's isNowProcessing flag back to false.
 */
package jp.co.zalvetia.smart.Main.view.activity.sightseeing

/**
 * 処理中フラグを解除するコールバック
 * @param activity このクラスを呼び出すActivityクラス
 */
internal class ResetProcessingFlag(
    private val activity: CreateCourseActivity
) : (
) -> Unit {
    override fun invoke(

    ) {
        activity.isNowProcessing = false
    }
}
