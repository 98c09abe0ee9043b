/*
 * Shows one favorite location (its name, its address with a map point and a pickup note), lets the
 * user edit each part on a child screen, and then sends it to the server as a new favorite or as
 * an update. All state lives in startArgs. onCreate fills it from the launching Intent or from
 * saved state before any view setup. Each row starts a child screen through its own result
 * launcher, and the launcher callback writes the returned value into startArgs.favoriteLocation
 * and calls showFavorite to redraw. The submit button is enabled only while both name and address
 * are non-empty. On click it checks both fields again, strips line breaks from the pickup note and
 * picks add or update by displayMode. The manager callback closes the progress modal, shows a
 * dialog on the UI thread and, on success, finishes with RESULT_OK once the dialog is closed.
 */
package jp.co.zalvetia.smart.Main.view.activity.favorites

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.AddFavoriteLocationManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.UpdateFavoriteLocationManager
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.AddFavoriteLocationRequest
import jp.co.zalvetia.smart.Main.model.api.AddFavoriteLocationResult
import jp.co.zalvetia.smart.Main.model.api.GetFavoriteLocationResult
import jp.co.zalvetia.smart.Main.model.api.UpdateFavoriteLocationRequest
import jp.co.zalvetia.smart.Main.model.api.UpdateFavoriteLocationResult
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity

/**
 * Closing through the back button returns RESULT_CANCELED; only a confirmed save returns
 * RESULT_OK, so a caller can tell the two outcomes apart by result code alone.
 */
class FavoriteDetailsActivity : BaseActivity() {

    /**
     * Stays null until restoreInstanceState runs in onCreate, and every later access uses !!, so
     * nothing may read it before that call. The launcher callbacks change its favoriteLocation in
     * place, and onSaveInstanceState writes it out, so the edits survive a recreated activity.
     */
    private var startArgs: StartArgs? = null;
    
    // お気に入り名称（遷移用）
    private
    /**
     * Registered as a property initializer so that registration happens while the activity is
     * being constructed; the Activity Result API requires registration before the activity reaches
     * STARTED.
     */
    val favoriteNameLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                // A cancelled child, missing data or a missing extra leaves the name unchanged;
                // the extra key must match the one used in startInputFavoriteName.
                val intent = result.data ?: return@registerForActivityResult
                val args = intent.getSerializableExtra("InputTextActivity.SendData") as InputTextActivity.Args?
                    ?: return@registerForActivityResult

