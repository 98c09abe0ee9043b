/*
 * Callback that, on the UI thread, closes the progress dialog, fills the activity's tabs from its
 * recommended spots and landmark types, then shows at most one error dialog.
 */
package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.controller.common.Utils

/**
 * レコメンド観光スポット一覧のTabsをセットするコールバック
 * @param activity このクラスを呼び出すActivityクラス
 * @param title このクラス内のAPI実行時に発生したエラーのダイアログタイトル
 * @param message このクラス内のAPI実行時に発生したエラーメッセージ
 */
internal class InitializeDataCallback(
    private val activity: CreateCourseActivity,
    private val title: String,
    private val message: String
) : (
    Boolean,
    String,
    String
) -> Unit {
    override fun invoke(
        isNeedToReloadCourse: Boolean,
        errorTitle: String,
        errorMessage: String
    ) {
        // Wrapping in runOnUiThread keeps the dialog and tab work on the UI thread, whichever
        // thread invokes the callback.
        activity.runOnUiThread {
            // ProgressDialogを閉じる
            Utils.dismissProgress()

            // Tabsセット
            activity.run {
                setTabsFromList(recommendSightseeingSpots, landmarkTypes.landmarkTypes)
            }

            // エラーがあればダイアログを表示
            if (title.isNotBlank()) {
                // The constructor's title and message take precedence; the errors passed to invoke
                // are shown only when that title is blank.
                Utils.showErrorDialog(
                    activity,
                    title,
                    message,
                    activity.getString(R.string.btn_close)
                )
            } else if (title.isBlank() && errorTitle.isNotBlank()) {
                Utils.showErrorDialog(
                    activity,
                    errorTitle,
                    errorMessage,
                    activity.getString(R.string.btn_close)
                )
            }
        }
    }
}
