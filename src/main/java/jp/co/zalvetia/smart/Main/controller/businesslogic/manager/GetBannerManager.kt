/*
 * Fetches banner data through GetBannerBusinessLogic and passes its result to the caller's
 * callback. When startProcess is called with USER_TOKEN_REFLESH, it first refreshes the token,
 * then repeats the banner fetch or reports a failed or timeout result. The companion functions
 * share one JSON record in preferences under BANNER_SETTINGS, made of parallel key and value lists
 * that pair a banner setting id with the date it was shown. needsToShowBanner reads that record to
 * decide on display by frequency type. editPreferencesData rewrites the record, so a display only
 * counts for later checks once it has been recorded there.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetBannerBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetBannerRequest
import jp.co.zalvetia.smart.Main.model.api.GetBannerResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest
import jp.co.zalvetia.smart.Main.model.preferences.BannerSettings

/**
 *  GetBanner API Manager
 */
class GetBannerManager(val context: Context, val preferences: SharedPreferences, val request: GetBannerRequest, val callback: (ConnectionHelper2.Companion.Result<GetBannerResult>) -> Unit) : StartManager {
    /**
     * startProcessメソッドの第一引数を隠蔽する
     */
    fun startProcess() {
        // Entry point that always picks GET_BANNER. The USER_TOKEN_REFLESH branch is reached only
        // by a separate startProcess call, for example from the business logic, which is given
        // this manager as its StartManager.
        startProcess(Constans.PROCESS_NAME.GET_BANNER, null)
    }

