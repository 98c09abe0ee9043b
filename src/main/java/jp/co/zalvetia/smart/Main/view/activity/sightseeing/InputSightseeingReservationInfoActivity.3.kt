package jp.co.zalvetia.smart.Main.view.activity.sightseeing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import java.io.Serializable
import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.UserDataStore
import jp.co.zalvetia.smart.Main.extension.setOnSingleClickListener
import jp.co.zalvetia.smart.Main.model.api.GetUserResult
import jp.co.zalvetia.smart.Main.model.api.HireOrderDispatchRequest
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity

class InputSightseeingReservationInfoActivity : BaseActivity() {

    private var args: Args? = null

    // Activity復元用
    class BackUpData : Serializable {
        companion object {
            /**
             * Key for the Bundle entry written on save and read back in restoreInstanceState.
             */
            const val KEY = "InputSightseeingReservationInfoActivity.BackUp"
        }
        var args: Args? = null
    }

    // 代表者名ボタン
    private val nameButtonLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
            if (result != null && result.resultCode == Activity.RESULT_OK) {
                LogUtils().d("RESULT_OK")

                // A null result Intent or a missing extra leaves the stored name unchanged.
                result.data?.let { intent ->
                    val args =
                        intent.getSerializableExtra("InputTextActivity.SendData") as InputTextActivity.Args?
                    args?.let {
                        // 入力された値を保存する
                        this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName = it.initialText
                        displayName()
                    }
                }
            }
        }

    // 代表者名（カナ）ボタン
    private val nameButtonKanaLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult? ->
            if (result != null && result.resultCode == Activity.RESULT_OK) {
                LogUtils().d("RESULT_OK")

                result.data?.let { intent ->
                    val args =
                        intent.getSerializableExtra("InputTextActivity.SendData") as InputTextActivity.Args?
                    args?.let {
                        // 入力された値を保存する
                        this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName = it.initialText
                        displayNameKana()
                    }
                }
            }
        }

    private fun setDebugData() {
        val utils = LogUtils()

        utils.d()
        // Sample departure values are written only while displayAddress is null or blank and the
        // company code is not "260001". An existing address is never replaced.
        if(args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress.isNullOrBlank()){
            if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.taxiCompanyCode != "260001") {
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.displayAddress = "白川公園"
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.address = "愛知県名古屋市中区栄２丁目１７"
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.locationPoint.location.lat = 35.16407700649107
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.locationPoint.location.lon = 136.89968997007603
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.memo = null
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.landmark = true
                args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure.landmarkId = 93
            }
        }

        // The departure is redrawn whether or not the values above were set.
        displayDeparture()
    }
    private fun findUserInfo(context: Context): GetUserResult.ResponseUser {
        LogUtils().d()
        return UserDataStore(context).getUserDataFromPreference()
    }

    private fun findCompanyMaster(companyCode: String): GetAppMasterResult.TaxiCompanies{
        // The master must contain a taxi company with this code. There is no default here.
        return ActivityList.getMaster(this).response!!.taxiCompanies!!.find { it.taxiCompanyCode == companyCode }!!
    }
    private fun findHireCompanyMaster(companyCode: String): GetAppMasterResult.HireCompanies{
        LogUtils().d()
        // A null master or hireCompanies list gives a default HireCompanies. When the list exists,
        // it must contain the code, or the !! throws.
        return ActivityList.getMaster(this).response?.hireCompanies?.let { list -> list.find {it.companyCode == companyCode }!! } ?: GetAppMasterResult.HireCompanies()
    }

    private fun findHireSettingsMaster(taxiCompanyCode: String, apiItemId: Int): GetAppMasterResult.HireSettings {
        LogUtils().d()

        var hireCompanies = ActivityList.getMaster(this).response?.hireCompanies
        var resultData = GetAppMasterResult.HireSettings()

        if (hireCompanies != null) {
            // Only the first company whose code matches is searched. The outer break stops later
            // entries with the same code from being checked.
            for (item in hireCompanies.indices) {
                if (hireCompanies[item].companyCode == taxiCompanyCode) {
                    if (hireCompanies[item].hireSettings != null) {
                        for (jtem in hireCompanies[item].hireSettings!!.indices) {
                            // The first hireSettings entry with a matching orderType wins. With no
                            // match, or a null master, list or settings, a default HireSettings is
                            // returned.
                            if (hireCompanies[item].hireSettings!![jtem].orderType == apiItemId) {
                                resultData = hireCompanies[item].hireSettings!![jtem]
                                break
                            }
                        }
                    }
                    break
                }
            }
        }

        return resultData
    }

    /**
     * 画面状態復元
     *
     * @param savedInstanceState
     */
    private fun restoreInstanceState(savedInstanceState: Bundle?) {
        LogUtils().d()

        // まずは保存してある内容の復元を試みる
        if (savedInstanceState != null &&
            savedInstanceState.keySet().contains(BackUpData.KEY)
        ) {
            val backUpData =
                savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData
            args = backUpData.args
            return
        }

        // 他Activityからの遷移でBundle引数もある場合はそれを読み込む
        val args: Args = intent.getSerializableExtra("InputSightseeingReservationInfoActivity.SendData") as Args

        this.args = args
        // Runs only on a fresh start, never after a restore from saved state.
        resetInputData()
    }
    private fun resetInputData(){
        LogUtils().d()

        val userData = findUserInfo(this)
        // orEmpty turns null profile fields into "", so passenger name, kana and tel2 are never
        // null after a reset.
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName = userData.kanjiName.orEmpty()
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName = userData.passengerName.orEmpty()
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.tel2 = userData.phoneNumber.orEmpty()
        // The profile email is copied only when emailStatus is true. Otherwise the passenger email
        // is cleared to "".
        if (userData.emailStatus) {
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email = userData.email.orEmpty()
        }
        else {
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.email = ""
        }
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.remarks = ""
        // Sightseeing course orders keep their departure, transit points, destination and
        // sameLocation. Every other order type starts with empty locations.
        if (args!!.hireOrderDispatchRequest!!.hireOrderDispatch.orderType != Constans.API_ITEM_ID.ITEM_ID_SIGHTSEEING_COURSE.value){
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.departure = HireOrderDispatchRequest.LocationSet()
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.transitPoints = ArrayList()
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.destination = HireOrderDispatchRequest.LocationSet()
            args!!.hireOrderDispatchRequest!!.hireOrderDispatch.sameLocation = false

        }
        // Fare and payment method are zeroed on every fresh start, whatever the order type.
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.estimateFare = 0
        args!!.hireOrderDispatchRequest!!.hireOrderDispatch.paymentMethod = 0
    }

    /**********************************************************************************************
     * 代表者画面
     ********************************************************************************************** */

    private fun setNameButtonOnClickListener(targetView: LinearLayout) {
        LogUtils().d()
        targetView.setOnSingleClickListener {
            startNameButtonActivity()
        }
    }
    private fun startNameButtonActivity() {
        LogUtils().d()

        // Both directions use the key "InputTextActivity.SendData". The launchers read the result
        // back under that key.
        val args = InputTextActivity.Args(0)
        args.firstFlag = true
        args.initialText = this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName
        args.textHint = getString(R.string.sightseeinghire_username_label_example)
        args.explanation = getString(R.string.sightseeinghire_username_label_explain)
        args.settingNumber = Constans.INPUT_TEXT_TYPE.NAME
        args.typeName = "SightseeingHire"
        args.filters = false
        args.headerType = Constans.HEADER_TYPE.SIGHTSEEING
        args.headerTitle = getString(R.string.dlg_titleNameOfRepresentativeInput)

        val intent = Intent(this, InputTextActivity::class.java)
        intent.putExtra("InputTextActivity.SendData", args)
        nameButtonLauncher.launch(intent)
    }
    private fun displayName() {
        LogUtils().d()

        val orderName = findViewById<androidx.appcompat.widget.AppCompatTextView>(R.id.orderName)
        orderName.text = this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.kanjiName
    }

    /**********************************************************************************************
     * 代表者カナ画面
     ********************************************************************************************** */
    private fun setNameButtonKanaOnClickListener(targetView: LinearLayout) {
        LogUtils().d()
        targetView.setOnSingleClickListener {
            startNameButtonKanaActivity()
        }
    }
    private fun startNameButtonKanaActivity() {
        LogUtils().d()

        // Same setup as the kanji name input, except that the kana value, hint, explanation, title
        // and KANA_NAME type are used.
        val args = InputTextActivity.Args(0)
        args.firstFlag = true
        args.initialText = this.args!!.hireOrderDispatchRequest!!.hireOrderDispatch.passenger.passengerName
        args.textHint = getString(R.string.sightseeinghire_usernamekana_label_example)
        args.explanation = getString(R.string.sightseeinghire_usernamekana_label_explain)
        args.settingNumber = Constans.INPUT_TEXT_TYPE.KANA_NAME
        args.typeName = "SightseeingHire"
        args.filters = false
        args.headerType = Constans.HEADER_TYPE.SIGHTSEEING
        args.headerTitle = getString(R.string.dlg_titleKanaNameOfRepresentativeInput)

        val intent = Intent(this, InputTextActivity::class.java)
        intent.putExtra("InputTextActivity.SendData", args)
        nameButtonKanaLauncher.launch(intent)
    }


}
