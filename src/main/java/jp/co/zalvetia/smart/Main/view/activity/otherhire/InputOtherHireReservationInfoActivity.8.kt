package jp.co.zalvetia.smart.Main.view.activity.otherhire

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.widget.TextView
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetHireFeeManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetHireFeeRequest
import jp.co.zalvetia.smart.Main.model.api.GetHireFeeResult
import jp.co.zalvetia.smart.Main.model.api.common.Location
import java.io.Serializable

class InputOtherHireReservationInfoActivity : BaseActivity() {

    /**
     * Serializable so it can be carried in an Intent or Bundle under KEY.
     */
    class Result : Serializable {
        companion object {
            const val KEY : String = "InputOtherHireReservationInfoActivity.Result"
        }
        var orderId : String = ""
    }

    companion object

    /** Activity引数(最初にこの値を元に色々設定して利用) */
    private var args : Args? = null
    private var isGetFee: Boolean = false
    /** 処理中フラグ */
    private var isNowProcessing = false

    /**
     * 迎車料金仮算定
     */
    private fun getFee() {
        LogUtils().d()

        // Shown here and dismissed in getHireFeeCallback once the request finishes.
        Utils.showProgress( this, layoutInflater )

        val pref: SharedPreferences = this
            .getSharedPreferences("MKtaxi", Context.MODE_PRIVATE);

        // リクエスト作成
        val requestParams = GetHireFeeRequest().apply {
            this.getHireFee.appCompanyCode = "000001"
            this.getHireFee.appKey = Utils.getAppKey(pref)
            // args and hireOrderDispatchRequest must be set before getFee runs; each !! throws if
            // either is null.
            this.getHireFee.taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
            this.getHireFee.orderType = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
            this.getHireFee.reserveDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
            this.getHireFee.endDatetime = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.endDatetime
            this.getHireFee.carTypeId = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId
            this.getHireFee.departureAddress = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.address
            this.getHireFee.departurePoint.location = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.locationPoint.location
            this.getHireFee.sameLocation = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation
            // Destination fields are only filled when pickup and drop-off differ; otherwise they
            // keep the request's defaults. In that case destination must be non-null, or the !!
            // below throws.
            if ( args!!.hireOrderDispatchRequest!!.hireOrderDispatch.isSameLocation == false ) {
                this.getHireFee.destinationAddress = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination?.address
                this.getHireFee.destinationPoint = Location()
                this.getHireFee.destinationPoint!!.location = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination!!.locationPoint.location
            }
            // A null option list stays null in the request instead of becoming an empty list, so
            // "no options" and "empty options" are sent differently.
            if ( args!!.hireOrderDispatchRequest!!.hireOrderDispatch.hireOptions == null ) {
                this.getHireFee.hireOptions = null
            } else {
                this.getHireFee.hireOptions = arrayListOf()
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.hireOptions?.forEach {
                    // Only hireOptionSettingId is copied from each dispatch option.
                    this.getHireFee.hireOptions!!.add(  GetHireFeeRequest.HireOptions().apply { this.hireOptionSettingId = it.hireOptionSettingId } )
                }
            }
        }

        // 迎車料金仮算定通信開始
        GetHireFeeManager( this, pref, requestParams, ::getHireFeeCallback )
            .startProcess( Constans.PROCESS_NAME.GET_HIRE_FEE, Constans.PROCESS_NAME.GET_HIRE_FEE )

    }

