package jp.co.zalvetia.smart.Main.view.activity.golfpack

import android.content.Context
import android.os.Bundle
import java.io.Serializable
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.BaseActivity
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.UserDataStore
import jp.co.zalvetia.smart.Main.model.api.GetUserResult
import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult

class InputGolfPackReservationInfoActivity : BaseActivity() {

    /**
     * Activityの状態を復帰させるための添付データ
     *
     */
    class BackUpData : Serializable {
        /** データの引数 */
        var args: Args? = null

        /** キー */
        companion object {
            /**
             * Restore looks up this exact key, so the state must be saved under it.
             */
            const val KEY = "InputGolfPackReservationInfoActivity.BackUp"
        }
    }

    /** 引数 */
    private var args: Args? = null

    /** privateメソッド */

    /**
     * デバック設定を行う
     */
    private fun setDebugData() {
        LogUtils().d()

        /** 出発地情報 */
        args!!.hireOrderDispatchRequest!!.let {
            val departure: String? = it.hireOrderDispatch.departure.displayAddress
            // Sample data fills only a null or blank departure, and only for companies other than
            // "260001", so existing input is kept.
            if (departure == null || departure.isBlank()) {

                // デバックデータ（白川公園）
                if (it.hireOrderDispatch.taxiCompanyCode != "260001") {
                    // ページャ配車依頼に無い情報を直接設定
                    it.hireOrderDispatch.departure.apply {
                        // 表示用住所
                        displayAddress = "白川公園"
                        // 住所
                        address = "愛知県名古屋市中区栄２丁目１７"
                        // 緯度
                        locationPoint.location.lat = 35.16407700649107
                        // 経度
                        locationPoint.location.lon = 136.89968997007603
                        // 追加情報
                        memo = null

                        // ランドマークかどうか
                        landmark = true

                        // ランドマークID
                        landmarkId = 93
                    }
                }

            }
        }

        /** 目的地情報 */
        args!!.hireOrderDispatchRequest!!.let {
            // Skipped when there is no golf course order; otherwise it follows the same
            // blank-address and company-code rule as the departure.
            it.hireOrderDispatch.golfCourseOrder?.apply {
                val destination: String? = this.displayAddress
                if (destination == null || destination.isBlank()) {

                    // デバックデータ（ここ場）
                    if (it.hireOrderDispatch.taxiCompanyCode != "260001") {
                        // ページャ配車依頼に無い情報を直接設定
                        this.apply {
                            // 表示用住所
                            displayAddress = "ここ場"
                            // 住所
                            address = null
                            // 緯度
                            locationPoint.location.lat = 35.171599658648_084
                            // 経度
                            locationPoint.location.lon = 136.883998364210_1
                            // 追加情報
                            memo = null

                            // ランドマークかどうか
                            landmark = false

                            // ランドマークID
                            landmarkId = null
                        }
                    }
                }
            }
        }

        // 出発地を表示
        displayDeparture()

        // 目的地を表示
        displayGolfField()
    }

    /**
     * UserDBからユーザー情報を検索する
     *
     * [context]={@link Context}
     * @return {@link GetUserResult.ResponseUser}
     */
    private fun findUserInfo(
        context: Context
    ): GetUserResult.ResponseUser? {
        LogUtils().d()

        // The return type allows null, so callers must handle a missing user.
        return UserDataStore(context).getUserDataFromPreference()
    }

    /**
     * AppDBから法人・Taxi予約会社マスタデータを検索する
     *
     * [companyCode]=法人・Taxi会社コード
     * @return {@link GetAppMasterResult.TaxiCompanies}
     */
    private fun findCompanyMaster(
        companyCode: String
    ): GetAppMasterResult.TaxiCompanies {
        val response: GetAppMasterResult.ResultAppMaster? = ActivityList.getMaster(this).response
        // Throws if the master response, its taxiCompanies list or a matching code is missing, so
        // callers never receive null.
        return response!!.taxiCompanies!!.find {
            it.taxiCompanyCode == companyCode
        }!!
    }

    /**
     * AppDBからハイヤー会社マスタデータを検索する
     *
     * [companyCode]=法人・Taxi会社コード
     * @return {@link GetAppMasterResult.HireCompanies}
     */
    private fun findHireCompanyMaster(
        companyCode: String
    ): GetAppMasterResult.HireCompanies {
        LogUtils().d()

        val hireCompanies = ActivityList.getMaster(this).response?.hireCompanies
        // Only a missing list yields an empty HireCompanies; a list without a matching code still
        // throws on !!.
        if (hireCompanies != null) {
            return hireCompanies.find {
                it.companyCode == companyCode
            }!!
        }
        return GetAppMasterResult.HireCompanies()
    }

    /**
     * AppDBからハイヤー会社予約利用マスタデータを検索する
     *
     * [taxiCompanyCode] = 配車依頼を送信する法人・Taxi予約会社コード
     * [apiItemId] = ハイヤー予約種類
     * @return {@link GetAppMasterResult.HireSettings}
     */
    private fun findHireSettingsMaster(
        taxiCompanyCode: String,
        apiItemId: Int
    ): GetAppMasterResult.HireSettings {
        LogUtils().d()

        // The first hireSettings entry whose orderType equals apiItemId wins; a missing company,
        // list or match falls through to an empty HireSettings.
        ActivityList.getMaster(this).response?.hireCompanies?.find {
            it.companyCode == taxiCompanyCode
        }?.hireSettings?.forEach {
            if (it.orderType == apiItemId) {
                return it
            }
        }

        return GetAppMasterResult.HireSettings()
    }

    /**
     * Activityの状態を復帰させる
     *
     * [savedInstanceState]={@link Bundle}
     */
    private fun restoreInstanceState(
        savedInstanceState: Bundle?
    ) {
        LogUtils().d()

        // Activityからの復帰時
        if (savedInstanceState != null &&
            savedInstanceState.keySet().contains(BackUpData.KEY)) {
            (savedInstanceState.getSerializable(BackUpData.KEY) as BackUpData).let {
                // Restored args replace the field as they are; a backup holding null args leaves
                // args null, and later args!! access throws.
                args = it.args
            }
            // Returning here skips resetInputData, so input restored from the bundle is not
            // cleared.
            return
        }

        // Reached on a fresh launch only; the cast throws if the intent lacks this extra, and
        // resetInputData then starts the screen from empty input.
        args = intent.getSerializableExtra("InputGolfPackReservationInfoActivity.SendData") as Args

        resetInputData()
    }
}
