package jp.co.zalvetia.smart.Main.view.activity.taxi

import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetRouteStatusManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetRouteStatusRequest
import jp.co.zalvetia.smart.Main.model.api.GetRouteStatusResult

class SelectPickupLocationActivity : BaseActivity() {

    private var selectPickupLocationArgs: SelectPickupLocationArgs? = null

    companion object {
        /**
         *  選択対象のモードを選択します
         * @param activity SelectPickupLocationActivity
         * @param di DialogInterface
         */
        private fun onDialogModeSelected(
            activity: SelectPickupLocationActivity,
            di: DialogInterface,
            position: Int
        ) {
            // Item positions in the mode dialog must follow the declaration order of
            // SELECT_DIALOG_MODE; a position past the last constant throws
            // ArrayIndexOutOfBoundsException.
            when (Constans.SELECT_DIALOG_MODE.values()[position]) {
                // 地図で選択
                Constans.SELECT_DIALOG_MODE.MODE_MAP -> {
                    activity.startSelectDestinationLocationActivity()
                }
                // 自由入力
                Constans.SELECT_DIALOG_MODE.MODE_FREE_TEXT -> {
                    activity.showDirectDestinationDialog()
                }
                // お気に入りから選択
                Constans.SELECT_DIALOG_MODE.MODE_FAVORITE_MAP -> {
                    activity.startFavoritesInputOrderInfoActivity()
                }
                else -> {
                    // Do nothing
                }
            }
            return
        }
    }

    /**
     *  自由入力ダイアログを表示します
     * @param inputdata 住所データ
     */
    private fun showDirectDestinationDialog(inputdata: String = "") {
        LogUtils().d()
        val context: Context = this
        val inflater = LayoutInflater.from(context)
        // カスタムビューを設定
        val directPointLayout = inflater.inflate(jp.co.zalvetia.smart.Main.R.layout.direct_point_dialog, null)
        //  값을 입력하는 텍스트편집
        val etPointView = directPointLayout.findViewById(jp.co.zalvetia.smart.Main.R.id.directPoint) as EditText
        etPointView.setHint(jp.co.zalvetia.smart.Main.R.string.hint_text_required)
        // すべての絵文字が入力できないようにする
        etPointView.filters += arrayOf(InputFilter { source, _, _, _, _, _ ->
            val removedSource = Utils.removeEmoji(source)
            // When removeEmoji returns null, the original source is kept unchanged.
            removedSource ?: source
        })
        etPointView.setText(inputdata)
        //    確인 、 취소단추 추가
        val alertDialog = AlertDialog.Builder(context)
        alertDialog.setTitle(getString(jp.co.zalvetia.smart.Main.R.string.title_search_dialog))
        alertDialog.setView(directPointLayout)
        alertDialog.setPositiveButton(getString(jp.co.zalvetia.smart.Main.R.string.OK)) { _, _ ->
            val etPoint = etPointView.text.toString()

            if (etPointView.text.toString().isEmpty()) {
                val title = getString(jp.co.zalvetia.smart.Main.R.string.valid_title_destination)
                val message = getString(jp.co.zalvetia.smart.Main.R.string.valid_message_destination);
                Utils.showErrorDialog(
                    context, title, message,
                    getString(jp.co.zalvetia.smart.Main.R.string.btn_close)
                ) { _, _ ->
                    showDirectDestinationDialog()
                }
            } else if (etPoint.length > 100) {
                val title = getString(jp.co.zalvetia.smart.Main.R.string.valid_title_memo)
                var message = getString(jp.co.zalvetia.smart.Main.R.string.valid_message_memo);
                // Inserts the limit into the message, e.g. "%d" becomes "100".
                message = String.format(message, 100)
                Utils.showErrorDialog(
                    context, title, message,
                    getString(jp.co.zalvetia.smart.Main.R.string.btn_close)
                ) { _, _ ->
                    showDirectDestinationDialog(etPoint)
                }
            } else {
                // The map point is cleared so the destination holds only the typed address, which
                // the text watcher keeps in address and displayAddress.
                selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.destination?.locationPoint = null
                getRouteStatus()
            }
        }
        // Cancel returns to the choice of how to select the destination instead of just closing.
        alertDialog.setNeutralButton(getString(jp.co.zalvetia.smart.Main.R.string.cancel_kana)) { _, _ ->
            showHowToSelectDestinationDialog()
        }
        alertDialog.show()

        // Registered after setText(inputdata) so that prefilling does not write to the
        // destination; only later edits, already emoji-filtered, update address and
        // displayAddress.
        etPointView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // 何もしない
            }

