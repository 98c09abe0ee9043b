/*
 * Lets the user pick a hire car type, the number of cars, the passenger count and, for the
 * "GolfPack" type name, the golf bag count, before a hire order moves on to its next input step.
 * All choices live in the serializable Args, mostly in its hireOrderDispatchRequest, where -1 (or
 * null for golf bags) marks a value not yet chosen; that same Args object is saved and restored
 * when the activity is recreated. Each row opens a selection screen through its own result
 * launcher, and the result handlers write back into Args, clear the counts that depend on the
 * change, and refresh the rows and the accept button. Accepting checks the counts against the car
 * type's capacities, then calls the CheckHireOrderAvailable API, and on success opens the
 * follow-up screen chosen by typeName. An order id returned by that screen is passed back to this
 * screen's caller in Result, while going back returns RESULT_CANCELED.
 */
package jp.co.zalvetia.smart.Main.view.activity.common

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import java.io.File
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LangUtil
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.CheckHireOrderAvailableManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetCarTypesManager
import jp.co.zalvetia.smart.Main.controller.common.CommonFunction
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.CheckHireOrderAvailableRequest
import jp.co.zalvetia.smart.Main.model.api.CheckHireOrderAvailableResult
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesRequest
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult.GetCarTypesResponseObject
import jp.co.zalvetia.smart.Main.model.api.GetCarTypesResult.HireCarTypesObject
import jp.co.zalvetia.smart.Main.model.api.GetHireModelCourseResult.ResponseModelCourse
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.common.CommonArgs
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult.HireCompanies
import jp.co.zalvetia.smart.Main.view.activity.golfpack.InputGolfPackReservationInfoActivity
import jp.co.zalvetia.smart.Main.view.activity.otherhire.InputOtherHireReservationInfoActivity
import jp.co.zalvetia.smart.Main.view.activity.sightseeing.CheckSightseeingRouteActivity
import jp.co.zalvetia.smart.Main.view.activity.sightseeing.InputSightseeingReservationInfoActivity
import jp.co.zalvetia.smart.Main.view.activity.sightseeing.SelectSightseeingCourseActivity

/** 車種・台数・人数指定画面 */
class InputHireCarTypeActivity : BaseActivity() {
    /**
     * Payload returned to the caller under Result.KEY. orderId stays "" when the user leaves
     * through backActivity, and is copied from the follow-up screen's result when an order is
     * completed.
     */
    class Result : Serializable {
        companion object {
            const val KEY = "InputHireCarTypeActivity.Result"
        }
        var orderId: String = ""
    }
    /**
     * Input handed over by the caller under Args.KEY, and also the whole state that is saved in
     * BackUpData. Nearly every method here reads hireOrderDispatchRequest through !!, so the
     * caller must supply it.
     */
    class Args(id: Int) : CommonArgs.BaseArgs(id) {
        companion object {
            const val KEY = "InputHireCarTypeActivity.SendData"
        }
        override var activityID = id
        /**
         * Set to true in onSaveInstanceState and back to false at the end of onCreate.
         */
        var firstFlag = true
        /**
         * Chooses the behaviour of this screen: "GolfPack", "OtherHire" and "SightseeingHire"
         * select the explanation texts, the button colours, whether the golf bag row is used and
         * which screen follows. Any other value gets none of these branches.
         */
        var typeName = ""
        /**
         * Passed to the tab header and to the car, unit and people selection screens. The golf bag
         * screen gets GOLF_PACK instead.
         */
        var headerType = Constans.HEADER_TYPE.NOTHING_COLOR
        var hireOrderDispatchRequest: HireOrderDispatchRequest? = null
        /**
         * Car type chosen in SelectCarTypeActivity. Null means none is chosen yet, which blanks
         * the car info and starts the dependent rows disabled. Its maxPassengersCapacity and
         * maxLuggareCapacity feed the capacity checks in isCheckInputData.
         */
        var hireCarTypesObject: HireCarTypesObject? = null

        /**
         * Shown as-is in the explanation TextView when the screen is built.
         */
        var explanation: String? = null

        /**
         * Filled by getCarTypesCallback on a successful fetch and handed whole to
         * SelectCarTypeActivity. It is replaced each time the car row is tapped.
         */
        var carTypeResponse: GetCarTypesResponseObject? = null

        /**
         * Only passed on to InputSightseeingReservationInfoActivity.
         */
        var modelCourse: ResponseModelCourse? = null
    }
    /**
     * Wraps args for the saved-instance Bundle. The presence of its KEY is how
     * restoreInstanceState tells a recreation apart from a fresh start.
     */
    class BackUpData : Serializable {
        companion object {
            const val KEY = "InputHireCarTypeActivity.BackUp"
        }
        var args: Args? = null
    }

    /**
     * Assigned by restoreInstanceState at the start of onCreate. Every other method reads it, so
     * nothing may use it before that call.
     */
    private lateinit var args: Args

    override fun onCreate(savedInstanceState: Bundle?) {
        LogUtils().d(if (savedInstanceState == null) "first" else "restore")
        super.onCreate(savedInstanceState)

        // Must run before setTabHeader and the display methods because they read args. Reading a
        // lateinit property before it is assigned throws.
        restoreInstanceState(savedInstanceState)
        setContentView(R.layout.input_hire_car_type_layout)
        setTabHeader(getString(R.string.input_hire_car_type), args.headerType)
        CommonFunction.menuHide(this)

        //戻るボタン
        backButton.setOnSingleClickListener {
            // The header back button goes through the overridden onBackPressed, so both ways out
            // end in backActivity.
            onBackPressed()
        }

        //補足テキスト
        val explanation: TextView = findViewById(R.id.explanation)
        // A null explanation leaves the TextView empty.
        explanation.text = args.explanation

        // Row1
        val carSelect:LinearLayout =findViewById(R.id.carSelect)
        setCarSelectOnClickListener(carSelect)
        // On a fresh start resetInputData has cleared hireCarTypesObject, so this shows the
        // no_image placeholder and empty texts.
        displayCarType()

        // Row2
        val unitRow:LinearLayout =findViewById(R.id.unitRow)
        setUnitRowOnClickListener(unitRow)
        // On a fresh start numberCars was just reset to -1, so the car count starts at 1. A
        // restored count is kept. The row stays disabled until a car type is chosen.
        if (args.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars == -1) {
            initNumberCar()
        }
        // The car, passenger and golf bag rows start disabled here unless a car type was already
        // chosen before the screen was rebuilt.
        val isCarTypeChosen = args.hireCarTypesObject != null
        displayNumberCar(isCarTypeChosen)

        // Row3
        val peopleRow:LinearLayout =findViewById(R.id.peopleRow)
        setPeopleRowOnClickListener(peopleRow)
        displayNumberPassenger(isCarTypeChosen)

        // Row4
        val golfbagRow:LinearLayout =findViewById(R.id.golfbagRow)
        // Only the golf pack flow wires up and shows the golf bag row. For other types the row is
        // INVISIBLE, so it still takes its space in the layout, and no click listener is set on
        // it.
        if (args.typeName == "GolfPack") {
            setGolfbagRowOnClickListener(golfbagRow)
            displayNumberGolfBag(isCarTypeChosen)
            golfbagRow.visibility = View.VISIBLE
        } else {
            golfbagRow.visibility = View.INVISIBLE
        }

        // 確定
        val acceptButton : TextView = findViewById(R.id.acceptButton)
        setAcceptButtonOnClickListener(acceptButton)
        // On a fresh start carTypeId is -1, so the button starts disabled. A restored state with
        // all values set starts it enabled.
        startAcceptButtonEnabled()
        // Cleared after the first build. onSaveInstanceState sets it back to true on the saved
        // args.
        args.firstFlag = false
    }