                // The child returns the edited text in initialText. An empty result is possible
                // because the input screen is launched with isAllowedEmpty, and showFavorite then
                // shows the placeholder and disables the submit button.
                startArgs!!.favoriteLocation.name = args.initialText
                showFavorite();
            }
        }

    // 住所（お気に入り地点画面へ遷移用）
    private
    val selectFavoriteLocationActivityLauncher = // 住所
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                val intent = result.data ?: return@registerForActivityResult
                // Read under the same key family as the start extra in
                // startSelectFavoriteLocationActivity; address and favoritePoint are asserted
                // non-null, and the two fields are replaced together so the text and the point
                // stay consistent.
                val args = intent.getSerializableExtra("SelectFavoriteLocationActivity.ResultArgs") as SelectFavoriteLocationActivity.ResultArgs?
                    ?: return@registerForActivityResult

                startArgs!!.favoriteLocation.address = args.address!!
                startArgs!!.favoriteLocation.favoritePoint = args.favoritePoint!!;
                showFavorite();
            }
        }

    // お迎え（乗車）地点（遷移用）
    private
    val pickupLocationLauncher = // 乗車地点
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                val intent = result.data ?: return@registerForActivityResult
                // Shares the extra key with the name launcher; the two are told apart only by
                // which launcher started the child.
                val args = intent.getSerializableExtra("InputTextActivity.SendData") as InputTextActivity.Args?
                    ?: return@registerForActivityResult

                // May store an empty string here; showFavorite displays "" because it skips only
                // null, so a cleared note shows as blank instead of keeping the old text.
                startArgs!!.favoriteLocation.pickupLocation = args.initialText
                showFavorite()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before anything below, since the displayMode check and showFavorite dereference
        // startArgs.
        restoreInstanceState(savedInstanceState)     // 別アプリでプロセスキルされたら復帰

        // レイアウト
        setContentView(R.layout.activity_favorite_details);

        // ヘッダ（お気に入り地点詳細）
        setTabHeader(getString(R.string.favorite_details), Constans.HEADER_TYPE.NOTHING_COLOR);

        // ナビゲーションのアイコンを非表示
        CommonFunction.menuHide(this);

        // 戻るボタンのイベント処理
        getBackButton().setOnSingleClickListener { onBackPressed() }

        // お気に入り名称変更のイベント処理（お気に入り名称入力画面へ遷移）
        val favoriteNameRow = findViewById<LinearLayout>(R.id.favoriteNameRow)
        setFavoriteNameRowOnClickListener(favoriteNameRow)

        // 住所変更のイベント処理（お気に入り地点画面へ遷移）
        val favoriteLocationRow = findViewById<LinearLayout>(R.id.favoriteLocationRow)
        // In FROM_HISTORY mode the arrow is hidden and no click listener is attached, so the
        // address cannot be changed; the name and pickup rows stay editable in every mode.
        if (startArgs!!.displayMode == FavoriteDetailDisplayMode.FROM_HISTORY) {
            val favoriteLocationArrow = findViewById<ImageView>(R.id.favoriteLocationArrow)
            favoriteLocationArrow.visibility = View.GONE // 非表示
        } else {
            setFavoriteLocationRowOnClickListener(favoriteLocationRow)
        }

        // お迎え（乗車）地点のイベント処理
        val pickupLocationLow = findViewById<LinearLayout>(R.id.pickupLocationLow)
        setPickupLocationLowOnClickListener(pickupLocationLow);

        // お気に入り情報の表示
        showFavorite()
    }

    // 別アプリでプロセスキルされたら復帰
    private
    fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d()

        // A saved bundle takes precedence over the Intent, so edits made before the process was
        // killed are kept rather than reset to the launch values.
        if (null != savedInstanceState && savedInstanceState.keySet().contains(BackUpData.KEY)) {
            val backup = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            startArgs = backup.args;
        } else {
            // 正規処理：Intentの情報から復帰
            startArgs = intent.getSerializableExtra(StartArgs.KEY) as StartArgs;
        }
    }

    // お気に入り名称のイベント処理
    private
    fun setFavoriteNameRowOnClickListener(favoriteNameRow: LinearLayout) {
        favoriteNameRow.setOnSingleClickListener {
            startInputFavoriteName()
        }
    }

    // お気に入り名称入力画面へ遷移
    private
    fun startInputFavoriteName() {
        LogUtils().d()

        val myIntent = Intent(this, InputTextActivity::class.java)
        // Every setting goes into the Args object that the child returns, which is why the result
        // callback reads initialText from it.
        val intentData = InputTextActivity.Args(0).apply {
            firstFlag = true
            // Seeds the editor with the current name so that editing starts from the existing
            // text.
            initialText = startArgs!!.favoriteLocation.name;
            textHint = getString(R.string.favorite_name_label_example)
            explanation = getString(R.string.favorite_name_label_explain)
            // The length cap is enforced by the input screen; this screen does not check the
            // length again before sending.
            inputLength = Constans.MAX_LENGTH_FAV_NAME
            settingNumber = Constans.INPUT_TEXT_TYPE.FREE_TEXT // 自由入力
            typeName = "SightseeingHire"
            isAllowedEmpty = true; // 未入力 を許可
            headerType = Constans.HEADER_TYPE.NOTHING_COLOR;
            headerTitle = getString(R.string.favorite_title_name)
        }
        myIntent.putExtra("InputTextActivity.SendData", intentData)

        favoriteNameLauncher.launch(myIntent)
    }

    private
    fun setFavoriteLocationRowOnClickListener(favoriteLocationRow: LinearLayout) {
        favoriteLocationRow.setOnSingleClickListener {
            startSelectFavoriteLocationActivity()
        }
    }

    // お気に入り地点画面へ遷移
    private
    fun startSelectFavoriteLocationActivity() {
        LogUtils().d()
        val myIntent = Intent(this, SelectFavoriteLocationActivity::class.java)
        val intentData = SelectFavoriteLocationActivity.StartArgs().apply {
            // Passes the current point so that the selection screen can start from it rather than
            // from a blank position.
            defaultFavoritePoint = startArgs!!.favoriteLocation.favoritePoint
        }
        myIntent.putExtra("SelectFavoriteLocationActivity.StartArgs", intentData)

        selectFavoriteLocationActivityLauncher.launch(myIntent)
    }

    private
    fun setPickupLocationLowOnClickListener(pickupLocationLow: LinearLayout) {
        pickupLocationLow.setOnSingleClickListener {
            startPickupLocation()
        }
    }

    // お迎え（乗車）地点入力画面へ遷移
    private
    fun startPickupLocation() {
        LogUtils().d()

        val myIntent = Intent(this, InputTextActivity::class.java)
        val intentData = InputTextActivity.Args(0).apply {
            firstFlag = true
            // A null pickup note is shown as an empty field; after the child returns OK the value
            // becomes "" rather than null.
            initialText = startArgs!!.favoriteLocation.pickupLocation ?: ""
            textHint = getString(R.string.favorite_pickuplocation_label_example)
            explanation = getString(R.string.favorite_pickuplocation_label_explain)
            inputLength = Constans.MAX_LENGTH_FAV_LOCATION
            settingNumber = Constans.INPUT_TEXT_TYPE.FREE_MULTI_LINE_TEXT // 複数行のフリー入力
            typeName = "SightseeingHire"
            isAllowedEmpty = true; // [未入力]を許可
            headerType = Constans.HEADER_TYPE.NOTHING_COLOR
            headerTitle = getString(R.string.favorite_putpoint)
        }
        myIntent.putExtra("InputTextActivity.SendData", intentData)

        pickupLocationLauncher.launch(myIntent)
    }

    private
    fun showFavorite() {
        LogUtils().d()
        // お気に入り名称表示
        val favoriteNameHint = findViewById<TextView>(R.id.favoriteNameHint)
        val favoriteName = findViewById<TextView>(R.id.favoriteName)
        // Only an exact empty string counts as missing. A name of spaces passes here and enables
        // the button, and the whitespace check in the click handler catches it.
        if (startArgs!!.favoriteLocation.name != "") {
            favoriteName.text = startArgs!!.favoriteLocation.name
            favoriteNameHint.visibility = View.GONE // 非表示
        } else {
            // An empty name shows the title string as a placeholder and makes the hint visible;
            // the placeholder is never copied into startArgs.
            favoriteName.text = getString(R.string.favorite_title_name)
            favoriteNameHint.visibility = View.VISIBLE // 表示
        }


        // 住所表示
        if (startArgs!!.favoriteLocation.address != "") {
            // With an empty address the TextView keeps whatever text the layout gave it.
            val favoriteAddress = findViewById<TextView>(R.id.favoriteAddress)
            favoriteAddress.text = startArgs!!.favoriteLocation.address
        }

        // お迎え（乗車）地点表示
        if (startArgs!!.favoriteLocation.pickupLocation != null) {
            val pickupLocation = findViewById<TextView>(R.id.pickupLocation)
            pickupLocation.text = startArgs!!.favoriteLocation.pickupLocation
        }

        // このお気に入りを設定する
        val setFavoriteBtn = findViewById<TextView>(R.id.setFavoriteBtn)
        // Example: a name of "Home" with an address of "" disables the button. Once an address
        // comes back from the selection screen, the redraw enables it and attaches the listener.
        if (startArgs!!.favoriteLocation.name != ""
            && startArgs!!.favoriteLocation.address != "") {
            setFavoriteBtn.isEnabled = true
            setFavoriteBtn.setBackgroundResource(R.drawable.lg_r_red_btn)
            // Runs on every redraw where both fields are filled, so the listener is set again each
            // time the screen is refreshed in that state.
            setSetFavoriteBtnOnClickListener(setFavoriteBtn)
        } else {
            setFavoriteBtn.isEnabled = false
            setFavoriteBtn.setBackgroundResource(R.drawable.btn_lg_r_red_disabled)
        }
    }

    private
    fun setSetFavoriteBtnOnClickListener(setFavoriteBtn: TextView) {
        // Checks run in order and stop at the first failure. A name of "  " becomes "" after every
        // whitespace match is removed, so the name dialog appears and nothing is sent.
        setFavoriteBtn.setOnSingleClickListener {
            // お気に入り名称が空欄チェック
            if (startArgs!!.favoriteLocation.name.replace("\\s".toRegex(), "") == "") {
                Utils.showErrorDialog(
                    this,
                    getString(R.string.valid_title_completionname),
                    getString(R.string.valid_message_flight),
                    getString(R.string.btn_close)
                )
                return@setOnSingleClickListener
            }

            // お気に入り地点が空欄チェック
            if (startArgs!!.favoriteLocation.address == "") {
                Utils.showErrorDialog(
                    this,
                    getString(R.string.valid_title_completionlocation),
                    getString(R.string.valid_message_flight),
                    getString(R.string.btn_close)
                )
                return@setOnSingleClickListener
            }

            // お迎え（乗車）地点の改行を外す
            if (startArgs!!.favoriteLocation.pickupLocation != null) {
                // Only "\n" is removed, with no space added, so "Gate A\nNorth" becomes "Gate
                // ANorth". This overwrites startArgs itself, so the stripped text stays even if
                // the request later fails.
                startArgs!!.favoriteLocation.pickupLocation = startArgs!!.favoriteLocation.pickupLocation?.replace("\n", "")
            }

            // Entries from history are saved as new favorites, just like ADD; only EDIT updates an
            // existing one.
            when (startArgs!!.displayMode) {
                FavoriteDetailDisplayMode.ADD,
                FavoriteDetailDisplayMode.FROM_HISTORY -> addFavoriteLocation()
                FavoriteDetailDisplayMode.EDIT -> updateFavoriteLocation()
                else -> {}
            }
        }
    }

    /* お気に入り地点登録（お気に入り詳細画面） */
    private
    fun addFavoriteLocation() {
        LogUtils().d()
        // The app key comes from this preferences file, and an empty string is used when it is
        // absent; the same pref object goes to the manager.
        val pref = getSharedPreferences("MKtaxi", MODE_PRIVATE)
        val request = AddFavoriteLocationRequest()

        /* APIリクエスト生成 */
        request.addFavoriteLocation.appCompanyCode = "000001"
        request.addFavoriteLocation.appKey = pref.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
        request.addFavoriteLocation.name = startArgs!!.favoriteLocation.name
        request.addFavoriteLocation.address = startArgs!!.favoriteLocation.address
        request.addFavoriteLocation.pickupLocation = startArgs!!.favoriteLocation.pickupLocation
        // The request copies field by field from startArgs, so a field added to Favorite is not
        // sent on add unless it is copied here.
        request.addFavoriteLocation.favoritePoint = startArgs!!.favoriteLocation.favoritePoint

        /* モーダル(プログレス)表示 */
        val inflater = layoutInflater
        // The modal stays up until the manager callback, which closes it before handling any
        // status, including timeout.
        Utils.showProgress(this, inflater)

        /* API実行 */
        AddFavoriteLocationManager(
            this,
            pref,
            request,
            callback = { result ->
                Utils.dismissProgress()
                addFavoriteLocationCallBack(result)
            }
        ).startProcess(Constans.PROCESS_NAME.ADD_FAVORITE_LOCATION, null)
    }

    private
    fun addFavoriteLocationCallBack(result: ConnectionHelper.Companion.Result<AddFavoriteLocationResult>) {
        LogUtils().d()

        // Falls back to OTHER_ERROR when there is no response body, for example on FAILED, so the
        // error title and message helpers always get a code.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {

            // Each branch posts its dialog through runOnUiThread, so this callback can be called
            // on any thread.
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                // SUCCESS can still carry success=false; that case shows the server's error code
                // instead of the confirmation.
                if (result.data!!.success) {
                    LogUtils().d("API成功:")
                    // 画面表示もあるので、スレッドを変更する。
                    runOnUiThread {
                        val title = getString(R.string.common_dialog_title_favorite)
                        val message = getString(R.string.common_dialog_message_registerfavoritelocationsuccess)
                        Utils.showDialog(
                            this,
                            title,
                            message,
                            getString(R.string.btn_close),
                            { dialog, which -> returnResult() }
                        )
                    }
                } else {
                    LogUtils().d("API失敗: errorCode = " + result.data!!.errorCode)
                    // 画面表示もあるので、スレッドを変更する。
                    runOnUiThread {
                        Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, null, errorCode),
                            Utils.getErrorMessage(this, null, errorCode),
                            getString(R.string.btn_close)
                        )
                    }
                }
            }

            // An HTTP-level failure uses the same error dialog as an API-level failure, driven by
            // errorCode, which is usually the fallback here.
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                LogUtils().d("HTTP失敗:")
                // 画面表示もあるので、スレッドを変更する。
                runOnUiThread {
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, null, errorCode),
                        Utils.getErrorMessage(this, null, errorCode),
                        getString(R.string.btn_close)
                    )
                }
            }

            // A timeout shows a fixed connection-error title and message; errorCode is ignored.
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                // 画面表示もあるので、スレッドを変更する。
                runOnUiThread {
                    val title = getString(R.string.common_dialog_title_connecterror)
                    val message = getString(R.string.common_dialog_message_timeout)
                    Utils.showErrorDialog(this, title, message, getString(R.string.btn_close))
                }
            }

            // どれでもない時
            else -> {}

        }
    }

    /* お気に入り地点更新（お気に入り詳細画面） */
    private
    fun updateFavoriteLocation() {
        LogUtils().d()
        val pref = getSharedPreferences("MKtaxi", MODE_PRIVATE)
        val request = UpdateFavoriteLocationRequest()

        /* APIリクエスト生成 */
        request.updateFavoriteLocation.appCompanyCode = "000001"
        request.updateFavoriteLocation.appKey = pref.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
        // Sends the edited Favorite object itself in a one-element list, so fields this screen
        // never shows still go to the server unchanged.
        request.updateFavoriteLocation.locations = arrayListOf(startArgs!!.favoriteLocation);

        /* モーダル(プログレス)表示 */
        val inflater = layoutInflater
        // As in addFavoriteLocation, the progress modal is closed in the callback before the
        // result is handled.
        Utils.showProgress(this, inflater)

        /* API実行 */
        UpdateFavoriteLocationManager(
            this,
            pref,
            request,
            callback = { result ->
                Utils.dismissProgress()
                updateFavoriteLocationCallBack(result)
            }
        ).start()
    }

    private
    /**
     * Follows addFavoriteLocationCallBack branch for branch; only the success dialog title
     * differs.
     */
    fun updateFavoriteLocationCallBack(result: ConnectionHelper.Companion.Result<UpdateFavoriteLocationResult>) {
        LogUtils().d()

        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

        when (result.status) {

            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                // A false success flag reports errorCode through the shared error helpers, and the
                // screen stays open so the user can retry.
                if (result.data!!.success) {
                    LogUtils().d("API成功:")
                    // 画面表示もあるので、スレッドを変更する。
                    runOnUiThread {
                        val title = getString(R.string.common_dialog_title_favoriteedit)
                        val message = getString(R.string.common_dialog_message_registerfavoritelocationsuccess)
                        Utils.showDialog(
                            this,
                            title,
                            message,
                            getString(R.string.btn_close),
                            { dialog, which -> returnResult() }
                        )
                    }
                } else {
                    LogUtils().d("API失敗: errorCode = " + result.data!!.errorCode)
                    // 画面表示もあるので、スレッドを変更する。
                    runOnUiThread {
                        Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, null, errorCode),
                            Utils.getErrorMessage(this, null, errorCode),
                            getString(R.string.btn_close)
                        )
                    }
                }
            }

            ConnectionHelper.Companion.Result.Status.FAILED -> {
                LogUtils().d("HTTP失敗:")
                // 画面表示もあるので、スレッドを変更する。
                runOnUiThread {
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, null, errorCode),
                        Utils.getErrorMessage(this, null, errorCode),
                        getString(R.string.btn_close)
                    )
                }
            }

            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                // 画面表示もあるので、スレッドを変更する。
                runOnUiThread {
                    val title = getString(R.string.common_dialog_title_connecterror)
                    val message = getString(R.string.common_dialog_message_timeout)
                    Utils.showErrorDialog(this, title, message, getString(R.string.btn_close))
                }
            }

            // どれでもない時
            else -> {}

        }
    }

    private fun returnResult() {
        LogUtils().d();

        // No result Intent is attached, so the caller learns only that a save succeeded, not what
        // was saved.
        setResult(RESULT_OK);
        finish();
    }

    /*** ライフサイクル制御 ***/
    override fun onResume() {
        LogUtils().d()
        super.onResume()
    }
    
    /*** バックアップ＆復元用 ***/
    // お気に入り地点詳細画面のシリアライズ対象データ
    class BackUpData : Serializable {
        /**
         * Null only when startArgs was null at save time; restoreInstanceState assigns it back
         * unchanged.
         */
        var args: StartArgs? = null

        companion object {
            const val KEY = "FavoriteDetailsActivity.BackUp"
        }
    }

    // 別アプリでプロセスキルされたら復帰
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()

        // The base class state is saved first, then the backup is added under its own key, which
        // restoreInstanceState checks for before using the Intent.
        super.onSaveInstanceState(outState)

        // お気に入り地点詳細画面のシリアライズ（自クラス内でのみ保持）
        val backup = BackUpData()
        backup.args = startArgs
        outState.putSerializable(BackUpData.KEY, backup)
    }

    // 戻るボタン：キャンセル扱いで閉じる
    override fun onBackPressed() {
        LogUtils().d()
        // Cancels even after local edits; unsaved changes are dropped without a prompt.
        setResult(RESULT_CANCELED)
        finish()
    }
    
    /*** Arguments ***/
    // StartActivity引数
    class StartArgs : Serializable {
        // 表示モード
        var displayMode = FavoriteDetailDisplayMode.ADD

        // お気に入り地点
        var favoriteLocation: GetFavoriteLocationResult.Favorite = GetFavoriteLocationResult.Favorite()

        /**
         * The caller must put StartArgs under this key, because restoreInstanceState casts the
         * Intent extra without a null check.
         */
        companion object {
            const val KEY = "FavoriteDetailsActivity.StartArgs"
        }
    }

    // （表示）モード
    enum class FavoriteDetailDisplayMode {
        // 新規追加
        ADD,

        // 編集
        EDIT,

        // 履歴
        FROM_HISTORY
    }
}
