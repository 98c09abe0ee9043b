package jp.co.zalvetia.smart.Main.view.activity.otherhire

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.Utils

class InputOtherHireReservationInfoActivity : BaseActivity() {
    private var args: Args? = null

    /**
     * 入力チェック
     */
    private fun isCheckInputData(): Boolean {
        LogUtils().d()

        // チェックOKの場合にtrue
        var isCheck = true
        // ダイアログ：タイトル
        var title = ""
        // ダイアログ：メッセージ
        var message = ""

        // お客様
        // お客様氏名
        if (isCheck) {
            // Assumes args and hireOrderDispatchRequest are already set. If either is null, the
            // `!!` throws instead of failing the check.
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName.isNullOrBlank()) {
                title = getString(R.string.valid_title_ordername)
                message = getString(R.string.valid_message_ordername)
                isCheck = false
            }
        }
        // お客様氏名(フリガナ)
        if (isCheck) {
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName.isNullOrBlank()) {
                title = getString(R.string.valid_title_ordernamekana)
                message = getString(R.string.valid_message_ordernamekana)
                isCheck = false
            }
        }
        // お客様電話番号
        if (isCheck) {
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2.isNullOrBlank()) {
                title = getString(R.string.valid_title_orderphonenumber)
                message = getString(R.string.valid_message_orderphonenumber)
                isCheck = false
            }
        }
        // お客様メールアドレス
        if (isCheck) {
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email.isNullOrBlank()) {
                title = getString(R.string.valid_title_ordermail)
                message = getString(R.string.valid_message_ordermail)
                isCheck = false
            }
        }

        // 車両
        // 車種
        if (isCheck) {
            // A value of -1 means no car type has been chosen.
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId == -1) {
                title = getString(R.string.valid_title_ordercartype)
                message = getString(R.string.valid_message_ordercartype)
                isCheck = false
            }
        }
        // 台数
        if (isCheck) {
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars == -1) {
                title = getString(R.string.valid_title_ordercarnumber)
                message = getString(R.string.valid_message_ordercarnumber)
                isCheck = false
            }
        }
        // 乗車人数
        if (isCheck) {
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger == -1) {
                title = getString(R.string.valid_title_orderpeoplenumber)
                message = getString(R.string.valid_message_orderpeoplenumber)
                isCheck = false
            }
        }
        // 乗車人数規定
        if (isCheck) {
            // Runs only after the car-count and passenger checks, so neither value is still -1.
            // The limit is the car type's maxPassengersCapacity times the number of cars: a
            // capacity of 4 with 2 cars allows 8 passengers, and 9 fails.
            if ((args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger)
                > (args!!.hireCarTypesObject!!.maxPassengersCapacity)
                    * (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars)
            ) {
                title = getString(R.string.valid_title_ordercarnumberregulations)
                message = getString(R.string.valid_message_ordercarnumberregulations)
                isCheck = false
            }
        }

        // ご利用
        // 利用日時
        if (isCheck) {
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime.isNullOrBlank()) {
                title = getString(R.string.valid_title_orderdatetime)
                message = getString(R.string.valid_message_orderdatetime)
                isCheck = false
            }
        }
        // 利用終了日時
        if (isCheck) {
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime.isNullOrBlank()) {
                title = getString(R.string.valid_title_orderenddatetime)
                message = getString(R.string.valid_message_orderenddatetime)
                isCheck = false
            }
        }
        // 利用終了日時規定
        if (isCheck) {
            // Compares the date strings as text, so the order is correct only when both use the
            // same fixed-width layout. An end equal to the start also fails, so the end must come
            // strictly after the start.
            if ((args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime)
                >= (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime)
            ) {
                title = getString(R.string.valid_title_orderenddatetimeregulations)
                message = getString(R.string.valid_message_orderenddatetimeregulations)
                isCheck = false
            }
        }

        // お迎え
        // 配車ポイント
        if (isCheck) {
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress.isNullOrBlank()) {
                title = getString(R.string.valid_title_orderpickuplocation)
                message = getString(R.string.valid_message_orderpickuplocation)
                isCheck = false
            }
        }

        // 行先
        // 配車ポイント
        if (isCheck) {
            // A destination is required only when isSameLocation is false. A null destination
            // counts as blank.
            if ((args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation == false) &&
                    (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination?.displayAddress
                            .isNullOrBlank())) {
                title = getString(R.string.valid_title_orderendlocation)
                message = getString(R.string.valid_message_orderendlocation)
                isCheck = false
            }
        }

        // The progress indicator is dismissed only on failure. On success it is left to the
        // caller. Closing the dialog calls endAcceptButton().
        if (!isCheck) {
            Utils.dismissProgress()
            Utils.showErrorDialog(this, title, message,
                getString(R.string.btn_close), { _, _ -> endAcceptButton() })
        }

        // Returns true only when every check passed.
        return isCheck
    }
}
