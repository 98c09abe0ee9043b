package jp.co.zalvetia.smart.Main.view.activity.golfpack

import android.content.DialogInterface
import android.widget.TextView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener

class InputGolfPackReservationInfoActivity : BaseActivity() {

    private var args: Args? = null                                // 呼び出し元からのデータ
    private var isNowProcessing: Boolean = false
    private fun displayPrice() {
        // 金額
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare == 0) {
            findViewById<TextView>(R.id.singlePrice).text = getString(R.string.lbl_yen, "-")
        } else {
            // Adds thousands separators, e.g. 12345 becomes "12,345", using the default locale.
            val amount = String.format("%,d", args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare)
            findViewById<TextView>(R.id.singlePrice).text = getString(R.string.lbl_yen_or_more, amount)
        }
    }

    private fun setAcceptButtonOnClickListener(view: TextView) {
        LogUtils().d()

        view.setOnSingleClickListener {
            startAcceptButtonActivity()
        }
    }

    private fun endAcceptButton() {
        LogUtils().d()

        isNowProcessing = false
        LogUtils().d("クリック有効")
    }

    private fun startAcceptButtonActivity() {
        LogUtils().d()

        // Guards against repeated taps. The flag stays set until endAcceptButton runs, so later
        // taps are ignored until then.
        if (isNowProcessing) {
            LogUtils().d("クリック無視")
            return
        } else {
            isNowProcessing = true
            LogUtils().d("クリック無効")
        }

        // ローディング表示
        Utils.showProgress(this, this.layoutInflater, getString(R.string.title_quest_input_dialog))

        // データチェック処理
        if (isCheckInputData()) {
            // When validation fails, nothing is requested. The flag is cleared only when the error
            // dialog is closed.
            orderRequest()
        }
    }

    /**
     * 入力データ確認
     */
    private fun isCheckInputData(): Boolean {
        LogUtils().d()

        var errorTitle = ""
        var errorMessage = ""

        // Only the first failing check sets the title and message. Each later check is skipped
        // once isOk is false.
        var isOk = true

        // 注文者名 漢字
        if (isOk && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName.isNullOrBlank()) {
            isOk = false
            errorTitle = getString(R.string.valid_title_ordername)
            errorMessage = getString(R.string.valid_message_ordername)
        }
        // 注文者名 カナ
        if (isOk && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName.isNullOrBlank()) {
            isOk = false
            errorTitle = getString(R.string.valid_title_ordernamekana)
            errorMessage = getString(R.string.valid_message_ordernamekana)
        }
        // 注文者 電話番号
        if (isOk && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2.isNullOrBlank()) {
            isOk = false
            errorTitle = getString(R.string.valid_title_orderphonenumber)
            errorMessage = getString(R.string.valid_message_orderphonenumber)
        }
        // 注文者 メールアドレス
        if (isOk && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email.isNullOrBlank()) {
            isOk = false
            errorTitle = getString(R.string.valid_title_ordermail)
            errorMessage = getString(R.string.valid_message_ordermail)
        }
        // 注文者 車の種類
        if (isOk && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId == -1) {
            isOk = false
            errorTitle = getString(R.string.valid_title_ordercartype)
            errorMessage = getString(R.string.valid_message_ordercartype)
        }
        // 注文者 台数
        if (isOk && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars == -1) {
            isOk = false
            errorTitle = getString(R.string.valid_title_ordercarnumber)
            errorMessage = getString(R.string.valid_message_ordercarnumber)
        }
        // 注文者 人数
        if (isOk && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger == -1) {
            isOk = false
            errorTitle = getString(R.string.valid_title_orderpeoplenumber)
            errorMessage = getString(R.string.valid_message_orderpeoplenumber)
        }
        // 定員オーバーチェック
        if (isOk && (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger > (args!!.hireCarTypesObject!!.maxPassengersCapacity * args!!.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars))) {
            isOk = false
            errorTitle = getString(R.string.valid_title_ordercarnumberregulations)
            errorMessage = getString(R.string.valid_message_ordercarnumberregulations)
        }
        // 注文者 日時 起
        if (isOk && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime.isNullOrBlank()) {
            isOk = false
            errorTitle = getString(R.string.valid_title_orderdatetime)
            errorMessage = getString(R.string.valid_message_orderdatetime)
        }
        // 注文者 日時 至
        if (isOk && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime.isNullOrBlank()) {
            isOk = false
            errorTitle = getString(R.string.valid_title_orderenddatetime)
            errorMessage = getString(R.string.valid_message_orderenddatetime)
        }
        // 注文者 日時 起・至 比較
        if (isOk && (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime!! >= args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime!!)) {
            isOk = false
            errorTitle = getString(R.string.valid_title_orderenddatetimeregulations)
            errorMessage = getString(R.string.valid_message_orderenddatetimeregulations)
        }
        // 注文者 利用ゴルフ場
        if (isOk && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.golfCourseOrder?.displayAddress.isNullOrBlank()) {
            isOk = false
            errorTitle = getString(R.string.valid_title_ordergolf)
            errorMessage = getString(R.string.valid_message_ordergolf)
        }
        // 注文者 乗車場所
        if (isOk && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress.isNullOrBlank()) {
            isOk = false
            errorTitle = getString(R.string.valid_title_orderpickuplocation)
            errorMessage = getString(R.string.valid_message_orderpickuplocation)
        }

        // A destination is required only when isSameLocation is exactly false.
        if (isOk && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation == false) {
            // 注文者 送迎場所_終着地
            if (isOk && args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination?.displayAddress.isNullOrBlank()) {
                isOk = false
                errorTitle = getString(R.string.valid_title_orderendlocation)
                errorMessage = getString(R.string.valid_message_orderendlocation)
            }
        }

        if (!isOk) {

            // The progress shown in startAcceptButtonActivity is dismissed only on failure. On
            // success it stays visible for orderRequest.
            Utils.dismissProgress()

            Utils.showErrorDialog(this, errorTitle, errorMessage, getString(R.string.btn_close), DialogInterface.OnClickListener { dialog, i ->
                endAcceptButton()
            })
        }

        return isOk
    }

}
