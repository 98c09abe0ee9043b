/*
 * Shows a web page in a modal screen with a header title and a close button. The caller passes the
 * title and URL in a serialized Args under Args.KEY. onCreate reads Args before building the
 * header, then loads the URL with JavaScript enabled. Args is saved in BackUpData so a recreated
 * activity reloads the same page.
 */
package jp.co.zalvetia.smart.Main.view.activity.airporttransfer

import android.app.Activity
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

class AirportTransferWebViewActivity : BaseActivity() {

    /**
     * Launch data: headerTitle may be null, and url is empty unless the caller sets it.
     */
    class Args : Serializable {
        var headerTitle : String? = null
        var url : String = ""

        companion object {
            const val KEY = "AirportTransferWebViewActivity.SendData"
        }
    }

    class BackUpData : Serializable {
        var args : Args? = null

        companion object {
            const val KEY = "AirportTransferWebViewActivity.BackUp"
        }
    }

    private var args: Args? = null
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()
        super.onCreate(savedInstanceState)

        // This must run before setTabHeader and loadUrl, because both dereference args with !!.
        restoreInstanceState(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        setTabHeader(args!!.headerTitle, Constans.HEADER_TYPE.AIRPORT_TRANSFER)

        CommonFunction.menuHide(this)
        // The usual back button is hidden, so the close button is the visible way out.
        getBackButton().visibility = View.GONE
        findViewById<TextView>(R.id.modal_close_button).apply {
            visibility = View.VISIBLE
            // Closing goes through onBackPressed, so it sets the same cancelled result as the
            // system back key.
            setOnSingleClickListener { onBackPressed() }
        }

        findViewById<TextView>(R.id.textItem).visibility = View.GONE

        webView = findViewById(R.id.webview)
        webView.settings.javaScriptEnabled = true
        settingWebViewClient()
        webView.loadUrl(args!!.url)
    }

    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d()
        // 状態復元
        if (savedInstanceState != null && savedInstanceState.keySet().contains(BackUpData.KEY)) {
            // Saved state takes priority over the intent extra, so a recreated activity keeps the
            // Args it first received.
            val backUpData = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            args = backUpData.args!!
            return
        }

        // ﾃﾞｰﾀ引き渡し
        args = intent.getSerializableExtra(Args.KEY) as Args

    }

    private fun settingWebViewClient() {
        LogUtils().d()
        webView.webViewClient = object: WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // The two assignments leave the WebView GONE while a page loads.
                webView.visibility = View.VISIBLE
                webView.visibility = View.GONE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // These leave it VISIBLE once the page has finished.
                webView.visibility = View.GONE
                webView.visibility = View.VISIBLE
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)
        // 状態を保存する
        val backUp = BackUpData()
        backUp.args = args
        // The Args are wrapped in BackUpData so restoreInstanceState can find them under
        // BackUpData.KEY.
        outState.putSerializable(BackUpData.KEY, backUp)
    }

    override fun onBackPressed() {
        LogUtils().d()
        // The result is always RESULT_CANCELED, and the launching intent is passed back as the
        // result data.
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }
}
