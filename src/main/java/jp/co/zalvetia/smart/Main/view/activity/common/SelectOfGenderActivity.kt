/*
 * Shows a list of gender choices and returns the one the user taps. onCreate takes
 * GenderSelectArgs from saved-state BackUpData if present, otherwise from the launching intent,
 * and sets the header from it. onResume fills the list only while firstFlag is true, then clears
 * the flag. A row tap writes that row's apiValue into genderType and finishes with RESULT_OK
 * carrying the whole args object; the header back button and the back key finish as cancelled.
 */
package jp.co.zalvetia.smart.Main.view.activity.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ListView
import android.widget.TextView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.listcontroller.carlist.GenderListAdapter
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.extension.setOnSingleItemClickListener
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import java.io.Serializable

/**
 * 機能名：SelectOfGenderActivity.kt
 * 処理概要：性別選択画面用の処理
 */
class SelectOfGenderActivity : BaseActivity(){

    //////////////////////////////////////////////////////////////////////////
    // inner definison
    //////////////////////////////////////////////////////////////////////////

    class BackUpData : Serializable {
        companion object {
            const val KEY = "SelectOfGenderActivity.BackUp"
        }

        /**
         * Args as they stood at the last onSaveInstanceState; the holder is serialized into the
         * Bundle under KEY and read back in onCreate.
         */
        var args: GenderSelectArgs? = null
    }

    /**
     * The caller passes this in under KEY and it is handed back under the same KEY, so the caller
     * gets its own header fields and flags back along with the updated genderType.
     */
    class GenderSelectArgs(activityID: Int):CommonArgs.BaseArgs(activityID) {
        companion object {
            const val KEY = "SelectOfGenderActivity.SendData"
        }

        override var activityID:Int = activityID                                   //画面ID
        var headerType:Constans.HEADER_TYPE = Constans.HEADER_TYPE.NOTHING_COLOR   //ヘッダータイプ
        var headerTitle:String? = null              //ヘッダータイトル
        var explanation: String? = null             //説明文
        /**
         * Gates list construction in onResume: the list is built only while this is true, and it
         * is reset to false right after building.
         */
        var firstFlag:Boolean = false               //画面が初回かのフラグ
        /**
         * Preselection passed to the list adapter; it stays -1 unless the caller sets it or a row
         * is tapped.
         */
        var genderType:Int = -1                     //性別タイプ
    }

    //////////////////////////////////////////////////////////////////////////
    //  instance valiable
    //////////////////////////////////////////////////////////////////////////
    private var backupData:  BackUpData? = null;
    /**
     * Non-null once onCreate has run: it is restored from the Bundle, taken from the intent, or
     * created with screen ID 6.
     */
    private var genderSelectArgs:  GenderSelectArgs? = null   ;

    //////////////////////////////////////////////////////////////////////////
    // method
    //////////////////////////////////////////////////////////////////////////
    /**
     * オブジェクト生成時に呼ばれるハンドラ
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()

        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            // Reads back the holder written by onSaveInstanceState; its args become the current
            // args.
            this.backupData = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            this.genderSelectArgs = this.backupData?.args
            // The recreated list view has no adapter yet, so build it again on the next onResume.
            this.genderSelectArgs?.firstFlag = true
        } else {
            this.backupData = BackUpData()
        }

        setContentView(R.layout.select_common_list_layout)

         // 引数で渡されたオブジェクトのを取り出す
        if (intent != null) {
            val sentDataObj = intent.getSerializableExtra(GenderSelectArgs.KEY)
            if (sentDataObj != null) {
                val targetZoneSelectArgs = sentDataObj as GenderSelectArgs
                // Restored args take precedence over the intent extra, so a selection made before
                // recreation is not overwritten by the original extra.
                if (this.genderSelectArgs == null) {
                    this.genderSelectArgs = targetZoneSelectArgs
                }
            } else {
                this.genderSelectArgs = GenderSelectArgs(6)
            }
        } else {
            this.genderSelectArgs = GenderSelectArgs(6)
        }

        //ヘッダー設定
        val tabTitle = genderSelectArgs!!.headerTitle
        setTabHeader(tabTitle, genderSelectArgs!!.headerType)

        // メニュー非表示
        CommonFunction.menuHide(this)

        //閉じるリスナー
        backButton.setOnSingleClickListener {
            // 0 equals Activity.RESULT_CANCELED, so this exit reports a cancellation with no data,
            // like onBackPressed.
            this@SelectOfGenderActivity.setResult(0)
            this@SelectOfGenderActivity.finish()
        }

    }

    override fun onNewIntent(intent: Intent?) {
        LogUtils().d()

        super.onNewIntent(intent)
        // Replaces what getIntent returns; args are read from the intent only in onCreate, so this
        // alone leaves genderSelectArgs unchanged.
        setIntent(intent)
    }


    /**
     * 画面表示後のハンドラ
     */
    override fun onResume() {
        LogUtils().d()

        super.onResume()

        findViewById<TextView>(R.id.explanation).text = genderSelectArgs!!.explanation

        if (genderSelectArgs?.firstFlag == true) {
            genderSelectArgs?.firstFlag = false


            // The click handler uses the same values() order, so a row position maps straight to
            // an enum entry.
            val selectGenderTypes: Array<Constans.SELECT_GENDER> = Constans.SELECT_GENDER.values()
            val unitListView: ListView = findViewById(R.id.unitListView)
            unitListView.adapter = GenderListAdapter(this,selectGenderTypes,genderSelectArgs!!.genderType)
            // Example: tapping position 1 stores SELECT_GENDER.values()[1].apiValue into
            // genderType, then returns the args and closes the screen.
            unitListView.setOnSingleItemClickListener { _, _, position, _ ->
                genderSelectArgs?.genderType = Constans.SELECT_GENDER.values()[position].apiValue

                //選択した値を返す
                val returnIntent = Intent(this, SelectOfGenderActivity::class.java)
                returnIntent.putExtra(GenderSelectArgs.KEY, genderSelectArgs)
                setResult(RESULT_OK, returnIntent)

                //画面を閉じる
                finish()

            }
            //ListViewの侍表示（スクロールさせない)
            Utils.setListViewHeight(unitListView)
        }
    }

    /**
     * 画面状態保持のハンドラ
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()

        super.onSaveInstanceState(outState)

        // Copies the live args into the holder so that genderType and firstFlag survive
        // recreation.
        backupData?.let { it.args = this.genderSelectArgs }
        outState.putSerializable(BackUpData.KEY, this.backupData)
    }

    /**
     * 戻るボタン押下
     */
    override fun onBackPressed() {
        LogUtils().d()

        this.setResult(Activity.RESULT_CANCELED)
        finish()
    }
}
