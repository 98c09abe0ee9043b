/*
 * Lists group companies read from the bundled asset CompanyInformationList.json and opens the
 * chosen company's site in the WebView activity. Names and URLs are collected into two parallel
 * arrays in the same loop, so a list position indexes both arrays. The name, URL and a menu flag
 * are passed as string extras, whose keys must match the ones WebView reads.
 */
package jp.co.zalvetia.smart.Main.view.activity.misc.aboutCompany

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import java.io.BufferedReader
import java.io.InputStreamReader
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.controller.common.OnItemClickListener
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.extension.setOnSingleItemClickListener
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.view.activity.misc.WebView
import jp.co.zalvetia.smart.Main.view.drawer.MenuDrawerHelper
import org.json.JSONException
import org.json.JSONObject

class AboutCompanyActivity : BaseActivity(), OnItemClickListener {
    private var areaList : CommonArgs.AreaList? = null
    private val drawerHelper = MenuDrawerHelper(this)
    override fun onCreate(savedInstanceState: Bundle?) {//Json読み込み処理
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_company)
        setTabHeader(
            getString(R.string.about_company),
            Constans.HEADER_TYPE.NOTHING_COLOR)
        drawerHelper.initializeMenuDrawer(false)
        //戻るボタン設定
        val backBtn = getBackButton()
        backBtn.setOnSingleClickListener { finish() }
        //Json読み込み
        //assetにjsonファイルを格納
        val  jsonText = resources.assets.open("CompanyInformationList.json").use{
            BufferedReader(InputStreamReader(it)).readText()
        }

        // Parallel arrays, so entry i in each comes from the same JSON object; each += builds a
        // new copy of the array.
        var compListName = arrayOf<String>()
        var compListURL = arrayOf<String>()

        try{
            val json = JSONObject(jsonText)
            // Expects {"CompanyInformationList":[{"companyName":...,"companyUrl":...}]}; a missing
            // key or a wrong type throws JSONException.
            val companyArray  = json.getJSONArray("CompanyInformationList")
            for(i in 0 until companyArray.length()){
                val obj = companyArray.getJSONObject(i)
                compListName += obj.getString("companyName").toString()
                compListURL += obj.getString("companyUrl").toString()
            }
            val listView = findViewById<ListView>(R.id.CompanyName)
            listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, compListName)
            listView.setOnSingleItemClickListener { _, _, position, _ ->
                //WebViewクラス呼び出し
                val intent = Intent(this, WebView::class.java).apply {
                    putExtra("URl", compListURL[position].toString())
                    putExtra("Title", compListName[position].toString())
                    // WebView hides its menu for any non-blank MenuButton value, so this "false"
                    // still hides it.
                    putExtra("MenuButton", "false")
                }
                startActivity(intent)
            }
        }catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
