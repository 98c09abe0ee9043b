/*
 * Displays a web page in a WebView with JavaScript enabled, taking the URL from an Args object
 * that the launching screen puts in the intent under Args.KEY. onCreate sets the header, hides the
 * menu and the text item, reads Args, installs a WebViewClient and then loads the page. The client
 * keeps the WebView hidden while a page loads and shows it when loading finishes. The header back
 * button closes the screen without setting a result, while the system back sets RESULT_OK.
 */
package jp.co.zalvetia.smart.Main.view.activity.settlementMethodSeeing

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.io.Serializable

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction

class SettlementMethodAdditionActivity : BaseActivity() {

    /**
     * Read from the intent in onCreate; the non-null cast throws if the extra is missing, so the
     * caller must always send an Args.
     */
    private var args: Args? = null
    private lateinit var webView: WebView

    // ==============================
    // region override functions
    // ==============================

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        setTabHeader(getString(R.string.settlement_method_addition), Constans.HEADER_TYPE.NOTHING_COLOR)
        CommonFunction.menuHide(this)

        // 戻るボタン
        this.backButton.setOnClickListener {
            // There is no setResult call here, so the caller receives RESULT_CANCELED, unlike the
            // system back in onBackPressed.
            finish()
        }

        findViewById<TextView>(R.id.textItem).visibility = View.GONE

        // 前画面からのデータ取得
        this.args = intent.getSerializableExtra(Args.KEY) as Args

        this.webView = findViewById<View>(R.id.webview) as WebView

        this.webView.settings.javaScriptEnabled = true
        // The client must be installed before loadUrl so that the first page load already hides
        // and reveals the view.
        settingWebViewClient()

        this.webView.loadUrl(this.args!!.url)
    }

    override fun onBackPressed() {
        LogUtils().d()
        // Hands the launching intent back unchanged as the result data, so the caller gets its own
        // extras, including Args, back.
        setResult(AppCompatActivity.RESULT_OK, intent)
        finish()
    }

    // ==============================
    // region private method
    // ==============================

    fun settingWebViewClient() {
        LogUtils().d()

        // WebViewClientクラスの拡張
        this.webView.webViewClient = object : WebViewClient() {
            // WebViewでのページ読み込み時
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

                // Visibility ends as GONE, so the view stays hidden from the start of each load
                // until onPageFinished makes it visible.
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

    // ==============================
    // region class region
    // ==============================

    // 引数
    class Args : Serializable {
        companion object {
            const val KEY = "SettlementMethodAdditionActivity.SendData"
        }

        var url: String = ""
    }

    // バックアップ用
    class BackUpData : Serializable {
        companion object {
            const val KEY = "SettlementMethodAdditionActivity.BackUp"
        }

        var args: Args? = null
    }
}
