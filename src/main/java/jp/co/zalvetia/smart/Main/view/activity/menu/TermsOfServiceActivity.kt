/*
 * The terms-of-use screen loads its text into a WebView from the BASE_URL and url_terms string
 * resources. The agree button is disabled while a page is loading and enabled once loading
 * finishes. Agreeing sets agreement to true on a fresh TermsOfServiceArgs, returns it with
 * RESULT_OK, and finishes. Disagreeing only shows an informational dialog. The header's back and
 * menu buttons are hidden, and the system back key is swallowed, so this screen is not closed by
 * those routes.
 */
package jp.co.zalvetia.smart.Main.view.activity.menu

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.common.CommonArgs

/**
 * 利用規約表示画面
 */
class TermsOfServiceActivity : BaseActivity() {

    // 表示用情報
    private var termsOfServiceArgs: TermsOfServiceArgs? = null

    // 一時的なデータ
    private var backupData: BackUpData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d("onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.terms_of_service_layout)

        // 表示用情報
        termsOfServiceArgs = TermsOfServiceArgs(0)

        // 利用規約webView
        val termOfServiceView: WebView = findViewById(R.id.termOfServiceView)
        // ProgressBar
        val progressBar: ProgressBar = findViewById(R.id.progressBar)
        // 同意ボタン
        val agreementButton: TextView = findViewById(R.id.agreementButton)

        // 利用規約webViewのセットアップ
        termOfServiceView.webViewClient = object : WebViewClient() {

            // 読込開始
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Each page start, including one from a redirect or link, disables the button
                // again, so agreeing is possible only after a load completes.
                super.onPageStarted(view, url, favicon)

                // プログレスバー表示
                progressBar.visibility = ProgressBar.VISIBLE

                // 無効化
                agreementButton.isEnabled = false // ボタン無効化
                agreementButton.setBackgroundResource(R.drawable.btn_md_r_orange_disabled) // 背景をdisabledに
            }

            // 読込完了
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // プログレスバー非表示
                progressBar.visibility = ProgressBar.GONE

                // 有効化
                agreementButton.isEnabled = true // ボタン有効化
                agreementButton.setBackgroundResource(R.drawable.md_r_orange_btn) // 元々の背景に
            }

        }
        // 利用規約読み込み
        termOfServiceView.loadUrl(
                getString(R.string.BASE_URL) +
                getString(R.string.url_terms)
        )

        // 同意ボタン押下時リスナー
        agreementButton.setOnSingleClickListener {
            // 利用規約に同意した情報を持たせる
            termsOfServiceArgs!!.agreement = true
            // 戻り
            val intent = Intent(this, TermsOfServiceActivity::class.java).apply {
                // The intent only carries result data for setResult, so its target class does not
                // matter to the caller. The payload is activityID 0, firstFlag true and agreement
                // true.
                putExtra(TermsOfServiceArgs.KEY, termsOfServiceArgs)
            }
            // The caller receives RESULT_OK and reads the args under TermsOfServiceArgs.KEY.
            setResult(RESULT_OK, intent)
            finish()
        }

        // 同意しないボタン押下時リスナー
        val notAgreementButton: TextView = findViewById(R.id.notAgreementButton)
        notAgreementButton.setOnSingleClickListener {
            // 確認ポップアップ
            val title = getString(R.string.common_dialog_title_info)
            val message = getString(R.string.common_dialog_message_termsdisagreed)
            // No result is set and the activity is not finished, so the user stays on the terms
            // screen after closing the dialog.
            Utils.showErrorDialog(this, title, message,
                            getString(R.string.btn_close))
        }

        // ヘッダー
        setTabHeader(null, Constans.HEADER_TYPE.MK_TAXI_LOGO)
        // Hiding these header buttons removes header navigation away from this screen.
        val backButton: AppCompatImageView = findViewById(R.id.backButton)
        backButton.visibility = AppCompatImageView.GONE
        val menuButton: AppCompatImageView = findViewById(R.id.menuButton)
        menuButton.visibility = AppCompatImageView.GONE

    }

    /**
     * super is not called, so a back press only logs and the activity stays open.
     */
    override fun onBackPressed() {
        LogUtils().d("onBackPressed")
    }

    /**
     * 表示用情報
     */
    class TermsOfServiceArgs(
       override var activityID: Int
    ) : CommonArgs.BaseArgs(activityID), Serializable {

        /**
         * This is the extra name the caller uses to read the returned TermsOfServiceArgs.
         */
        companion object {
            // Intent key
            const val KEY = "TermsOfServiceActivity.SendData"
        }

        // 初回表示フラグ
        var firstFlag: Boolean = true

        // 利用規約同意ステータス
        var agreement: Boolean = false

    }

    /**
     * 一時的なデータ
     */
    class BackUpData : Serializable {

        /**
         * This key is distinct from TermsOfServiceArgs.KEY, so both objects can sit in the same
         * bundle without overwriting each other.
         */
        companion object {
            // Intent key
            const val KEY = "TermsOfServiceActivity.BackUp"
        }

        // 表示用情報
        var args: TermsOfServiceArgs? = null

    }

}
