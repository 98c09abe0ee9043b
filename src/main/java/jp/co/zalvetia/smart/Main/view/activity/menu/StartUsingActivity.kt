/*
 * The start-of-use screen offers three buttons: phone-number registration, account creation, and
 * an external web reservation page opened through ACTION_VIEW. Before opening phone registration,
 * it fills in a known number, first from the "MKtaxi" shared preferences and otherwise from the
 * first row of the legacy MTR_USER_INFO table when that table exists. Both registration screens
 * are started through result launchers. When either one returns RESULT_OK, this screen passes
 * RESULT_OK to its own caller and finishes; any other result leaves it open. At creation, a footer
 * notice and a dialog are shown only when the app master's key config for this screen has value1
 * "1".
 */
package jp.co.zalvetia.smart.Main.view.activity.menu

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.database.FavoriteDao
import jp.co.zalvetia.smart.Main.controller.database.SmatakuDBHelper
import jp.co.zalvetia.smart.Main.controller.database.UserInfoDao
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult

/**
 * ご利用開始画面
 */
class StartUsingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.start_using_layout)

        setRegisterPhoneNumberOnClickListener(findViewById(R.id.btnResisterPhoneNumber))
        setRegisterMemberOnClickListener(findViewById(R.id.btnResisterMember))
        setWebReservationOnClickListener(findViewById(R.id.btnWebReservation))
        // Runs after setContentView because it looks up the footer view and may show a dialog
        // straight away during creation.
        showAnnouncement()
    }

    /**
     * ボタンタップ時 電話番号登録画面に遷移するリスナー.
     */
    private fun setRegisterPhoneNumberOnClickListener(btnResisterPhoneNumber: TextView) {
        btnResisterPhoneNumber.setOnSingleClickListener {
            startRegisterPhoneNumberActivity()
        }
    }

    /**
     * 電話番号登録画面に遷移する
     */
    private fun startRegisterPhoneNumberActivity() {
        // 前準備
        val args = RegisterPhoneNumberActivity.ActivityStartArgs()
        // A number stored in preferences wins over the database, so the legacy table is consulted
        // only when the preference key is absent.
        val pref = this.getSharedPreferences("MKtaxi", MODE_PRIVATE)
        if (pref.contains(Constans.PREFERENCES_CODE.PHONE_NUMBER.value)) {
            args.phoneNumber = pref.getString(Constans.PREFERENCES_CODE.PHONE_NUMBER.value, "")
        } else if (hasOldUserTable()) {
            // お客様情報テーブル内のレコードを取得
            val myInfo = UserInfoDao(SmatakuDBHelper(this)).selectUserInfos()
            // Only the first record's tel is used; a null or empty result leaves phoneNumber at
            // its default in ActivityStartArgs.
            if (myInfo != null && myInfo.size != 0) {
                args.phoneNumber = myInfo[0].tel
            }
        }
        val intent = Intent(this, RegisterPhoneNumberActivity::class.java).apply {
            // The arguments travel under this literal key, so whatever reads them must use the
            // identical string.
            putExtra("RegisterPhoneNumberActivity.ActivityStartArgs", args)
        }
        startRegisterPhoneNumberLauncher.launch(intent)
    }

    /**
     * 変数：ActivityResultLauncherの生成 電話番号登録画面への遷移.
     */
    private val startRegisterPhoneNumberLauncher: ActivityResultLauncher<Intent> =
            registerForActivityResult(
                    ActivityResultContracts.StartActivityForResult()
            ) { result ->
                when (result.resultCode) {
                    // These launchers are created in property initializers, which satisfies the
                    // rule that registerForActivityResult be called before the activity is
                    // started. On success the chain closes back to this screen's caller; a cancel
                    // or back press from registration keeps the user here.
                    RESULT_OK -> {
                        setResult(RESULT_OK)
                        finish()
                    }
                    else -> {
                        // Do nothing.
                    }
                }
            }

    /**
     * 旧定義のお客情報テーブルの有無を取得
     * @return 有の場合はtrue, 無の場合はfalse
     */
    private fun hasOldUserTable(): Boolean {

        // Stays false when the table list is null or no name matches.
        var rtn = false

        // テーブル一覧取得
        val tableList = FavoriteDao(SmatakuDBHelper(this)).selectAlltables()
        if (tableList != null) {
            for (table in tableList) {
                // This is an exact, case-sensitive comparison; the loop stops at the first match.
                if (table == "MTR_USER_INFO") {
                    // 旧定義のユーザーテーブルがあれば、trueを返して処理終了
                    rtn = true
                    break
                }
            }
        }

        return rtn

    }

    /**
     * ボタンタップ時 アカウント作成画面に遷移するリスナー.
     */
    private fun setRegisterMemberOnClickListener(btnResisterMember: TextView) {
        btnResisterMember.setOnSingleClickListener {
            startAccountActivity()
        }
    }

    /**
     * アカウント作成画面に遷移する
     */
    private fun startAccountActivity() {
        // Account creation is started without extras, unlike phone registration, which gets
        // prefilled arguments.
        val intent = Intent(this, AccountActivity::class.java)
        startAccountActivityLauncher.launch(intent)
    }

    /**
     * 変数：ActivityResultLauncherの生成 アカウント作成登録画面への遷移.
     */
    private val startAccountActivityLauncher: ActivityResultLauncher<Intent> =
            registerForActivityResult(
                    ActivityResultContracts.StartActivityForResult()
            ) { result ->
                when (result.resultCode) {
                    // This mirrors the phone launcher: a finished account creation ends this
                    // screen with RESULT_OK.
                    RESULT_OK -> {
                        setResult(RESULT_OK)
                        finish()
                    }
                    else -> {
                        // Do nothing.
                    }
                }
            }

    /**
     * ボタンタップ時 Webページ上のウェブ予約画面に遷移するリスナー.
     */
    private fun setWebReservationOnClickListener(btnWebReservation: TextView) {
        btnWebReservation.setOnSingleClickListener {
            // The URL comes from a string resource. ACTION_VIEW hands it to another app, no result
            // comes back, and this screen stays open.
            val url = getString(R.string.url_web_reservation)
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        }
    }

    /**
     * お知らせ表示.
     */
    private fun showAnnouncement() {

        LogUtils().d()

        // マスター取得
        val config: GetAppMasterResult.KeyConfigs? =
                findKeyConfigsMaster("ShowAnnouncementForOldAppUserOnStartUsing")

        // The notice is skipped when there is no master response, no keyConfigs, no matching key,
        // or value1 is anything other than "1" (for example "0").
        if (config != null && config.value1 == "1") {

            // お知らせは表示する
            val text: TextView = findViewById(R.id.resisterPhoneNumberFooter)
            text.visibility = TextView.VISIBLE

            // Called from onCreate on the UI thread, so runOnUiThread executes the block at once
            // instead of queuing it. The dialog is given an empty title.
            runOnUiThread {
                val strBody = getString(R.string.title_text_resister_phone_number_footer)
                Utils.showDialog(
                        this@StartUsingActivity,
                        "",
                        strBody,
                        getString(R.string.btn_close)
                )
            }

        }

    }


    /**
     * アプリマスター取得結果からConfigs配列を取得
     */
    private fun findKeyConfigsMaster(keyName: String): GetAppMasterResult.KeyConfigs? {

        LogUtils().d()

        // A missing master response falls through to null via the safe call.
        val padResponse = ActivityList.getMaster(this).response
        val keyConfigs = padResponse?.keyConfigs
        if (keyConfigs != null) {
            // Picks the first config whose keyName matches; later duplicates are ignored, and an
            // empty filter result yields null from getOrNull.
            return keyConfigs.filter { it.keyName == keyName }.getOrNull(0)
        }

        return null
    }



}
