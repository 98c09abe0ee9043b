/*
 * Lists the address search results handed in by the caller and returns the one the user taps.
 * StartArgs comes from the launching intent, or after recreation from the BackUpData stored by
 * onSaveInstanceState. onCreate sets up the header, the close buttons and the fixed message and
 * section texts, and onResume binds the list. A tap maps the row position back into the same
 * locationList and finishes with RESULT_OK and a ResultArgs. The back button, the modal close
 * button and the back key all finish with RESULT_CANCELED.
 */
package jp.co.zalvetia.smart.Main.view.activity.common

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.OnItemClickListener
import jp.co.zalvetia.smart.Main.controller.listcontroller.carlist.SearchResultLocationListAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetLocationByAddressResult
import java.io.Serializable

/**
 * 機能名：SelectSearchResultLocationActivity.kt
 * 処理概要：住所検索結果選択画面の処理
 */
class SelectSearchResultLocationActivity : BaseActivity(),
    OnItemClickListener {
    //////////////////////////////////////////////////////////////////////////
    // inner definision
    //////////////////////////////////////////////////////////////////////////

    class StartArgs: Serializable {
        companion object {
            const val KEY = "SelectSearchResultLocationActivity.StartArgs"
        }

        var headerType:Constans.HEADER_TYPE = Constans.HEADER_TYPE.NOTHING_COLOR   //ヘッダータイプ
        /**
         * Rows appear on screen in this list's order, and click positions index back into it.
         */
        var locationList:List<GetLocationByAddressResult.LocationList> =
            mutableListOf()  //住所リスト
    }

    class ResultArgs : Serializable {
        companion object {
            const val KEY = "SelectSearchResultLocationActivity.ResultArgs"
        }

        /**
         * Set to the tapped element of StartArgs.locationList before it is returned under KEY.
         */
        var selectedLocation: GetLocationByAddressResult.LocationList? = null
    }

    class BackUpData : Serializable {
        companion object {
            const val KEY = "SelectSearchResultLocationActivity.BackUp"
        }

        /**
         * Carries the start args across recreation; a new holder is written in each
         * onSaveInstanceState.
         */
        var args: StartArgs? = null
    }

    //////////////////////////////////////////////////////////////////////////
    //  instance valiable
    //////////////////////////////////////////////////////////////////////////
    private var startArgs: StartArgs? = null;                  //画面起動時の引数オブジェクト


    //////////////////////////////////////////////////////////////////////////
    // lifecycle method
    //////////////////////////////////////////////////////////////////////////
    /**
     * オブジェクト生成時に呼ばれるハンドラ
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()

        super.onCreate(savedInstanceState)

        // 引数で渡されたオブジェクトを取り出す
        restoreInstanceState(savedInstanceState)

        // restoreInstanceState must run before this point, because the header call below
        // dereferences startArgs with !!.
        setContentView(R.layout.select_search_result_location_layout)

        //ヘッダー設定
        setTabHeader(getString(R.string.select_search_result_location),startArgs!!.headerType )

        // メニュー非表示
        CommonFunction.menuHide(this)

        // 終了ボタン処理
        val backBtn = backButton

        //閉じるボタンを設定
        backBtn.setOnSingleClickListener {
            // Routes to onBackPressed, so both close buttons end with RESULT_CANCELED just like
            // the back key.
            onBackPressed()
        }

        val modalCloseButton = findViewById<TextView>(R.id.modal_close_button)
        modalCloseButton.visibility = View.VISIBLE

        //閉じるボタン表示
        modalCloseButton.setOnSingleClickListener {
            onBackPressed()
        }

        // メッセージ表示設定
        val msgParent = findViewById<View>(R.id.LinearLayoutMessage) as LinearLayout
        layoutInflater.inflate(R.layout.message_layout, msgParent)
        // inflate with a parent attaches message_layout to it, so its message_text can be found
        // through the activity's view tree.
        val message: TextView = findViewById(R.id.message_text)
        message.setTextColor(getColor(R.color.color_231815))
        message.setText(R.string.message_select_search_result_location)

        // セクション見出し表示設定
        val titleParent = findViewById<View>(R.id.LinearLayoutSection) as LinearLayout
        layoutInflater.inflate(R.layout.select_list_section, titleParent)
        findViewById<LinearLayout>(R.id.list_section).setBackgroundColor(getColor(R.color.color_DEDCDC))
        val section: TextView = findViewById(R.id.section_title)
        section.setTextColor(getColor(R.color.color_231815))
        section.setText(R.string.section_select_search_result_location)

    }

    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d()

        // Saved state is checked first, so after recreation the stored args win over the intent
        // extra.
        if (savedInstanceState != null
            && savedInstanceState.keySet().contains(BackUpData.KEY)
        ) {
            val backupData = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            this.startArgs = backupData.args
        } else {
            val intent = intent
            // Precondition: the caller must put a StartArgs under StartArgs.KEY; without it, the
            // cast of null to this non-null type throws.
            val args = intent.getSerializableExtra(StartArgs.KEY) as StartArgs
            this.startArgs = args
        }
    }

    /**
     * 画面表示後のハンドラ
     */
    override fun onResume() {
        LogUtils().d()

        super.onResume()

        // A new layout manager and adapter are set on every resume, which rebinds the list to
        // startArgs.locationList.
        val linearLayoutManager = LinearLayoutManager(this)
        val recyclerView = findViewById<RecyclerView>(R.id.locationListView)
        recyclerView.layoutManager = linearLayoutManager

        //リスト表示
        val adapter = SearchResultLocationListAdapter()
        adapter.setList(startArgs!!.locationList)
        adapter.setOnItemClickListener(this)
        recyclerView.adapter = adapter
        val drawable = getDrawable(R.drawable.list_divider)
        val listDivider: Int =
            resources.getDimensionPixelSize(R.dimen.list_divider_margin)
        // Indents the divider by list_divider_margin pixels on the left and right only, so the
        // lines stop short of the row edges.
        val insetDrawable =
            InsetDrawable(drawable, listDivider, 0, listDivider, 0)
        // A new LinearLayoutManager defaults to vertical, which gives horizontal divider lines
        // between rows.
        val itemDecoration = DividerItemDecoration(
            this,
            LinearLayoutManager(this).orientation
        )
        itemDecoration.setDrawable(insetDrawable)
        // onResume runs again each time the screen returns to the foreground; without this check,
        // another divider would be stacked on every resume.
        if (recyclerView.itemDecorationCount == 0) {
            recyclerView.addItemDecoration(itemDecoration)
        }
    }

    /**
     * 画面状態保持のハンドラ
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()

        super.onSaveInstanceState(outState)

        // Builds a new holder on each save; restoreInstanceState reads it back.
        val backupData = BackUpData()
        backupData.args = this.startArgs
        outState.putSerializable(BackUpData.KEY, backupData)
    }



    //////////////////////////////////////////////////////////////////////////
    // listener
    //////////////////////////////////////////////////////////////////////////
    override fun onItemClickListener(
        v: View,
        position: Int
    ) {
        LogUtils().d(position.toString())

        //選択した値を返す
        val resultObj = ResultArgs()
        // The adapter was given this same list, so the position maps to the tapped element; for
        // example, position 0 returns the first search result.
        resultObj.selectedLocation = startArgs?.locationList!![position]
        val returnIntent = Intent()
        returnIntent.putExtra(ResultArgs.KEY, resultObj)
        setResult(RESULT_OK, returnIntent)

        //画面を閉じる
        finish()
    }

    //////////////////////////////////////////////////////////////////////////
    // event handler
    //////////////////////////////////////////////////////////////////////////
    /**
     * 戻るボタン押下
     */
    override fun onBackPressed() {
        LogUtils().d()

        // No result intent is set, so the caller receives only the cancelled code.
        this.setResult(Activity.RESULT_CANCELED)
        finish()
    }
}
