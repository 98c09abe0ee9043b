package jp.co.zalvetia.smart.Main.view.activity.taxi

import android.app.Activity
import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectCarTypeActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectNoOfPeopleActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectNoOfUnitActivity

class InputOrderInfoActivity : BaseActivity() {

    // どのカテゴリーで状態の変化が発生したのか、識別するためのもの
    enum class BusinessAreaCheckItem(var value: String) {

        // 車種
        CAR_TYPES(" 車種"),
        // 台数
        NUMBER_CARS("台数")
    }

    private var inputOrderInfoArgs: InputOrderInfoArgs? = null

    /**
     * Launchers are registered in property initializers because AndroidX only accepts
     * registerForActivityResult before the activity reaches STARTED. Moving them into a click
     * handler would throw.
     */
    private var inputTextActivityForEnglishNameLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.let { intent ->
                    LogUtils().d("RESULT_OK")

                    // 戻りの値を設定する
                    val resultArgs = intent.getSerializableExtra("InputTextActivity.SendData") as InputTextActivity.Args
                    // Writing the result assumes inputOrderInfoArgs and its orderDispatchRequest
                    // were set before this screen was opened.
                    inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.passenger.englishName =
                        resultArgs.initialText
                    findViewById<TextView>(R.id.full_name_english_textview).text = resultArgs.initialText
                }
            }
        }

    private val carTypeSelectActivityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result?.resultCode == Activity.RESULT_OK) {
                result.data?.let { intent ->
                    // 戻り値を設定する
                    val resultArgs = intent.getSerializableExtra("SelectCarTypeActivity.ResultArgs")
                    resultArgs?.let { r ->
                        val receivedArgs = r as SelectCarTypeActivity.ResultArgs
                        // Clearing before adding keeps carTypes at a single id, which findCarType
                        // relies on.
                        inputOrderInfoArgs?.orderDispatchRequest?.orderDispatch?.carTypes?.clear()
                        inputOrderInfoArgs?.orderDispatchRequest?.orderDispatch?.carTypes?.add(receivedArgs.selectedTaxiCarType!!.taxiOrderingCarTypeId)

                        // Passing the category tells checkBusinessArea which choice changed, so it
                        // can react to that item.
                        checkBusinessArea(BusinessAreaCheckItem.CAR_TYPES)
                    }
                }
            }
        }

    private var unitLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result?.resultCode == Activity.RESULT_OK) {
                result.data?.let { intent ->
                    // 戻り値を設定する
                    val resultArgs = intent.getSerializableExtra("SelectNoOfUnitActivity.SendData")
                    resultArgs?.let { r ->
                        val receivedArgs = r as SelectNoOfUnitActivity.UnitSelectArgs
                        inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.numberCars = receivedArgs.unitType
                        checkBusinessArea(BusinessAreaCheckItem.NUMBER_CARS)
                    }
                }
            }
        }

    private var peopleLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result?.resultCode == Activity.RESULT_OK) {
                result.data?.let { intent ->
                    // 戻り値を設定する
                    val resultArgs = intent.getSerializableExtra("SelectNoOfPeopleActivity.PeopleSelectActivityResult")
                        ?: return@registerForActivityResult

                    val receivedArgs = resultArgs as SelectNoOfPeopleActivity.PeopleSelectActivityResult
                    inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.passenger.numberPassenger =
                        receivedArgs.numberPassenger

                    // A changed passenger count only redraws the order; unlike car type and car
                    // count, it does not go through checkBusinessArea.
                    showOrder()
                }
            }
        }

    /**
     * アルファベット氏名入力
     */
    private fun startInputTextActivityForFullNameEnglish() {
        LogUtils().d()

        // 次画面に送るパラメータを設定する
        val args = InputTextActivity.Args(1)
        args.firstFlag = true
        args.settingNumber = Constans.INPUT_TEXT_TYPE.ALPHABET_NAME
        // A missing English name is sent as an empty string, so the input screen always receives
        // text.
        args.initialText = this.inputOrderInfoArgs?.orderDispatchRequest!!.orderDispatch.passenger.englishName ?: ""
        args.textHint = getString(R.string.airporttransfer_usernameenglish_label_example)
        args.explanation = getString(R.string.airporttransfer_usernameenglish_label_explain)
        args.typeName = "CallTaxi"
        args.headerType = Constans.HEADER_TYPE.TAXI
        args.headerTitle = getString(R.string.full_name_english)

        // 次画面を起動する
        val intent = Intent(this, InputTextActivity::class.java)
        intent.putExtra("InputTextActivity.SendData", args)
        inputTextActivityForEnglishNameLauncher.launch(intent)
    }

    /**
     * 車種入力
     */
    private fun setCarSelectLayoutOnClickListener(carSelectLayout: LinearLayout) {
        carSelectLayout.setOnSingleClickListener {
            // 次画面に送るパラメータを設定する
            val args = SelectCarTypeActivity.StartArgs()
            args.typeName = "CallTaxi"
            // Only the first company code is sent, so companyCodes must be non-empty here.
            args.companyCode = this.inputOrderInfoArgs?.orderDispatchRequest!!.orderDispatch.companyCodes[0]
            args.carTypes = this.inputOrderInfoArgs?.carTypeResponse!!
            args.headerType = Constans.HEADER_TYPE.TAXI

            // 次画面を起動する
            val intent = Intent(this@InputOrderInfoActivity, SelectCarTypeActivity::class.java)
            intent.putExtra("SelectCarTypeActivity.StartArgs", args)
            carTypeSelectActivityLauncher.launch(intent)
        }
    }

    private fun setUnitRowOnClickListener(unitRow: LinearLayout) {
        unitRow.setOnSingleClickListener {
            // 次画面に送るパラメータを設定する
            val args = SelectNoOfUnitActivity.UnitSelectArgs(1)
            args.firstFlag = true
            // The maximum car count comes from the master entry for the first company code. That
            // company must exist in the master list, or the !! after find throws.
            args.numberMaxCar = ActivityList.getMaster(this@InputOrderInfoActivity).response!!.taxiCompanies!!.find { taxiCompany ->
                taxiCompany.taxiCompanyCode == this@InputOrderInfoActivity.inputOrderInfoArgs?.orderDispatchRequest!!.orderDispatch.companyCodes[0]
            }!!.numberMaxCar
            args.unitType = this@InputOrderInfoActivity.inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.numberCars
            args.explanation = getString(R.string.taxi_numbercar_label_explain)
            args.headerType = Constans.HEADER_TYPE.TAXI

            // 次画面を起動する
            val intent = Intent(this@InputOrderInfoActivity, SelectNoOfUnitActivity::class.java)
            intent.putExtra("SelectNoOfUnitActivity.SendData", args)
            unitLauncher.launch(intent)
        }
    }

    private fun setPeopleRowOnClickListener(peopleRow: LinearLayout) {
        peopleRow.setOnSingleClickListener {
            // 次画面に送るパラメータを値を設定する
            val args = SelectNoOfPeopleActivity.PeopleSelectArgs(1)
            args.numberCars = this@InputOrderInfoActivity.inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.numberCars
            // The passenger screen's capacity depends on the currently selected car type, so a car
            // type must be chosen before this row is used.
            args.capacity = this@InputOrderInfoActivity.findCarType().passengerUpperLimit
            args.defaultNumberOfPassenger = this@InputOrderInfoActivity.inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.passenger.numberPassenger
            args.explanation = getString(R.string.taxi_numberpassenger_label_explain)
            args.headerType = Constans.HEADER_TYPE.TAXI

            // 次画面を起動する
            val intent = Intent(this@InputOrderInfoActivity, SelectNoOfPeopleActivity::class.java)
            intent.putExtra("SelectNoOfPeopleActivity.SendData", args)
            peopleLauncher.launch(intent)
        }
    }

    private fun findCarType(): GetCarTypesResult.TaxiOrderingCarTypes {
        return this.inputOrderInfoArgs!!.carTypeResponse!!.taxiOrderingCarTypes!!.find {
            // The selected car type is always carTypes.first(). The car type launcher keeps that
            // list at exactly one id, and that id must be present in carTypeResponse or the !!
            // throws.
            it.taxiOrderingCarTypeId == this.inputOrderInfoArgs!!.orderDispatchRequest!!.orderDispatch.carTypes.first()
        }!!
    }

    companion object

}