            override fun afterTextChanged(s: Editable?) {
                selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.destination?.address =
                    s.toString()
                selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.destination?.displayAddress =
                    s.toString()
            }
        })
    }

    /**
     *  出発地の会社コードを設定し、注文情報入力画面へ遷移します
     */
    private fun directInputOrderInfoActivity() {
        LogUtils().d()
        // Any earlier route is dropped, and companyCodes is reduced to the pickup company alone.
        // Each checkNotNull throws IllegalStateException if the args or the pickup company code
        // are missing.
        checkNotNull(selectPickupLocationArgs).routeInfo = null
        checkNotNull(selectPickupLocationArgs).orderDispatchRequest.orderDispatch.companyCodes.clear()
        checkNotNull(selectPickupLocationArgs).orderDispatchRequest.orderDispatch.companyCodes.add(
            checkNotNull(
                checkNotNull(selectPickupLocationArgs).pickupLocationCompanyCode
            )
        )
        startInputOrderInfoActivity()
    }

    /**
     *  経路状況取得APIを呼び出します
     */
    private fun getRouteStatus() {
        LogUtils().d()
        val context: Context = this
        //プログレス表示処理
        Utils.showProgress(context, layoutInflater)
        val prefs =
            getSharedPreferences(
                "MKtaxi",
                MODE_PRIVATE
            )
        // A reservation keeps its reserveDate. Otherwise the current Japan time in ISO form is
        // used as the pickup date.
        val pickupDate: String = if(selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.reserveDate != null) {
            checkNotNull(selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.reserveDate)
        } else {
            Utils.orderTimeToIso(Utils.getJapanNow())
        }
        var getRouteStatusRequest = GetRouteStatusRequest()
        getRouteStatusRequest.getRouteStatus.appCompanyCode =
            "000001"
        getRouteStatusRequest.getRouteStatus.appKey =
            prefs.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
        getRouteStatusRequest.getRouteStatus.companyCode =
            checkNotNull(checkNotNull(selectPickupLocationArgs).pickupLocationCompanyCode)
        getRouteStatusRequest.getRouteStatus.departure.location =
            checkNotNull(selectPickupLocationArgs?.orderDispatchRequest?.orderDispatch?.departure?.locationPoint).location
        getRouteStatusRequest.getRouteStatus.pickupDate = pickupDate

        val pref = getSharedPreferences("MKtaxi", MODE_PRIVATE)
        var getRouteStatusManager =
            GetRouteStatusManager(
                context, pref, getRouteStatusRequest
            ) { apiResult ->
                Utils.dismissProgress()
                // The progress indicator is dismissed before the outcome is handled, so it closes
                // on success, failure and timeout alike.
                getRouteStatusCallback(apiResult)
            }
        //経路状況取得API実行
        getRouteStatusManager.startProcess(Constans.PROCESS_NAME.GET_ROUTE_STATUS)
    }

    /**
     *  経路状況取得APIコールバック
     * @param result APIコールバック
     */
    private fun getRouteStatusCallback(result: ConnectionHelper.Companion.Result<GetRouteStatusResult>) {
        LogUtils().d()
        // Throws if the args were lost before the callback arrives.
        val currentLocationTaxiCompanyCode = checkNotNull(selectPickupLocationArgs).orderDispatchRequest.orderDispatch.currentLocationTaxiCompanyCode
        // Falls back to OTHER_ERROR when no body was received, for example on HTTP failure, so the
        // title and message lookups always get a code.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        when (result.status) {
            ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                // A SUCCESS status without a body throws here instead of reaching the error
                // dialog.
                if (checkNotNull(result.data).success) {
                    if (result.data?.response != null) {
                        LogUtils().d("API成功: ")

                        // Same company-code handling as directInputOrderInfoActivity, but this
                        // path keeps the returned route info.
                        checkNotNull(selectPickupLocationArgs).routeInfo = result.data?.response
                        checkNotNull(selectPickupLocationArgs).orderDispatchRequest.orderDispatch.companyCodes.clear()
                        checkNotNull(selectPickupLocationArgs).orderDispatchRequest.orderDispatch.companyCodes.add(
                            checkNotNull(
                                checkNotNull(selectPickupLocationArgs).pickupLocationCompanyCode
                            )
                        )
                        startInputOrderInfoActivity()

                    } else {
                        LogUtils().d("API失敗: ")
                        // Error dialogs go through runOnUiThread, which runs at once when already
                        // on the UI thread and otherwise posts to it.
                        runOnUiThread {
                            Utils.showErrorDialog(
                                this,
                                Utils.getErrorTitle(this, currentLocationTaxiCompanyCode, errorCode),
                                Utils.getErrorMessage(this, currentLocationTaxiCompanyCode, errorCode),
                                getString(jp.co.zalvetia.smart.Main.R.string.btn_close)
                            )
                        }
                    }
                } else {
                    LogUtils().d(
                        "API失敗: " +
                                "errorCode = ${result.data?.errorCode}"
                    )
                    runOnUiThread {
                        Utils.showErrorDialog(
                            this,
                            Utils.getErrorTitle(this, currentLocationTaxiCompanyCode, errorCode),
                            Utils.getErrorMessage(this, currentLocationTaxiCompanyCode, errorCode),
                            getString(jp.co.zalvetia.smart.Main.R.string.btn_close)
                        )
                    }
                }
            }
            ConnectionHelper.Companion.Result.Status.FAILED -> {
                LogUtils().d("HTTP失敗:")
                runOnUiThread {
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, currentLocationTaxiCompanyCode, errorCode),
                        Utils.getErrorMessage(this, currentLocationTaxiCompanyCode, errorCode),
                        getString(jp.co.zalvetia.smart.Main.R.string.btn_close)
                    )
                }
            }
            ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
                runOnUiThread {
                    // Timeouts use fixed timeout strings and ignore the company-specific error
                    // code.
                    Utils.showErrorDialog(
                        this,
                        getString(jp.co.zalvetia.smart.Main.R.string.timeout_error_title),
                        getString(jp.co.zalvetia.smart.Main.R.string.timeout_error_message),
                        getString(jp.co.zalvetia.smart.Main.R.string.btn_close)
                    )
                }
            }
        }
    }

}