    /**
     *  ビジネスロジックを呼び出す
     *  トークンリフレッシュが必要な場合呼び出す
     *  @param processName 実行するprocessを指定
     */
    override fun startProcess(processName: Constans.PROCESS_NAME, backProcess: Constans.PROCESS_NAME?) {
        // Each call builds a new business logic object. In the refresh branch, that same instance
        // is reused for the retry inside the token callback.
        LogUtils().d("processName: $processName" + "backProcess: $backProcess")
        // バナーを呼び出す業務ロジック
        val bannerLogic = GetBannerBusinessLogic(this, request)
        // どれを起動するか決定
        when (processName) {
            Constans.PROCESS_NAME.GET_BANNER -> {
                LogUtils().d("GET_BANNER")
                // The caller's callback is passed through unchanged, so the business logic alone
                // produces the result on this path.
                bannerLogic.start(context, preferences, Constans.PROCESS_NAME.GET_BANNER, null, callback)
            }

            Constans.PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")
                val refreshTokenRequest = RefreshTokenRequest()
                refreshTokenRequest.grant_type = Constans.TOKEN_TYPE.TOKEN_REFRESH.value
                refreshTokenRequest.client_id = context.getString(R.string.client_id)
                // The refresh token comes from the same preferences the manager holds, under the
                // REFRESH_TOKEN key.
                refreshTokenRequest.refresh_token = preferences.getString(Constans.PREFERENCES_CODE.REFRESH_TOKEN.value, "").toString()
                RefreshTokenBusinessLogic(this, refreshTokenRequest).start(context) { tokenResult ->
                    // リトライした結果SUCCESSで記録できたかどうかをコールバックする
                    when(tokenResult.status) {
                        // On success, the original request is sent again with the original
                        // callback, as in the GET_BANNER branch.
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            // 処理再実行
                            bannerLogic.start(context, preferences, Constans.PROCESS_NAME.GET_BANNER, null, callback)
                        }

                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            // Refresh failure never reaches the banner logic. The caller gets a
                            // failed result whose two arguments are both null.
                            callback(ConnectionHelper2.Companion.Result.failed(null, null))
                        }

                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            // A refresh timeout is reported the same way, as a timeout result with
                            // null contents.
                            callback(ConnectionHelper2.Companion.Result.timeout(null, null))
                        }
                    }
                }
            }

            else -> {
                Log.e(javaClass.simpleName, "Not NextProcess")
                // Any process name other than GET_BANNER or USER_TOKEN_REFLESH is logged and then
                // ends with a thrown NullPointerException.
                throw NullPointerException()
            }
        }
    }

    companion object {
        /**
         * ポップアップを表示すべきか判断
         *
         * @return true:表示する / false:表示しない
         */
        fun needsToShowBanner(responseBanner: GetBannerResult.ResponseBanner, preferences: SharedPreferences) : Boolean {
            LogUtils().d()

            // When nothing is stored, the block below is skipped and the function returns true at
            // the end.
            val bannerJson: String? = preferences.getString(Constans.PREFERENCES_CODE.BANNER_SETTINGS.value, null)

            var bannerSettings: BannerSettings

            bannerJson?.let {
                // バナー表示設定を読み込む
                bannerSettings = ObjectMapper().registerModule(KotlinModule()).readValue(bannerJson, BannerSettings::class.java)

                // key と value の個数が合わない場合は、同期されていない key と value を消す。
                if (bannerSettings.settings.key.size != bannerSettings.settings.value.size) {
                    // If the two list sizes differ, the stored record is deleted and both lists
                    // are emptied in memory. Every frequency type below then returns true.
                    preferences.edit().remove(Constans.PREFERENCES_CODE.BANNER_SETTINGS.value).apply()

                    // ここでは、２つの ArrayList を、再代入ではなく空にしている。
                    bannerSettings.settings.key.clear()
                    bannerSettings.settings.value.clear()
                }

                // A frequencyType that matches none of the three constants falls through to the
                // final return true.
                when(responseBanner.frequencyType) {
                    Constans.SHOW_NOTIFICATION_FREQUENCY.ALWAYS.value -> {
                        return true
                    }

                    Constans.SHOW_NOTIFICATION_FREQUENCY.TODAY.value -> {
                        // Comparing yyyyMMdd strings compares calendar days only. An entry from
                        // 09:00 and a check at 21:00 on the same day give the same string, so the
                        // banner is suppressed.
                        val format = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
                        val nextDay = Calendar.getInstance(Locale.JAPAN)
                        nextDay.time = Date()
                        // Adding 0 days leaves the calendar at the current moment, so the
                        // comparison is against today.
                        nextDay.add(Calendar.DATE, 0)

                        for (i in 0 until bannerSettings.settings.key.size) {
                            if (bannerSettings.settings.key[i].toInt() == responseBanner.bannerSettingId) {
                                // The banner is hidden only if an entry with the same id is dated
                                // today. Entries with that id from other days do not block it.
                                if (format.format(bannerSettings.settings.value[i]) == format.format(nextDay.time)) {
                                    return false
                                }
                            }
                        }

                        return true
                    }

                    Constans.SHOW_NOTIFICATION_FREQUENCY.ONETIME.value -> {
                        // For ONETIME, any stored entry with this id hides the banner. With no
                        // match, control falls to the final return true.
                        for (id in bannerSettings.settings.key) {
                            if (id.toInt() == responseBanner.bannerSettingId) {
                                return false
                            }
                        }
                    }
                }
            }

            return true
        }

        /**
         * 呼出済バナー設定値を変更
         */
        fun editPreferencesData(responseBanner: GetBannerResult.ResponseBanner, preferences: SharedPreferences) {
            LogUtils().d()

            val bannerJson: String? = preferences.getString(Constans.PREFERENCES_CODE.BANNER_SETTINGS.value, null)

            // Starts empty when nothing is stored, so the first call writes a record with a single
            // entry.
            var bannerSettings = BannerSettings()

            // This date is derived from the banner's toPeriod and is the cut-off that older stored
            // dates are compared against below.
            val nextDay = Utils.getJapanDate(responseBanner.toPeriod)

            //既存のバナーが登録されている場合はそこに追加
            bannerJson?.let {
                //バナー表示設定を読み込む
                bannerSettings = ObjectMapper().registerModule(KotlinModule()).readValue(bannerJson, BannerSettings::class.java)

                // The loop walks backward so removeAt(i) only shifts entries already visited. With
                // three entries, removing index 2 and then 1 leaves index 0 where the loop expects
                // it.
                for (i in bannerSettings.settings.value.size-1 downTo 0) {
                    //呼出済の日付がバナー設定期間より過去日の場合は削除
                    val del = bannerSettings.settings.key[i].toInt() == responseBanner.bannerSettingId || bannerSettings.settings.value[i] < nextDay

                    LogUtils().d("${bannerSettings.settings.key[i].toInt()} = ${responseBanner.bannerSettingId}, ${bannerSettings.settings.value[i]} < 期間終了日($nextDay) : $del")
                    // An entry is dropped if it has this banner's id or if its date is earlier
                    // than the cut-off from toPeriod. This keeps at most one entry per id after
                    // the add below.
                    if (del) {
                        //呼出過去履歴中に同じIDまたは過去日の物があったら呼出履歴を削除
                        bannerSettings.settings.key.removeAt(i)
                        bannerSettings.settings.value.removeAt(i)
                    }
                }
            }

            //呼出日を設定
            val today = Calendar.getInstance(Locale.JAPAN)
            today.time = Date()
            // Adding 0 days keeps the current moment, which becomes the recorded display date.
            today.add(Calendar.DATE, 0)

            //Calendarからdateを取り出す
            val nowDate = today.time

            // The key and value are appended together at the end, so the two lists stay paired by
            // index.
            bannerSettings.settings.key.add(responseBanner.bannerSettingId)
            bannerSettings.settings.value.add(nowDate)

            //保存
            val jsonString = ObjectMapper().registerModule(KotlinModule()).writeValueAsString(bannerSettings)
            LogUtils().d("banner : $jsonString")
            // apply updates the in-memory preferences at once, so a following needsToShowBanner on
            // the same preferences already sees this entry.
            preferences.edit().putString(Constans.PREFERENCES_CODE.BANNER_SETTINGS.value, jsonString).apply()
        }
    }
}
