/*
 * Shows one web page inside the app's own WebView, under a header built from the caller's Args.
 * onCreate reads Args from saved state if present, or else from the launching intent, then sets up
 * the header, a close button and the WebView client before loading the URL. onSaveInstanceState
 * wraps the same Args in BackUpData, so a recreated activity loads the same page with the same
 * header. Closing by the button or the back key always ends with RESULT_CANCELED and an empty
 * Result extra.
 */
package jp.co.zalvetia.smart.Main.view.activity.common

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener

class WebViewActivity : BaseActivity() {
    private lateinit var webView: WebView
    /**
     * Set in restoreInstanceState before any other use; the !! reads in onCreate rely on that
     * order.
     */
    private var args: Args? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()
        super.onCreate(savedInstanceState)
        // Must run before setTabHeader and loadUrl, because both read args.
        restoreInstanceState(savedInstanceState)

        setContentView(R.layout.activity_web_view)

        setTabHeader(args!!.headerTitle, args!!.headerType)

        CommonFunction.menuHide(this)
        // The shared back button is hidden and the modal close button shown instead, so both ways
        // out go through onBackPressed.
        backButton.visibility = View.GONE

        val buttonBack = findViewById<TextView>(R.id.modal_close_button)
        buttonBack.visibility = View.VISIBLE
        buttonBack.setOnSingleClickListener {
            onBackPressed()
        }

        findViewById<View>(R.id.textItem).visibility = View.GONE

        // WebView生成
        webView = findViewById(R.id.webview)
        //JavaScriptを有効化するための設定
        webView.getSettings().setJavaScriptEnabled(true);
        // webclient
        settingWebViewClient()

        webView.loadUrl(args!!.url)
    }

    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d()
        // A saved BackUpData takes precedence, so after recreation the intent extra is not read
        // again.
        if (savedInstanceState != null && savedInstanceState.keySet().contains(BackUpData.KEY)) {
            val backup: BackUpData = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            args = backup.args!!
        } else {
            // Precondition: the launching intent carries an Args under Args.KEY; casting a missing
            // extra to the non-null Args type throws.
            args = intent.getSerializableExtra(Args.KEY) as Args
        }

    }
    private fun settingWebViewClient(){
        LogUtils().d()
        //本体でページを開くように指定しなおす
        webView.setWebViewClient(object : WebViewClient() {

            // The net effect of the two assignments is that the view is hidden while a page loads.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                webView.visibility = View.VISIBLE
                webView.visibility = View.GONE
            }

            // The net effect here is that the view is shown again once loading finishes.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                webView.visibility = View.GONE
                webView.visibility = View.VISIBLE

            }
        })

    }
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)

        val backup = BackUpData()
        backup.args = args

        // Stored under BackUpData.KEY, which restoreInstanceState checks for on the next onCreate.
        outState.putSerializable(BackUpData.KEY, backup)
    }

    override fun onBackPressed() {
        LogUtils().d()
        val result = Result()

        val data = Intent()
        data.putExtra(Result.KEY, result)
        // The result code is cancelled however the screen closes, and Result carries no fields.
        setResult(Activity.RESULT_CANCELED, data)
        finish()
    }

    class BackUpData : Serializable {
        companion object {
            const val KEY = "WebViewActivity.BackUp"
        }

        var args: Args? = null
    }

    class Result : Serializable {
        companion object {
            const val KEY = "WebViewActivity.Result"
        }

    }

    /**
     * Caller-supplied settings: url defaults to empty, and headerTitle may be null; onCreate
     * passes both on as they are.
     */
    class Args : Serializable {
        companion object {
            const val KEY = "WebViewActivity.SendData"
        }

        var url: String =
            ""
        var headerType: Constans.HEADER_TYPE = Constans.HEADER_TYPE.NOTHING_COLOR
        var headerTitle: String? = null
    }

}
