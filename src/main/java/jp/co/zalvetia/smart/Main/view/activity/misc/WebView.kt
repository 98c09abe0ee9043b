/*
 * Shows a web page inside an embedded WebView, taking the URL, title and a menu flag from string
 * extras on the launching Intent, with back and forward buttons that step through the page
 * history. A WebViewClient is set before the first load and decides each navigation. Links ending
 * in pdf or xls, and any URL outside the fixed site prefixes or the BASE_URL string resource, are
 * handed to another app through an ACTION_VIEW intent. Matching URLs stay in the WebView. The
 * system back key ends the screen with RESULT_CANCELED, and nested Serializable classes define the
 * keys for passing data between screens.
 */
package jp.co.zalvetia.smart.Main.view.activity.misc

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import java.io.Serializable
import java.lang.ref.WeakReference
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.OnItemClickListener
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetAirportTransferSpotResult
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.common.OrderDispatchRequest
import jp.co.zalvetia.smart.Main.view.activity.airporttransfer.SelectAirportActivity
import jp.co.zalvetia.smart.Main.view.drawer.MenuDrawerHelper

class WebView : BaseActivity(), OnItemClickListener {

    private var args: Args? = null
    private var areaList: CommonArgs.AreaList? = null
    private val mkHttpsUrl = "https://www.group-site.example/"
    private val mkHttpUrl = "http://www.group-site.example/"
    private val tokyomkUrl = "https://www.regional-site.example/"
    private lateinit var webView: android.webkit.WebView
    private val drawerHelper = MenuDrawerHelper(this)

    /**
     * Extension that reads a weak reference, giving null once the referent has been collected.
     */
    fun <T> WeakReference<T>.getNullable(): T? = get()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        // Extra keys must match the caller exactly, including the "URl" spelling that
        // AboutCompanyActivity sends; a missing extra gives null.
        val getUrl = intent.getStringExtra("URl")
        val getTitle = intent.getStringExtra("Title")
        val menuButton = intent.getStringExtra("MenuButton")
        setTabHeader(
            getTitle,
            Constans.HEADER_TYPE.NOTHING_COLOR
        )
        setWebfooter()
        // Any non-blank value hides the menu, even the "false" that AboutCompanyActivity sends;
        // only a missing or blank extra keeps it.
        if (menuButton.isNullOrBlank().not()) {
            CommonFunction.menuHide(this)
        }

        drawerHelper.initializeMenuDrawer(false)
        //戻るボタン設定
        val backBtn = getBackButton()
        backBtn.setOnSingleClickListener { finish() }
        // A missing title extra shows as the text "null" through toString().
        findViewById<TextView>(R.id.textItem).text = getTitle.toString()
        webView = findViewById(R.id.webview)
        webView.settings.javaScriptEnabled = true

        // The client has to be set before loadUrl so that the first load and every later link go
        // through its callbacks.
        settingWebViewClient() //WebViewClientの設定
        // A missing URL extra turns into the string "null" here, which is then passed to loadUrl.
        webView.loadUrl(getUrl.toString()) //WebViewで表示する場合はこれだよ！

        val backButton = findViewById<Button>(R.id.backBtn)
        val goButton = findViewById<Button>(R.id.goBtn)

        // Both buttons move through the WebView's own history and do nothing when there is no page
        // in that direction.
        backButton.setOnClickListener {
            if (webView.canGoBack()) {
                webView.goBack()
            }
        }

        goButton.setOnClickListener {
            if (webView.canGoForward()) {
                webView.goForward()
            }
        }
    }//onCreate

    fun settingWebViewClient() {
        //WebViewClient
        webView.webViewClient = object : WebViewClient() {

            //ページロード開始時に呼ばれる
            override fun onPageStarted(view: android.webkit.WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

                webView.visibility = android.webkit.WebView.VISIBLE // ページロード開始時に WebView を表示する
                webView.visibility = android.webkit.WebView.GONE    // ページロード開始時に WebView を表示しない
            }

            override fun shouldOverrideUrlLoading(view: android.webkit.WebView?,
                                                  request: WebResourceRequest?):
                    Boolean {
                // Returning false lets the WebView load the request itself.
                if (request == null || request.url == null) return false

                val getUrl = request.url.toString()
                LogUtils().d(getUrl)

                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(request.url.toString()))

                if (getUrl.endsWith("pdf") || getUrl.endsWith("xls")) {
                    //普通にインテントのみ
                    try { startActivity(intent) } catch (e: ActivityNotFoundException) { LogUtils().d(e.toString()) }
                    return true
                }
                if (getUrl.startsWith(mkHttpsUrl) || getUrl.startsWith(mkHttpUrl) ||
                    getUrl.startsWith(tokyomkUrl) || getUrl.startsWith(getString(R.string
                        .BASE_URL))) {
                    //urlがあってたらそのまま表示
                    return false
                }
                else {
                    //それ以外の場合はインテントインテント!!!!!!
                    try { startActivity(intent) } catch (e: ActivityNotFoundException) { LogUtils().d(e.toString()) }
                    // Returning true stops the WebView from loading the URL itself, whether or not
                    // an app was found.
                    return true
                }
            }

            //ページロード完了時に呼ばれる
            override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
                super.onPageFinished(view, url)

                webView.visibility = android.webkit.WebView.GONE     // ページロード完了時に WebView を表示しない
                webView.visibility = android.webkit.WebView.VISIBLE  // ページロード完了時に WebView を表示する
            }
        }
    }//settingWebViewClient

    /**
     * The system back key closes the screen at once instead of moving back through the web
     * history; only backBtn steps back through pages.
     */
    override fun onBackPressed() {
        LogUtils().d()
        val selectAirportResult = SelectAirportActivity.SelectAirportResult()
        val result = Intent().apply {
            // The result is stored under a key named for SelectAirportActivity, so a caller that
            // reads it must use that same string.
            putExtra("SelectAirportActivity.SelectAirportResult", selectAirportResult as
            Serializable)
        }
        setResult(Activity.RESULT_CANCELED, result)
        finish()
    }

    /**
     * Result holder for callers; orderId stays null until something sets it.
     */
    class WebViewResult : Serializable {
        var orderId: Long? = null
        companion object {
            const val KEY = "WebViewActivity.WebViewResult"
        }
    }

    /**
     * Input a caller can send under KEY; the order request starts as a fresh OrderDispatchRequest
     * and the spot list starts as null.
     */
    class Args : Serializable {
        var orderDispatchRequest: OrderDispatchRequest = OrderDispatchRequest() //呼び出し元画面から注文データを受け取る
        var airportTransferSpots: List<GetAirportTransferSpotResult.AirportTransferSpot>? = null
        companion object {
            const val KEY = "WebViewActivity.SendData"
        }
    }


    /**
     * Holds Args for saving under its own BackUp key.
     */
    class BackUpData : Serializable {
        //保存データ
        var args: Args? = null //呼び出し元画面から注文データを受け取る
        companion object {
            const val KEY = "WebViewActivity.BackUp"
        }
    }
}