    private fun setDebugData() {
        LogUtils().d()
        if (args.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId == -1) {
            // デフォルトの車種情報を設定
            if (args.typeName == "OtherHire") {
                if (args.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode == "260001") {
                    args.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId = 5201
                    args.hireCarTypesObject = HireCarTypesObject()
                    args.hireCarTypesObject!!.hireCarTypeId = 5201
                    args.hireCarTypesObject!!.hireCarTypeName = "アルファード"
                    args.hireCarTypesObject!!.imageUrl = "img/cartypes/al.png"
                    args.hireCarTypesObject!!.priceOrverwriteText = null
                    args.hireCarTypesObject!!.hireCarTypeGradeId = 2
                    args.hireCarTypesObject!!.hireCarTypeGradeName = "ビジネス"
                    args.hireCarTypesObject!!.maxPassengersCapacity = 6
                    args.hireCarTypesObject!!.maxLuggareCapacity = 4
                }
                else {
                    args.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId = 3201
                    args.hireCarTypesObject = HireCarTypesObject()
                    args.hireCarTypesObject!!.hireCarTypeId = 3201
                    args.hireCarTypesObject!!.hireCarTypeName = "クラウンHV"
                    args.hireCarTypesObject!!.imageUrl = "img/cartypes/crown_hv_west.png"
                    args.hireCarTypesObject!!.priceOrverwriteText = null
                    args.hireCarTypesObject!!.hireCarTypeGradeId = 2
                    args.hireCarTypesObject!!.hireCarTypeGradeName = "ビジネス"
                    args.hireCarTypesObject!!.maxPassengersCapacity = 4
                    args.hireCarTypesObject!!.maxLuggareCapacity = 3
                }
            }
            else if (args.typeName == "GolfPack") {
                if (args.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode == "260001") {
                    args.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId = 5201
                    args.hireCarTypesObject = HireCarTypesObject()
                    args.hireCarTypesObject!!.hireCarTypeId = 5201
                    args.hireCarTypesObject!!.hireCarTypeName = "アルファード・ヴェルファイア"
                    args.hireCarTypesObject!!.imageUrl = "img/cartypes/al.png"
                    args.hireCarTypesObject!!.priceOrverwriteText = null
                    args.hireCarTypesObject!!.hireCarTypeGradeId = 2
                    args.hireCarTypesObject!!.hireCarTypeGradeName = "ビジネス"
                    args.hireCarTypesObject!!.maxPassengersCapacity = 6
                    args.hireCarTypesObject!!.maxLuggareCapacity = 3
                }
                else {
                    args.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId = 3201
                    args.hireCarTypesObject = HireCarTypesObject()
                    args.hireCarTypesObject!!.hireCarTypeId = 3201
                    args.hireCarTypesObject!!.hireCarTypeName = "クラウンHV"
                    args.hireCarTypesObject!!.imageUrl = "img/cartypes/crown_hv_west.png"
                    args.hireCarTypesObject!!.priceOrverwriteText = null
                    args.hireCarTypesObject!!.hireCarTypeGradeId = 2
                    args.hireCarTypesObject!!.hireCarTypeGradeName = "ビジネス"
                    args.hireCarTypesObject!!.maxPassengersCapacity = 3
                    args.hireCarTypesObject!!.maxLuggareCapacity = 1
                }
            }
            else if (args.typeName == "SightseeingHire") {
                if (args.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode == "260001") {
                    args.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId = 5201
                    args.hireCarTypesObject = HireCarTypesObject()
                    args.hireCarTypesObject!!.hireCarTypeId = 5201
                    args.hireCarTypesObject!!.hireCarTypeName = "アルファード・ヴェルファイア"
                    args.hireCarTypesObject!!.imageUrl = "img/cartypes/al.png"
                    args.hireCarTypesObject!!.priceOrverwriteText = null
                    args.hireCarTypesObject!!.hireCarTypeGradeId = 2
                    args.hireCarTypesObject!!.hireCarTypeGradeName = "ビジネス"
                    args.hireCarTypesObject!!.maxPassengersCapacity = 6
                    args.hireCarTypesObject!!.maxLuggareCapacity = 4
                }
                else {
                    args.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId = 3201
                    args.hireCarTypesObject = HireCarTypesObject()
                    args.hireCarTypesObject!!.hireCarTypeId = 3201
                    args.hireCarTypesObject!!.hireCarTypeName = "クラウンHV"
                    args.hireCarTypesObject!!.imageUrl = "img/cartypes/crown_hv_west.png"
                    args.hireCarTypesObject!!.priceOrverwriteText = null
                    args.hireCarTypesObject!!.hireCarTypeGradeId = 2
                    args.hireCarTypesObject!!.hireCarTypeGradeName = "ビジネス"
                    args.hireCarTypesObject!!.maxPassengersCapacity = 4
                    args.hireCarTypesObject!!.maxLuggareCapacity = 3
                }
            }
        }
        if (args.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars == -1) {
            args.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars = 1
        }
        if (args.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger == -1) {
            args.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger = 1
        }
        if (args.typeName == "GolfPack") {
            if (args.hireOrderDispatchRequest!!.hireOrderDispatch.numberGolfBag == null) {
                args.hireOrderDispatchRequest!!.hireOrderDispatch.numberGolfBag = 1
            }
        }
        displayCarType()
        displayNumberCar(true)
        displayNumberPassenger(true)
        if (args.typeName == "GolfPack") {
            displayNumberGolfBag(true)
        }
        startAcceptButtonEnabled()
        nextActivity()
    }