    /**
     * 迎車料金仮算定コールバック
     */
    private fun getHireFeeCallback(result: ConnectionHelper.Companion.Result<GetHireFeeResult>) {
        LogUtils().d(result.status.toString())

        // The fee callback may not run on the main thread, so the view updates, progress dismissal
        // and dialogs below are posted to the UI thread.
        runOnUiThread {
            val status = result.status
            val taxiCompanyCode = args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode

            var resultTitle: String = ""
            var resultMessage: String = ""

            var fee: GetHireFeeResult.GetHireFeeResponse? = null

            // 応答データからエラーコードを取得する。
            val errorCode: String = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value

            when (status) {
                ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                    // 結果判定
                    if (result.data == null || !result.data!!.success) {
                        // result.data なし or success=false → 断り文言
                        LogUtils().d("API処理失敗: errorCode = ${result.data?.errorCode}")
                        resultTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                        resultMessage = String.format(
                            getString(R.string.otherhire_fee_dialog_message),
                            Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                        )
                    } else if (result.data!!.response == null) {
                        // result.data.response なし → 断り文言
                        LogUtils().d("API処理成功:レスポンス無し")
                        resultTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                        resultMessage = String.format(
                            getString(R.string.otherhire_fee_dialog_message),
                            Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                        )
                    } else {
                        // 取得した料金を保持
                        LogUtils().d("API処理成功:")
                        // fee stays null unless the call succeeded, success is true and a response
                        // exists. Every other path shows the error dialog.
                        fee = result.data!!.response
                    }
                }
                ConnectionHelper.Companion.Result.Status.FAILED -> {
                    // HTTP Error
                    val httpResponseCode = ConnectionHelper.getResponseCode()
                    LogUtils().d("HTTPエラー401以外: $httpResponseCode")
                    resultTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                    resultMessage = String.format(
                        getString(R.string.otherhire_fee_dialog_message),
                        Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                    )
                }
                ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")
                    // ネット接続系エラーダイアログ表示
                    resultTitle = getString(R.string.common_dialog_title_connecterror)
                    resultMessage = getString(R.string.common_dialog_message_timeout)
                }
                else -> {
                }
            }

            // Progress is dismissed before either outcome, so neither the price update nor the
            // error dialog shows under the spinner.
            Utils.dismissProgress()

            // 迎車料金セット
            if (fee != null) {
                setFee(fee)
                // Cleared once a fee is set, or when the error dialog is closed. Choosing Retry
                // leaves it unchanged.
                isGetFee = false
            } else {
                Utils.showErrorDialog(
                    this,
                    resultTitle, resultMessage,
                    getString( R.string.btn_close ),
                    DialogInterface.OnClickListener { d, _ ->
                        d.dismiss()
                        isGetFee = false
                    } ,
                    getString( R.string.btn_retry ),
                    DialogInterface.OnClickListener { _, _ -> getFee() } )
            }

        }

    }

    /**
     * 金額をセットする
     * @param getHireFee GetHireFeeResponse
     */
    private fun setFee( getHireFee: GetHireFeeResult.GetHireFeeResponse) {
        LogUtils().d()
        // 迎車料金設定
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare = getHireFee.totalFee.toInt()

        // 画面の配車料金を表示する
        displayPrice()

    }

    /**
     * 画面の配車料金表示
     */
    private fun displayPrice(){
        // A fare of 0 means no price and shows "-" instead of an amount.
        if ( args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare == 0 ) {
            // 料金が 0 の場合、単独表示
            findViewById<TextView>( R.id.singlePrice ).text =
                getString( R.string.lbl_yen,"-" )
        } else {
            // 料金を取得
            val fareText = "${String.format( "%,d",args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare )}"
            // ～より上表示
            findViewById<TextView>( R.id.singlePrice ).text =
                getString( R.string.lbl_yen_or_more, fareText )
        }
    }

    /**
     * 受付ボタンのクリックリスナーを登録
     * @param view View
     */
    private fun setAcceptButtonOnClickListener(view: TextView) {
        LogUtils().d()
        view.setOnSingleClickListener {
            startAcceptButtonActivity()
        }
    }

    /**
     * 受付ボタン処理終了
     */
    private fun endAcceptButton() {
        LogUtils().d()
        // 処理中フラグをOFFにする
        isNowProcessing = false
        LogUtils().d("クリック有効")
    }

    /**
     * 受付ボタン押下時の処理
     */
    private fun startAcceptButtonActivity() {
        LogUtils().d()
        /** 処理中チェック*/
        if (isNowProcessing) {
            // 処理中の場合、何もしない
            LogUtils().d("クリック無視")
            return
        }
        // 一旦処理中にする
        isNowProcessing = true
        LogUtils().d("クリック無効")
        // プログレス表示
        Utils.showProgress( this, layoutInflater, getString( R.string.title_quest_input_dialog ) )

        if (!isCheckInputData()) return

        // タクシー配車要求リクエストAPI呼び出し
        orderRequest()
    }

}
