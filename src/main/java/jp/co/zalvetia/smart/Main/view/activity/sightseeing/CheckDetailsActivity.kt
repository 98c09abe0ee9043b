/*
 * Shows one sightseeing model course: a header from Args, a title built from the course name and
 * its hours, and the course web page loaded into a WebView. The accept button starts
 * InputHireReserveDatetimeActivity with the stored dispatch request and course. When that screen
 * returns RESULT_OK, its orderId is copied into this screen's Result and passed back with
 * RESULT_OK, while both back paths return an empty Result with RESULT_CANCELED. Args are saved in
 * BackUpData in onSaveInstanceState and restored in onCreate before the layout is built, since the
 * header and title read them.
 */
package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import java.io.Serializable
import java.math.BigDecimal

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetHireModelCourseResult
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.view.activity.common.InputHireReserveDatetimeActivity

/**
 * Sightseeing > ModelCourse一覧 > ModelCourse詳細Activity
 */
class CheckDetailsActivity : BaseActivity() {

    /**
     * Set by restoreInstanceState from saved state or from the intent; later code dereferences it
     * and its modelCourse with !!, so both must be present.
     */
    private var args: Args? = null
    private lateinit var webView: WebView

    /**
     * Registered in a property initializer so that registration happens before the activity is
     * started, as the Activity Result API requires.
     */
    private val reserveDatetimelauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result?.resultCode == AppCompatActivity.RESULT_OK) {
            LogUtils().d("RESULT_OK")

            // 前画面からのデータ取得
            val intent = result.data!!
            val resultData =
                intent.getSerializableExtra("InputHireReserveDatetimeActivity.Result") as InputHireReserveDatetimeActivity.Result

            backActivityNextReserveDatetime(resultData)
        }
        // On cancel this screen stays open and sends no result of its own.
        if (result?.resultCode == AppCompatActivity.RESULT_CANCELED) {
            // キャンセル時は何もしない
        }
    }

    // ==============================
    // region override functions
    // ==============================

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()
        super.onCreate(savedInstanceState)
        // Must run before setTabHeader and the title below, which read args.
        restoreInstanceState(savedInstanceState)

        setContentView(R.layout.check_model_course_layout)

        setTabHeader(this.args!!.headerTitle, this.args!!.headerType)
        CommonFunction.menuHide(this)

        // 戻るボタン
        this.backButton.setOnSingleClickListener {
            // Routes through onBackPressed so that the header button and the system back return
            // the same cancelled result.
            onBackPressed()
        }

        // The title is the course name, a full-width space, then the hours label unless hourNeeds
        // is zero at any scale. Hours are formatted with one decimal and ".0" removed: 2 becomes
        // "2.0" and then "2", while 1.5 stays "1.5".
        findViewById<TextView>(R.id.checkDetailsTitle).text = args!!.modelCourse!!.modelCourseName + "　" +
            if (this.args!!.modelCourse!!.hourNeeds?.compareTo(BigDecimal.ZERO) == 0) ""
            else getString(R.string.lbl_modelcourse_hour_needs, String.format("%.1f", this.args!!.modelCourse!!.hourNeeds).replace(".0", "")
            )

        //コース設定
        this.webView = findViewById<View>(R.id.webview) as WebView

        this.webView.settings.javaScriptEnabled = true
        settingWebViewClient()
        // The page comes from modelCourse.webUrl, not from Args.url.
        this.webView.loadUrl(this.args!!.modelCourse!!.webUrl)


        //このプランでオーダーする
        setAcceptButtonOnClickListener(findViewById(R.id.acceptButton))
    }

    /*
     * onCreate時のバックアップデータからの復元
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d()

        // ステートを復元
        if (savedInstanceState != null && savedInstanceState.keySet().contains(BackUpData.KEY)) {
            val backUpData =
                savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData

            // 「前画面からの引継ぎデータ」
            this.args = backUpData.args!!

        } else {
            // 「前画面からの引継ぎデータ」
            this.args = intent.getSerializableExtra(Args.KEY) as Args
        }
    }

    // ==============================
    // region private method
    // ==============================

    private fun settingWebViewClient() {
        LogUtils().d()

        // WebViewClientクラスの拡張
        this.webView.webViewClient = object : WebViewClient() {
            // WebViewでのページ読み込み時
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

                // Ends as GONE: the view stays hidden from the start of each load until
                // onPageFinished makes it visible.
                webView.visibility = View.VISIBLE

                // WebViewの非表示
                webView.visibility = View.GONE
            }

            // WebViewでのページ読み込み完了時
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                webView.visibility = View.GONE

                webView.visibility = View.VISIBLE
            }
        }
    }

    private fun setAcceptButtonOnClickListener(button: TextView) {
        LogUtils().d()

        button.setOnSingleClickListener {
            startAcceptButtonActivity()
        }
    }

    private fun startAcceptButtonActivity() {
        LogUtils().d()
        nextActivity()
    }

    // ==============================
    // region override functions
    // ==============================

    /**
     * State保存
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)

        val backUpData = BackUpData()
        backUpData.args = this.args

        outState.putSerializable(BackUpData.KEY, backUpData)
    }

    /**
     * 予約日時入力画面へ
     */
    private fun nextActivity() {
        LogUtils().d()

        // Builds the next screen's arguments from this screen's Args: firstFlag is set, the
        // dispatch request and the model course are passed on unchanged, and a sightseeing
        // explanation, typeName and header type are added.
        val args = InputHireReserveDatetimeActivity.Args(0)
        args.firstFlag = true
        args.hireOrderDispatchRequest = this.args!!.hireOrderDispatchRequest
        args.explanation =
            getString(R.string.sightseeinghire_inputhirereservedatetime_label_explain)
        args.typeName = "SightseeingHire"
        args.headerType = Constans.HEADER_TYPE.SIGHTSEEING
        args.modelCourse = this.args!!.modelCourse

        val intent = Intent(this, InputHireReserveDatetimeActivity::class.java)
        // The extra key is a literal string, so it must match the key the reservation screen reads
        // its arguments from.
        intent.putExtra("InputHireReserveDatetimeActivity.SendData", args)
        reserveDatetimelauncher.launch(intent)
    }

    private fun backActivityNextReserveDatetime(resultData: InputHireReserveDatetimeActivity.Result) {
        LogUtils().d("orderId: ${resultData.orderId}")

        // Repackages the orderId into this screen's own Result, so the caller of this screen reads
        // it under CheckDetailsActivity.Result rather than the reservation screen's key.
        val result = Result()
        result.orderId = resultData.orderId
        val intent = Intent()
        intent.putExtra(Result.KEY, result)

        // アクティビティ終了
        setResult(AppCompatActivity.RESULT_OK, intent)
        finish()
    }

    /**
     * 戻るボタン押下時処理
     */
    override fun onBackPressed() {
        LogUtils().d()

        // The Result sent on cancel carries orderId as its default empty string.
        val result = Result()
        val intent = Intent()
        intent.putExtra(Result.KEY, result)
        setResult(RESULT_CANCELED, intent)

        finish()
    }

    // ==============================
    // region class region
    // ==============================

    // 引数クラス
    class Args : Serializable {
        companion object {
            const val KEY = "CheckDetailsActivity.SendData"
        }

        /**
         * Must be non-null before onCreate: its name, hourNeeds and webUrl fill the title and the
         * page, and it is forwarded to the reservation screen.
         */
        var modelCourse: GetHireModelCourseResult.ResponseModelCourse? = null
        var headerTitle: String? = null
        var url: String = ""
        var hireOrderDispatchRequest: HireOrderDispatchRequest? = null
        var headerType: Constans.HEADER_TYPE = Constans.HEADER_TYPE.NOTHING_COLOR
    }

    /**
     * 戻り値クラス
     */
    class Result : Serializable {
        companion object {
            const val KEY = "CheckDetailsActivity.Result"
        }

        /**
         * Stays empty unless set from a reservation screen's RESULT_OK reply.
         */
        var orderId: String = ""
    }

    // バックアップ用
    class BackUpData : Serializable {
        /**
         * Wraps Args for saving in the instance state Bundle; both classes are Serializable so
         * that putSerializable can store them.
         */
        companion object {
            const val KEY = "CheckDetailsActivity.BackUp"
        }

        var args: Args? = null
    }
}