    /**
     * Returns an empty HireCompanies when the master has no response or no company list. Otherwise
     * it expects an entry whose companyCode equals the given code, and the !! throws a
     * NullPointerException if there is none.
     */
    private fun findHireCompanyMaster(companyCode: String) : HireCompanies {
        LogUtils().d()
        val masterResult = ActivityList.getMaster(this).response
        val hireCompanies = masterResult?.hireCompanies ?: return HireCompanies()
        return hireCompanies.find { it.companyCode == companyCode }!!
    }

    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d()
        // A bundle without BackUpData.KEY is handled like a fresh start. The caller's Args are
        // read from the Intent and every choice is cleared, so counts the caller set are
        // discarded.
        if (savedInstanceState == null || !savedInstanceState.keySet().contains(BackUpData.KEY)) {
            // Requires the caller to have put an Args extra under Args.KEY. A missing extra makes
            // this cast of null throw.
            args = getIntent().getSerializableExtra(Args.KEY) as Args
            resetInputData()
        }
        else {
            //リストアイベントなどでActivity起動状態からの復旧時に呼び出される
            val data = savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            // The restored args carry the choices made before recreation, so the display calls in
            // onCreate show them again. onSaveInstanceState always fills args, which the !! relies
            // on.
            args = data.args!!
        }
    }

    /**
     * Puts every choice into its not-chosen state: -1 for car type, car count and passengers, null
     * for golf bags, and no car type object. These are the values that startAcceptButtonEnabled,
     * isCheckInputData and the display methods test for.
     */
    private fun resetInputData() {
        LogUtils().d()
        // 入力情報のリセット
        args.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId = -1
        args.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars = -1
        args.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger = -1
        args.hireOrderDispatchRequest!!.hireOrderDispatch.numberGolfBag = null
        args.hireCarTypesObject = null
    }

    /**
     * Builds the car type request from the app key, the order's taxi company code and order type,
     * the current language code and the given time. GetCarTypesManager runs it and hands the
     * result to getCarTypesCallback with the same time and callback, so a retry repeats the call
     * unchanged.
     */
    private fun getCarTypes(reservationDateTime: String, onSuccessCallback: () -> Unit) {
        LogUtils().d()
        val sharedPreferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val request = GetCarTypesRequest()
        request.getCarTypes.appKey = Utils.getAppKey(sharedPreferences)
        request.getCarTypes.companyCode = args.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        request.getCarTypes.orderType = args.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
        request.getCarTypes.languageCode =  LangUtil().GetLanguageCode()
        request.getCarTypes.reserveDatetime = reservationDateTime
        val manager = GetCarTypesManager(this, sharedPreferences, request) { result ->
            getCarTypesCallback(result, reservationDateTime, onSuccessCallback)
        }
        manager.startProcess(Constans.PROCESS_NAME.GET_CAR_TYPES)
    }
    /**
     * Switches to the UI thread before touching views or dialogs, so it works whichever thread the
     * manager reports on. On success it stores the list and runs the caller's continuation. On
     * every failure it drops the progress and offers to leave the screen or to retry.
     */
    private fun getCarTypesCallback(result: ConnectionHelper.Companion.Result<GetCarTypesResult>, reservationDate: String, onSuccessCallback: () -> Unit) {
        LogUtils().d()
        val taxiCompanyCode = args.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        // Falls back to the OTHER_ERROR value when the result carries no data. It is read before
        // the switch so that the HTTP failure branch can still build a message without a body.
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        runOnUiThread {
            when (result.status) {
                ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                    LogUtils().d("HTTP成功:")
                    // The response must be non-null when success is true, as the !! requires. Only
                    // after it is stored does onSuccessCallback run, which opens the car list from
                    // carTypeResponse.
                    if (result.data!!.success) {
                        args.carTypeResponse = result.data!!.response!!
                        onSuccessCallback()
                    }
                    else {
                        LogUtils().d("API処理失敗: errorCode = ${result.data!!.errorCode}")
                        //API処理失敗時
                        val errorTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                        val errorMessage = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                        Utils.dismissProgress()
                        // Close finishes this screen and returns to the one before it. Retry shows
                        // the progress again and repeats getCarTypes with the same time and
                        // continuation.
                        Utils.showErrorDialog(
                            this, errorTitle, errorMessage,
                            // 閉じるを押下した場合、処理前の画面に戻る
                            getString(R.string.btn_close), {_,_ ->
                                finish()
                            },
                            // 再試行を押下した場合、車種取得を再度実行
                            getString(R.string.btn_retry), {_,_ ->
                                Utils.showProgress(this, layoutInflater)
                                getCarTypes(reservationDate, onSuccessCallback)
                            }
                        )
                    }
                }
                ConnectionHelper.Companion.Result.Status.FAILED -> {
                    // The HTTP code is only logged. The dialog texts come from errorCode, which is
                    // the OTHER_ERROR value unless the failed result still carried data.
                    val responseCode = ConnectionHelper.getResponseCode()
                    LogUtils().d("HTTPエラー: $responseCode")
                    Utils.dismissProgress()
                    Utils.showErrorDialog(
                        this,
                        Utils.getErrorTitle(this, taxiCompanyCode, errorCode),
                        Utils.getErrorMessage(this, taxiCompanyCode, errorCode),
                        // 終了を押下した場合、処理前の画面に戻る
                        getString(R.string.btn_exit), {_,_ ->
                            finish()
                        },
                        // 再試行を押下した場合、車種取得を再度実行
                        getString(R.string.btn_retry), {_,_ ->
                            Utils.showProgress(this, layoutInflater)
                            getCarTypes(reservationDate, onSuccessCallback)
                        }
                    )
                }
                ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")
                    //タイムアウト時
                    Utils.dismissProgress()
                    // A timeout uses fixed connection-error strings rather than an error code
                    // lookup.
                    val title = getString(R.string.common_dialog_title_connecterror)
                    val message = getString(R.string.common_dialog_message_timeout)
                    Utils.showErrorDialog(
                        this, title, message,
                        // 終了を押下した場合、処理前の画面に戻る
                        getString(R.string.btn_exit), {_,_ ->
                            finish()
                        },
                        // 再試行を押下した場合、車種取得を再度実行
                        getString(R.string.btn_retry), {_,_ ->
                            Utils.showProgress(this, layoutInflater)
                            getCarTypes(reservationDate, onSuccessCallback)
                        }
                    )
                }
            }
        }
    }

    private fun setCarSelectOnClickListener(carSelect: LinearLayout) {
        LogUtils().d()
        // Each tap fetches a fresh car type list for the order's reservation time.
        // SelectCarTypeActivity opens only after that fetch succeeds.
        carSelect.setOnSingleClickListener {
            // 車種一覧取得
            Utils.showProgress(this, layoutInflater)
            val reserveDatetime = args.hireOrderDispatchRequest!!.hireOrderDispatch.reserveDatetime
            getCarTypes(reserveDatetime) {
                startCarSelectActivity()
            }
        }
    }
    /**
     * Requires carTypeResponse, which getCarTypesCallback sets just before calling this. The extra
     * key string must match the one SelectCarTypeActivity reads.
     */
    internal fun startCarSelectActivity() {
        LogUtils().d()
        val data = SelectCarTypeActivity.StartArgs()
        data.typeName = args.typeName
        data.companyCode = args.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        data.carTypes = args.carTypeResponse!!
        data.headerType = args.headerType
        val intent = Intent(this, SelectCarTypeActivity::class.java)
        intent . putExtra ("SelectCarTypeActivity.StartArgs", data as Serializable)
        carSelectLauncher.launch(intent)
    }

    /**
     * The launchers are property initializers, so registerForActivityResult runs while the
     * activity is constructed. The Activity Result API requires registration before the activity
     * reaches STARTED.
     */
    private val carSelectLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
        if (result != null && result.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            // There's a result
            val data = result.data
            if (data != null) {
                val resultData = data.getSerializableExtra("SelectCarTypeActivity.ResultArgs") as SelectCarTypeActivity.ResultArgs?
                if (resultData != null) {
                    // Only a different car type changes anything. Switching from type A to type B
                    // with 2 cars and 5 passengers leaves 1 car, no passenger count and, for golf
                    // packs, no bag count, so the accept button stays disabled until those are
                    // entered again. Picking the same type keeps every count.
                    if (args.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId != resultData.selectedHireCarType!!.hireCarTypeId) {
                        // 車種選択時のみ台数をリセット
                        args.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId = resultData.selectedHireCarType!!.hireCarTypeId
                        args.hireCarTypesObject = resultData.selectedHireCarType
                        displayCarType()
                        initNumberCar()
                        displayNumberCar(true)
                        // Passenger and bag counts are cleared because the per-car capacities
                        // belong to the old car type, and a kept count could exceed the new
                        // limits.
                        args.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger = -1
                        displayNumberPassenger(true)
                        if (args.typeName == "GolfPack") {
                            args.hireOrderDispatchRequest!!.hireOrderDispatch.numberGolfBag = null
                            displayNumberGolfBag(true)
                        }
                        startAcceptButtonEnabled()
                    }
                }
            }
        }
    }

    private fun displayCarType() {
        LogUtils().d()
        // 画像
        val carImage: ImageView = findViewById(R.id.carImage)
        // With no car type chosen, the placeholder image is shown.
        if (args.hireCarTypesObject == null) {
            carImage.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.no_image))
        } else {
            // When imageUrl is null or the file is not in local storage, the ImageView is left
            // unchanged, so whatever image or placeholder was shown before stays.
            if (args.hireCarTypesObject!!.imageUrl != null) {
                val filesDir = ContextWrapper(this).filesDir.toString()
                // The image is read from filesDir/Resources/HireCarTypes/<taxiCompanyCode>/ plus
                // the file name Utils.getFileNameOfUrl returns for imageUrl. This screen only
                // reads the file, it never fetches it.
                val path = filesDir + "/Resources/HireCarTypes/" + args.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode + "/" + Utils.getFileNameOfUrl(args.hireCarTypesObject!!.imageUrl!!)
                val file = File(path)
                if (file.exists()) {
                    val uri = Uri.parse(path)
                    carImage.setImageURI(uri)
                }
            }
        }
        // 情報テキスト
        val infoText: AppCompatTextView = findViewById(R.id.infoText)
        if (args.hireCarTypesObject == null) {
            infoText.text = ""
        } else {
            // A held car type object whose id is still -1 shows text_not_specified. In this screen
            // carSelectLauncher always sets the id and the object together.
            if (args.hireOrderDispatchRequest!!.hireOrderDispatch.carTypeId == -1) {
                infoText.text = getString(R.string.text_not_specified)
            } else {
                infoText.text = args.hireCarTypesObject!!.hireCarTypeName
            }
        }
        // 定員テキスト
        val capacityText: AppCompatTextView = findViewById(R.id.capacityText)
        if (args.hireCarTypesObject == null) {
            capacityText.text = ""
        } else {
            val text = getString(R.string.text_max_people)
            // Fills the text_max_people format with the car's passenger capacity, e.g. 4.
            capacityText.text = String.format(text, args.hireCarTypesObject!!.maxPassengersCapacity)
        }
        // 荷制テキスト
        val shipperText: AppCompatTextView = findViewById(R.id.shipperText)
        if (args.hireCarTypesObject == null) {
            shipperText.text = ""
        } else {
            val text = getString(R.string.text_baggage_limit)
            // Fills the text_baggage_limit format with the car's luggage capacity, e.g. 3.
            shipperText.text = String.format(text, args.hireCarTypesObject!!.maxLuggareCapacity)
        }
    }

    private fun setUnitRowOnClickListener(unitRow: LinearLayout) {
        LogUtils().d()
        unitRow.setOnSingleClickListener {
            startUnitRowActivity()
        }
    }
    private fun startUnitRowActivity() {
        LogUtils().d()
        // Sends the current car count as the preselected value and the company's maximum car
        // count, together with the type-specific explanation.
        val data = SelectNoOfUnitActivity.UnitSelectArgs(1)
        data.firstFlag = true
        data.unitType = args.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars
        data.headerType = args.headerType
        when (args.typeName) {
            "SightseeingHire" -> {
                data.explanation = getString(R.string.sightseeinghire_numbercar_label_explain)
            }
            "OtherHire" -> {
                data.explanation = getString(R.string.otherhire_numbercar_label_explain)
            }
            "GolfPack" -> {
                data.explanation = getString(R.string.golfpack_numbercar_label_explain)
            }
        }
        // Looked up in the hire company master for this order's taxi company. With no master
        // loaded, findHireCompanyMaster returns an empty HireCompanies, so this is that class's
        // default value.
        val numberMaxCar = findHireCompanyMaster(args.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode).numberMaxCar
        data.numberMaxCar = numberMaxCar
        val intent = Intent(this, SelectNoOfUnitActivity::class.java)
        intent . putExtra ("SelectNoOfUnitActivity.SendData", data as Serializable)
        unitLauncher.launch(intent)
    }

    private val unitLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
        if (result != null && result.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            // There's a result
            result.data?.let { intent ->
                val data = intent.getSerializableExtra ("SelectNoOfUnitActivity.SendData") as SelectNoOfUnitActivity.UnitSelectArgs? ?: return@let
                // Only a changed car count clears passengers and golf bags, because their limits
                // are per-car capacity times car count. With capacity 4, 3 cars allow 12
                // passengers; dropping to 2 cars allows only 8, so the old count is cleared
                // instead of being kept.
                if (args.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars != data.unitType) {
                    args.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars = data.unitType
                    displayNumberCar(true)
                    args.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger = -1
                    displayNumberPassenger(true)
                    if (args.typeName == "GolfPack") {
                        args.hireOrderDispatchRequest!!.hireOrderDispatch.numberGolfBag = null
                        displayNumberGolfBag(true)
                    }
                    startAcceptButtonEnabled()
                }
            }
        }
    }

    /**
     * Enables or disables the row and shows or hides its edit icon. It then shows the count
     * followed by lbl_unitText, e.g. 2 becomes "2" plus that label, or empty text while the count
     * is -1.
     */
    private fun displayNumberCar(isEnabled: Boolean) {
        LogUtils().d()
        if (isEnabled) {
            val unitRow:LinearLayout =findViewById(R.id.unitRow)
            unitRow.isEnabled = true
            val unitEdit: ImageView = findViewById(R.id.unitEdit)
            unitEdit.visibility = View.VISIBLE
        }
        else {
            val unitRow:LinearLayout =findViewById(R.id.unitRow)
            unitRow.isEnabled = false
            val unitEdit: ImageView = findViewById(R.id.unitEdit)
            unitEdit.visibility = View.INVISIBLE
        }
        if (args.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars == -1) {
            val carCount: AppCompatTextView = findViewById(R.id.carCount)
            carCount.text = ""
        }
        else {
            val carCount: AppCompatTextView = findViewById(R.id.carCount)
            carCount.text = args.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars.toString() + getString(R.string.lbl_unitText)
        }
    }

    /**
     * 1 is the default car count after a fresh start or a new car type, so the count is set
     * whenever a car type exists.
     */
    private fun initNumberCar() {
        LogUtils().d()
        args.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars = 1
    }

    private fun setPeopleRowOnClickListener(peopleRow: LinearLayout) {
        LogUtils().d()
        peopleRow.setOnSingleClickListener {
            startPeopleRowActivity()
        }
    }
    /**
     * Requires hireCarTypesObject. The people row is only enabled once a car type is held. Passes
     * the per-car capacity, the car count and the current passenger count, which is -1 while none
     * is chosen.
     */
    private fun startPeopleRowActivity() {
        LogUtils().d()
        val data = SelectNoOfPeopleActivity.PeopleSelectArgs(1)
        data.capacity = args.hireCarTypesObject!!.maxPassengersCapacity
        data.numberCars = args.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars
        data.defaultNumberOfPassenger = args.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger
        data.headerType = args.headerType
        when (args.typeName) {
            "SightseeingHire" -> {
                data.explanation = getString(R.string.sightseeinghire_numberpassenger_label_explain)
            }
            "OtherHire" -> {
                data.explanation = getString(R.string.otherhire_numberpassenger_label_explain)
            }
            "GolfPack" -> {
                data.explanation = getString(R.string.golfpack_numberpassenger_label_explain)
            }
        }
        val intent = Intent(this, SelectNoOfPeopleActivity::class.java)
        intent . putExtra ("SelectNoOfPeopleActivity.SendData", data as Serializable)
        peopleLauncher.launch(intent)
    }

    private val peopleLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
        if (result != null && result.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            // There's a result
            result.data?.let { intent ->
                val data = intent.getSerializableExtra ("SelectNoOfPeopleActivity.PeopleSelectActivityResult") as SelectNoOfPeopleActivity.PeopleSelectActivityResult? ?: return@let
                // The passenger count is overwritten with no other reset, since no other value
                // depends on it. Only the row and the button are refreshed.
                args.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger = data.numberPassenger
                displayNumberPassenger(true)
                startAcceptButtonEnabled()
            }
        }
    }

    /**
     * Same row handling as displayNumberCar. The count is followed by lbl_passengers_count, and
     * the text is empty while it is -1.
     */
    private fun displayNumberPassenger(isEnabled: Boolean) {
        LogUtils().d()
        if (isEnabled) {
            val peopleRow:LinearLayout =findViewById(R.id.peopleRow)
            peopleRow.isEnabled = true
            val peopleEdit: ImageView = findViewById(R.id.peopleEdit)
            peopleEdit.visibility = View.VISIBLE
        }
        else {
            val peopleRow:LinearLayout =findViewById(R.id.peopleRow)
            peopleRow.isEnabled = false
            val peopleEdit: ImageView = findViewById(R.id.peopleEdit)
            peopleEdit.visibility = View.INVISIBLE
        }
        if (args.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger == -1) {
            val orderMember: AppCompatTextView = findViewById(R.id.orderMember)
            orderMember.text = ""
        }
        else {
            val orderMember: AppCompatTextView = findViewById(R.id.orderMember)
            orderMember.text = args.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.numberPassenger.toString() + getString(R.string.lbl_passengers_count)
        }
    }

    private fun setGolfbagRowOnClickListener(golfbagRow: LinearLayout) {
        LogUtils().d()
        golfbagRow.setOnSingleClickListener {
            startGolfbagRowActivity()
        }
    }
    /**
     * Passes the per-car luggage capacity, the car count and the current bag count, which is null
     * while none is chosen. The header and explanation are set only for "GolfPack", the only type
     * whose golf bag row is wired up.
     */
    private fun startGolfbagRowActivity() {
        LogUtils().d()
        val data = SelectNoOfLuggageActivity.StartArgs()
        data.capacity = args.hireCarTypesObject!!.maxLuggareCapacity
        data.numberCars = args.hireOrderDispatchRequest!!.hireOrderDispatch.numberCars
        data.defaultLuggageCount = args.hireOrderDispatchRequest!!.hireOrderDispatch.numberGolfBag
        if (args.typeName == "GolfPack") {
            data.explanation = getString(R.string.golfpack_numbergolfbag_label_explain)
            data.headerType = Constans.HEADER_TYPE.GOLF_PACK
            data.headerTitle = getString(R.string.order_title_golf)
        }
        val intent = Intent(this, SelectNoOfLuggageActivity::class.java)
        intent . putExtra("SelectNoOfLuggageActivity.StartArgs", data as Serializable)
        golfbagLauncher.launch(intent)
    }
    private val golfbagLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
        if (result != null && result.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            // There's a result
            result.data?.let { intent ->
                val backData = intent.getSerializableExtra ("SelectNoOfLuggageActivity.ResultArgs") as SelectNoOfLuggageActivity.ResultArgs? ?: return@let
                // Stores the bag count and refreshes the row and button. No other value depends on
                // it.
                args.hireOrderDispatchRequest!!.hireOrderDispatch.numberGolfBag = backData.numberLuggage
                displayNumberGolfBag(true)
                startAcceptButtonEnabled()
            }
        }
    }

    /**
     * Same row handling as the other display methods. A null bag count shows empty text, and any
     * other count is followed by lbl_luggageText.
     */
    private fun displayNumberGolfBag(isEnabled: Boolean) {
        LogUtils().d()
        if (isEnabled) {
            val golfbagRow:LinearLayout =findViewById(R.id.golfbagRow)
            golfbagRow.isEnabled = true
            val golfbagEdit: ImageView = findViewById(R.id.golfbagEdit)
            golfbagEdit.visibility = View.VISIBLE
        }
        else {
            val golfbagRow:LinearLayout =findViewById(R.id.golfbagRow)
            golfbagRow.isEnabled = false
            val golfbagEdit: ImageView = findViewById(R.id.golfbagEdit)
            golfbagEdit.visibility = View.INVISIBLE
        }
        if (args.hireOrderDispatchRequest!!.hireOrderDispatch.numberGolfBag == null) {
            val numberGolfBag: AppCompatTextView = findViewById(R.id.numberGolfBag)
            numberGolfBag.text = ""
        }
        else {
            val numberGolfBag: AppCompatTextView = findViewById(R.id.numberGolfBag)
            numberGolfBag.text = args.hireOrderDispatchRequest!!.hireOrderDispatch.numberGolfBag.toString() + getString(R.string.lbl_luggageText)
        }
    }

    private fun setAcceptButtonOnClickListener(acceptButton: TextView) {
        LogUtils().d()
        acceptButton.setOnSingleClickListener {
            startAcceptButtonActivity()
        }
    }
    private fun startAcceptButtonActivity() {
        LogUtils().d()

        // Progress is shown before validation. isCheckInputData hides it when a check fails, and
        // checkHireOrderAvailableCallback hides it for every API outcome.
        Utils.showProgress(this, layoutInflater)
        if (isCheckInputData()) {
            // 予約可否確認ＡＰＩ(CheckHireOrderAvailable)
            checkHireOrderAvailable()
        }
    }

    /**
     * Checks run in a fixed order and the first failing check sets the dialog texts. Later checks
     * are skipped through isValid, so only one message is ever shown.
     */
    private fun isCheckInputData(): Boolean {
        LogUtils().d()
        var isValid = true
        var errorTitle = ""
        var errorMessage = ""
        val hod = args.hireOrderDispatchRequest!!.hireOrderDispatch
        if (hod.carTypeId == -1) {
            isValid = false
            errorTitle = getString(R.string.valid_title_ordercartype)
            errorMessage = getString(R.string.valid_message_ordercartype)
        }
        if (isValid) {
            if (hod.numberCars == -1) {
                isValid = false
                errorTitle = getString(R.string.valid_title_ordercarnumber)
                errorMessage = getString(R.string.valid_message_ordercarnumber)
            }
        }
        if (isValid) {
            if (hod.passenger.numberPassenger == -1) {
                isValid = false
                errorTitle = getString(R.string.valid_title_orderpeoplenumber)
                errorMessage = getString(R.string.valid_message_orderpeoplenumber)
            }
        }
        if (isValid) {
            if (args.typeName == "GolfPack") {
                if (hod.numberGolfBag == null) {
                    isValid = false
                    errorTitle = getString(R.string.valid_title_ordergolfbaknumber)
                    errorMessage = getString(R.string.valid_message_ordergolfbaknumber)
                }
            }
        }
        if (isValid) {
            // With a capacity of 4 and 2 cars, 9 passengers fail (9 > 8) while 8 pass.
            if (hod.passenger.numberPassenger > args.hireCarTypesObject!!.maxPassengersCapacity * hod.numberCars) {
                isValid = false
                errorTitle = getString(R.string.valid_title_ordercarnumberregulations)
                errorMessage = getString(R.string.valid_message_ordercarnumberregulations)
            }
        }
        if (isValid) {
            if (args.typeName == "GolfPack") {
                // Reached only when the earlier GolfPack check found a bag count, so numberGolfBag
                // is set here. With a luggage capacity of 3 and 2 cars, 6 bags pass (6 > 6 is
                // false) and 7 fail.
                if (hod.numberGolfBag!!.toInt() > args.hireCarTypesObject!!.maxLuggareCapacity * hod.numberCars) {
                    isValid = false
                    errorTitle = getString(R.string.valid_title_ordergolfbaknumberregulations)
                    errorMessage = getString(R.string.valid_message_ordergolfbaknumberregulations)
                }
            }
        }

        // Only the close button is offered. Returning false keeps startAcceptButtonActivity from
        // calling the API.
        if (!isValid) {
            Utils.dismissProgress()
            Utils.showErrorDialog(this, errorTitle, errorMessage, getString(R.string.btn_close))
        }

        return isValid
    }

    /**
     * Enables the button only when car type, car count, passengers and, for golf packs, bags are
     * all set, in the same order as the first checks of isCheckInputData. The capacity rules are
     * not checked here; they are left to isCheckInputData when the button is tapped. Every change
     * handler calls this afterwards.
     */
    private fun startAcceptButtonEnabled() {
        LogUtils().d()

        val continueButton:TextView = findViewById(R.id.acceptButton)

        var flag = true
        val hod = args.hireOrderDispatchRequest!!.hireOrderDispatch
        if (hod.carTypeId == -1) {
            flag = false
        }
        if (flag && hod.numberCars == -1) {
            flag = false
        }
        if (flag && hod.passenger.numberPassenger == -1) {
            flag = false
        }
        if (flag) {
            if (args.typeName == "GolfPack") {
                if (hod.numberGolfBag == null) {
                    flag = false
                }
            }
        }

        if (flag) {
            // 活性
            continueButton.isEnabled = true
            // The background colour follows typeName. For any other typeName only the enabled
            // state changes and the background stays as it was.
            when (args.typeName) {
                "SightseeingHire" -> {
                    continueButton.setBackgroundResource(R.drawable.lg_r_red_btn)
                }
                "OtherHire" -> {
                    continueButton.setBackgroundResource(R.drawable.lg_r_blue_btn)
                }
                "GolfPack" -> {
                    continueButton.setBackgroundResource(R.drawable.lg_r_green_btn)
                }
            }
        }
        else {
            // 非活性
            continueButton.isEnabled = false
            // Disabled backgrounds follow the same typeName mapping.
            when (args.typeName) {
                "SightseeingHire" -> {
                    continueButton.setBackgroundResource(R.drawable.btn_lg_r_red_disabled)
                }
                "OtherHire" -> {
                    continueButton.setBackgroundResource(R.drawable.btn_lg_r_blue_disabled)
                }
                "GolfPack" -> {
                    continueButton.setBackgroundResource(R.drawable.btn_lg_r_green_disabled)
                }
            }
        }
    }

    private fun checkHireOrderAvailable() {
        LogUtils().d()
        val sharedPreferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val request = CheckHireOrderAvailableRequest()
        // The request carries the company codes, order type, reservation and end times, car type
        // and car count. Passenger and golf bag counts are not sent.
        val hod = args.hireOrderDispatchRequest!!.hireOrderDispatch
        request.checkHireOrderAvailable.appCompanyCode = hod.appCompanyCode
        request.checkHireOrderAvailable.appKey = Utils.getAppKey(sharedPreferences)
        request.checkHireOrderAvailable.taxiCompanyCode = hod.taxiCompanyCode
        request.checkHireOrderAvailable.orderType = hod.orderType
        request.checkHireOrderAvailable.reserveDatetime = hod.reserveDatetime
        request.checkHireOrderAvailable.endDatetime = hod.endDatetime
        request.checkHireOrderAvailable.carTypeId = hod.carTypeId
        request.checkHireOrderAvailable.numberCar = hod.numberCars
        val manager = CheckHireOrderAvailableManager(this, sharedPreferences, request) { result ->
            checkHireOrderAvailableCallback(result)
        }
        manager.startProcess(Constans.PROCESS_NAME.CHECK_HIRE_ORDER_AVAILABLE, Constans.PROCESS_NAME.CHECK_HIRE_ORDER_AVAILABLE)
    }

    private fun checkHireOrderAvailableCallback(result: ConnectionHelper.Companion.Result<CheckHireOrderAvailableResult>) {
        LogUtils().d(result.status.toString())
        val taxiCompanyCode = args.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode
        val errorCode = result.data?.errorCode ?: Constans.ERROR_CODE.OTHER_ERROR.value
        // All result handling, including dialogs and navigation, runs on the UI thread.
        runOnUiThread {
            //コールバックに伴う処理
            var errorTitle = ""
            var errorMessage = ""
            var possibleFlag = false
            when (result.status) {
                ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                    // A null response with success true leaves errorMessage empty and goes
                    // straight on to nextActivity.
                    if (result.data?.success == true) {
                        LogUtils().d("API処理成功:")
                        val checkHireOrderAvailableResponse = result.data!!.response
                        if (checkHireOrderAvailableResponse != null) {
                            // The flags are compared with == false, so a null flag counts as
                            // possible and only an explicit false stops the order.
                            if (checkHireOrderAvailableResponse.isPosibleCarType == false
                                || checkHireOrderAvailableResponse.isPosibleDriver == false
                            ) {
                                // This marks an availability refusal rather than an error. It is
                                // shown with the confirm title through showDialog instead of the
                                // error dialog, and the user stays on this screen.
                                possibleFlag = true
                                errorTitle = ""
                                errorMessage =
                                    getString(R.string.common_dialog_message_hireorderavailable_possibleerror)
                            }
                        }
                    }
                    else {
                        LogUtils().d("API処理失敗: errorCode = ${result.data?.errorCode}")
                        errorTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                        errorMessage = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                    }
                }
                ConnectionHelper.Companion.Result.Status.FAILED -> {
                    val responseCode = ConnectionHelper.getResponseCode()
                    LogUtils().d("HTTPエラー401以外: $responseCode")

                    errorTitle = Utils.getErrorTitle(this, taxiCompanyCode, errorCode)
                    errorMessage = Utils.getErrorMessage(this, taxiCompanyCode, errorCode)
                }
                ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト:")

                    errorTitle = getString(R.string.common_dialog_title_connecterror)
                    errorMessage = getString(R.string.common_dialog_message_timeout)
                }
            }
            // Progress is dismissed here for every status before any dialog or navigation.
            Utils.dismissProgress()

            // An empty errorMessage is what moves the user on. Only the success path with an
            // available car type and driver, or with no response, leaves it untouched.
            if (errorMessage == "") {
                // 次画面へ遷移
                nextActivity()
            }
            else {
                if (possibleFlag) {
                    val dialogTitle = getString(R.string.common_dialog_title_confirm)
                    Utils.showDialog(
                        this, dialogTitle, errorMessage,
                        getString(R.string.btn_close)
                    )
                }
                else {
                    Utils.showErrorDialog(
                        this, errorTitle, errorMessage,
                        getString(R.string.btn_close)
                    )
                }
            }
        }
    }

    /**
     * data.args is the same object as args, so firstFlag also becomes true on the live args until
     * the next onCreate clears it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtils().d()
        super.onSaveInstanceState(outState)

        // Saving under BackUpData.KEY is what makes restoreInstanceState keep the choices instead
        // of resetting them.
        val data = BackUpData()
        data.args = args
        data.args!!.firstFlag = true
        outState.putSerializable (BackUpData.KEY, data as Serializable)
    }

    /**
     * SightseeingHire orders whose orderType is the sightseeing course item go to
     * CheckSightseeingRouteActivity, and other sightseeing orders go to
     * InputSightseeingReservationInfoActivity. OtherHire and GolfPack each have their own input
     * screen. Any other typeName opens nothing.
     */
    private fun nextActivity() {
        LogUtils().d()
        when (args.typeName) {
            "SightseeingHire" -> {
                val orderType = args.hireOrderDispatchRequest!!.hireOrderDispatch.orderType
                if (orderType == Constans.API_ITEM_ID.ITEM_ID_SIGHTSEEING_COURSE.value) {
                    nextActivitySightseeingRoute()
                }
                else {
                    nextActivityInputSightseeing()
                }
            }
            "OtherHire" -> {
                nextActivityOtherhire()
            }
            "GolfPack" -> {
                nextActivityGolfpack()
            }
        }
    }

    private fun nextActivitySightseeinghire() {
        LogUtils().d()
        val data = SelectSightseeingCourseActivity.Args(0)
        data.firstFlag = true
        data.hireOrderDispatchRequest = args.hireOrderDispatchRequest
        data.hireCarTypesObject = args.hireCarTypesObject
        val intent = Intent(this, SelectSightseeingCourseActivity::class.java)
        intent . putExtra ("SelectSightseeingCourseActivity.SendData", data as Serializable)
        sightseeinghireLauncher.launch(intent)
    }
    private val sightseeinghireLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
        if (result != null && result.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            val intent: Intent = result.data!!
            val backData = intent.getSerializableExtra("SelectSightseeingCourseActivity.Result") as SelectSightseeingCourseActivity.Result
            backActivityNextSightseeinghire(backData)
        } else if (result?.resultCode == Activity.RESULT_CANCELED) {
        }
    }
    private fun backActivityNextSightseeinghire(result: SelectSightseeingCourseActivity.Result) {
        LogUtils().d("orderId: ${result.orderId}")
        val data = Result()
        data.orderId = result.orderId
        val intent = Intent()
        intent.putExtra (Result.KEY, data as Serializable)
        this.setResult(RESULT_OK, intent)
        finish()
    }

    private fun nextActivitySightseeingRoute() {
        LogUtils().d()
        // Hands the order request and car type to the route check screen with firstFlag set.
        val data = CheckSightseeingRouteActivity.Args(0)
        data.firstFlag = true
        data.hireOrderDispatchRequest = args.hireOrderDispatchRequest
        data.hireCarTypesObject = args.hireCarTypesObject
        val intent = Intent(this, CheckSightseeingRouteActivity::class.java)
        intent . putExtra ("CheckSightseeingRouteActivity.SendData", data as Serializable)
        sightseeingRouteLauncher.launch(intent)
    }
    /**
     * RESULT_OK requires result data holding the Result extra, as the !! and the cast expect.
     * RESULT_CANCELED leaves this screen open with every choice intact.
     */
    private val sightseeingRouteLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
        if (result != null && result.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            val intent: Intent = result.data!!
            val backData = intent.getSerializableExtra("CheckSightseeingRouteActivity.Result") as CheckSightseeingRouteActivity.Result
            backActivityNextSightseeingRoute(backData)
        } else if (result?.resultCode == Activity.RESULT_CANCELED) {
        }
    }
    /**
     * Forwards the order id to this screen's caller and finishes, so a completed order closes this
     * screen as well.
     */
    private fun backActivityNextSightseeingRoute(result: CheckSightseeingRouteActivity.Result) {
        LogUtils().d("orderId: ${result.orderId}")
        val data = Result()
        data.orderId = result.orderId
        val intent = Intent()
        intent.putExtra (Result.KEY, data as Serializable)
        this.setResult(RESULT_OK, intent)
        finish()
    }

    private fun nextActivityInputSightseeing() {
        LogUtils().d()
        // Unlike the other follow-up screens, this one also receives modelCourse.
        val data = InputSightseeingReservationInfoActivity.Args(0)
        data.firstFlag = true
        data.hireOrderDispatchRequest = args.hireOrderDispatchRequest
        data.hireCarTypesObject = args.hireCarTypesObject
        data.modelCourse = args.modelCourse
        val intent = Intent(this, InputSightseeingReservationInfoActivity::class.java)
        intent . putExtra ("InputSightseeingReservationInfoActivity.SendData", data as Serializable)
        inputSightseeingLauncher.launch(intent)
    }
    /**
     * Same handling as sightseeingRouteLauncher: an OK result must carry the Result extra, and a
     * cancel keeps this screen open.
     */
    private val inputSightseeingLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
        if (result != null && result.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            val intent: Intent = result.data!!
            val backData = intent.getSerializableExtra("InputSightseeingReservationInfoActivity.Result") as InputSightseeingReservationInfoActivity.Result
            backActivityNextInputSightseeing(backData)
        } else if (result?.resultCode == Activity.RESULT_CANCELED) {
        }
    }
    /**
     * Copies the returned order id into this screen's Result and closes with RESULT_OK.
     */
    private fun backActivityNextInputSightseeing(result: InputSightseeingReservationInfoActivity.Result) {
        LogUtils().d("orderId: ${result.orderId}")
        val data = Result()
        data.orderId = result.orderId
        val intent = Intent()
        intent.putExtra (Result.KEY, data as Serializable)
        this.setResult(RESULT_OK, intent)
        finish()
    }

    private fun nextActivityGolfpack() {
        LogUtils().d()
        // Hands the order request and car type, including the golf bag count held in the request,
        // to the golf pack input screen.
        val data = InputGolfPackReservationInfoActivity.Args(0)
        data.firstFlag = true
        data.hireOrderDispatchRequest = args.hireOrderDispatchRequest
        data.hireCarTypesObject = args.hireCarTypesObject
        val intent = Intent(this, InputGolfPackReservationInfoActivity::class.java)
        intent . putExtra ("InputGolfPackReservationInfoActivity.SendData", data as Serializable)
        golfpackLauncher.launch(intent)
    }
    /**
     * An OK result must carry the golf pack screen's Result extra. A cancel returns the user here
     * with every count kept.
     */
    private val golfpackLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
        if (result != null && result.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            val intent: Intent = result.data!!
            val backData = intent.getSerializableExtra("InputGolfPackReservationInfoActivity.Result") as InputGolfPackReservationInfoActivity.Result
            backActivityNextGolfpack(backData)
        } else if (result?.resultCode == Activity.RESULT_CANCELED) {
        }
    }
    /**
     * Passes the golf pack screen's order id on to this screen's caller and finishes.
     */
    private fun backActivityNextGolfpack(result: InputGolfPackReservationInfoActivity.Result) {
        LogUtils().d("orderId: ${result.orderId}")
        val data = Result()
        data.orderId = result.orderId
        val intent = Intent()
        intent.putExtra (Result.KEY, data as Serializable)
        this.setResult(RESULT_OK, intent)
        finish()
    }

    private fun nextActivityOtherhire() {
        LogUtils().d()
        // Hands the order request and car type to the other-hire input screen with firstFlag set.
        val data = InputOtherHireReservationInfoActivity.Args(0)
        data.firstFlag = true
        data.hireOrderDispatchRequest = args.hireOrderDispatchRequest
        data.hireCarTypesObject = args.hireCarTypesObject
        val intent = Intent(this, InputOtherHireReservationInfoActivity::class.java)
        intent . putExtra ("InputOtherHireReservationInfoActivity.SendData", data as Serializable)
        otherhireLauncher.launch(intent)
    }
    /**
     * An OK result must carry that screen's Result extra. A cancel keeps this screen open.
     */
    private val otherhireLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
        if (result != null && result.resultCode == Activity.RESULT_OK) {
            LogUtils().d("RESULT_OK")
            val intent: Intent = result.data!!
            val backData = intent.getSerializableExtra("InputOtherHireReservationInfoActivity.Result") as InputOtherHireReservationInfoActivity.Result
            backActivityNextOtherhire(backData)
        } else if (result?.resultCode == Activity.RESULT_CANCELED) {
        }
    }
    /**
     * Passes the other-hire order id back with RESULT_OK and closes this screen.
     */
    private fun backActivityNextOtherhire(result: InputOtherHireReservationInfoActivity.Result) {
        LogUtils().d("orderId: ${result.orderId}")
        val data = Result()
        data.orderId = result.orderId
        val intent = Intent()
        intent.putExtra (Result.KEY, data as Serializable)
        this.setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Always attaches a Result, with orderId "", even when cancelling, so the caller can read
     * Result.KEY for both outcomes.
     */
    private fun backActivity() {
        LogUtils().d()
        val result = Result()
        val intent = Intent()
        intent.putExtra (Result.KEY, result as Serializable)
        this.setResult(RESULT_CANCELED, intent)
        finish()
    }

    /**
     * Overridden so that the system back action and the header back button both return
     * RESULT_CANCELED through backActivity.
     */
    override fun onBackPressed() {
        LogUtils().d()
        backActivity()
    }
}
