/*
 * Shows a list of about-this-app entries read from the bundled AboutThisApplicationList.json asset
 * and reacts to taps on them. onCreate parses the asset into four parallel arrays, one per JSON
 * field, so that index i in each array describes the same entry. Only the names are given to the
 * ListView, and the click handler uses the tapped position to look up the other three. An entry's
 * transferType picks what a tap does: a version dialog, a WebView page or the OSS license screen.
 */
package jp.co.zalvetia.smart.Main.view.activity.misc.aboutThisApplication

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

import java.io.BufferedReader
import java.io.InputStreamReader

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.extension.setOnSingleItemClickListener
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.view.activity.misc.WebView
import jp.co.zalvetia.smart.Main.view.drawer.MenuDrawerHelper

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity

import org.json.JSONException
import org.json.JSONObject

class AboutThisApplicationActivity : BaseActivity() {
    private val drawerHelper = MenuDrawerHelper(this)
    private var areaList: CommonArgs.AreaList? = null

    /**
     * The UrlType value that marks an AppUrl as a path to be appended to the BASE_URL string
     * resource rather than a full address.
     */
    val typeUrl = "1"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_this_application)
        setTabHeader(getString(R.string.about_this_application), Constans.HEADER_TYPE.NOTHING_COLOR)
        drawerHelper.initializeMenuDrawer(false)

        getBackButton()?.setOnSingleClickListener {
            finish()
        }

        val assetManager = resources.assets
        // JSONデータを文字列として取得
        val inputStream = assetManager.open("AboutThisApplicationList.json")
        val reader = BufferedReader(InputStreamReader(inputStream))
        // use closes the reader, and with it the asset stream, once the whole file has been read
        // into one string.
        val json = reader.use { it.readText() }

        // Each += builds a new array one element longer, and each loop pass appends to all four in
        // turn, so one JSON object fills one index.
        var UrlType: Array<String> = arrayOf()
        var AppName: Array<String> = arrayOf()
        var AppUrl: Array<String> = arrayOf()
        var transferType: Array<String> = arrayOf()

        try {
            val jsonObject = JSONObject(json)
            val jsonGarbage = jsonObject.getJSONArray("AboutThisApplicationList")
            // Each object needs all four keys, because getString throws JSONException for a
            // missing key, which ends the loop at that object.
            for (i in 0..< jsonGarbage.length()) {
                val garbage = jsonGarbage.getJSONObject(i)
                UrlType += garbage.getString("UrlType").toString()
                AppName += garbage.getString("AppName").toString()
                AppUrl += garbage.getString("AppUrl").toString()
                transferType += garbage.getString("transferType").toString()
            }
        } catch (e: JSONException) {
            // On a parse error the stack trace is printed and the screen still opens, listing
            // whatever names were collected, possibly none.
            e.printStackTrace()
        }
        val listView = findViewById<ListView>(R.id.Applicationthis)
        // simple_list_item_1 shows each AppName as a single text row, in the same order as the
        // JSON array.
        val arrayAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1, AppName
        )
        listView.adapter = arrayAdapter

        // position is the row index and therefore also the index into all four arrays; a
        // transferType matching none of the three values does nothing.
        listView.setOnSingleItemClickListener { parent, view, position, id ->
            if (transferType[position] == "dialog") {
                val appName = getString(R.string.app_name)

                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.common_dialog_title_versioninfo))
                    .setMessage(appName + "\n version 4.1.6")
                    .setPositiveButton(getString(R.string.btn_close)) { dialog, which ->
                    }
                    .show()
            } else if(transferType[position] == "browser"){
                var url = AppUrl[position]
                // For example, with UrlType "1" the AppUrl is appended to BASE_URL, while any
                // other UrlType passes AppUrl on unchanged.
                if (UrlType[position] == typeUrl) {
                    url = ActivityList.context?.getString(R.string.BASE_URL) + AppUrl[position]
                }
                // WebView画面を表示
                val intent= Intent(this, WebView::class.java)
                // Intent extra keys are matched as exact strings, so "URl" keeps this case;
                // MenuButton is passed as the string "false", not a boolean.
                intent.putExtra("URl", url)
                intent.putExtra("Title", AppName[position])
                intent.putExtra("MenuButton", "false")
                startActivity(intent)
            } else if(transferType[position] == "oss"){
                val intent = Intent(this, OssLicensesMenuActivity::class.java)
                startActivity(intent)
            }
        }
    }
}
