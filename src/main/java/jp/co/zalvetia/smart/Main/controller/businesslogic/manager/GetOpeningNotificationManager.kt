/*
 * Fetches the opening notification and decides whether, and how often, it should be shown.
 * startProcess dispatches on the process name the same way the list manager does: a direct fetch,
 * or a token refresh followed by the fetch. The companion helpers share one piece of state, a JSON
 * NotificationSettings record in SharedPreferences under NOTIFICATION_SETTINGS. It holds parallel
 * key and value lists pairing a notification setting ID with the time it was recorded.
 * needsToShowMessage reads that history to apply the frequency rule, and editPreferencesData
 * prunes it and appends the current ID with the current time.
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
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE.NOTIFICATION_SETTINGS
import jp.co.zalvetia.smart.Main.common.Constans.PROCESS_NAME
import jp.co.zalvetia.smart.Main.common.Constans.SHOW_NOTIFICATION_FREQUENCY
import jp.co.zalvetia.smart.Main.common.Constans.TOKEN_TYPE
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.GetOpeningNotificationBusinessLogic
import jp.co.zalvetia.smart.Main.controller.businesslogic.RefreshTokenBusinessLogic
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result.Status.FAILED
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result.Status.SUCCESS
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper.Companion.Result.Status.TIMEOUT
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.StartManager
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.GetOpeningNotificationRequest
import jp.co.zalvetia.smart.Main.model.api.GetOpeningNotificationResult
import jp.co.zalvetia.smart.Main.model.common.RefreshTokenRequest
import jp.co.zalvetia.smart.Main.model.preferences.NotificationSettings

/**
 * @description オープニングお知らせ情報取得
 *
 */
class GetOpeningNotificationManager(
    val context: Context,
    val preferences: SharedPreferences,
    val request: GetOpeningNotificationRequest,
    val callback: (ConnectionHelper2.Companion.Result<GetOpeningNotificationResult>) -> Unit
) : StartManager {

    fun startProcess() {
        startProcess(PROCESS_NAME.GET_OPENING_NOTIFICATION,null)
    }

    /**
     * 処理の実行
     * processName : 実行するプロセス名
     * backProcess : バックボックの場合に戻り先へ遷移のために設定するプロセス
     */
    override fun startProcess(processName: PROCESS_NAME, backProcess: PROCESS_NAME?) {
        LogUtils().d("processName: " + processName + "backProcess: " + backProcess)

        // One instance per call; the refresh branch reuses it, so the original request is resent
        // after a successful refresh.
        val getOpeningNotificationBusinessLogic = GetOpeningNotificationBusinessLogic(this, request)
        when(processName){
            //オープニングお知らせ情報取得
            PROCESS_NAME.GET_OPENING_NOTIFICATION -> {
                LogUtils().d("GET_OPENING_NOTIFICATION")
                getOpeningNotificationBusinessLogic.start(context, preferences, PROCESS_NAME.GET_OPENING_NOTIFICATION,null, callback)
            }
            //トークンリフレッシュ
            PROCESS_NAME.USER_TOKEN_REFLESH -> {
                LogUtils().d("PROCESS_NAME.USER_TOKEN_REFLESH")

                val requestObject = RefreshTokenRequest()
                requestObject.grant_type = TOKEN_TYPE.TOKEN_REFRESH.value
                val client_id = context.getString(R.string.client_id)
                requestObject.client_id = client_id

                val refresh_token = preferences.getString(PREFERENCES_CODE.REFRESH_TOKEN.value, "")
                requestObject.refresh_token = refresh_token.toString()
                RefreshTokenBusinessLogic(this, requestObject).start(context) {
                    // Only SUCCESS retries; FAILED and TIMEOUT reach callback with null payloads,
                    // and other statuses produce no callback.
                    when (it.status) {
                        SUCCESS -> {
                            getOpeningNotificationBusinessLogic.start(context, preferences, PROCESS_NAME.GET_OPENING_NOTIFICATION,null, callback)
                        }
                        FAILED -> {
                            callback(ConnectionHelper2.Companion.Result.failed(null, null))
                        }
                        TIMEOUT -> {
                            callback(ConnectionHelper2.Companion.Result.timeout(null, null))
                        }
                        else -> {}
                    }
                }
            }
            else -> {
                // Unlike the list manager, an unhandled process name is logged and then fails
                // loudly with a NullPointerException instead of being ignored.
                Log.e(this.javaClass.simpleName,"Not NextProcess")
                throw NullPointerException()
            }
        }
    }

    /**
     * Stateless helpers that take preferences as a parameter, so they can be used without a
     * manager instance.
     */
    companion object{
        /**
         * 表示する必要があるか判定して、結果を返す
         * @param result -> GetOpeningNotificationResult.ResponseOpeningNotification
         * @param preferences -> SharedPreferences
         * @return Boolean
         */
        fun needsToShowMessage(result : GetOpeningNotificationResult.ResponseOpeningNotification,
                               preferences : SharedPreferences) : Boolean{
            LogUtils().d()

            // A notification that is disabled, or lacks a title or message, is never shown,
            // whatever its history.
            if(!result.enabled){
                return false
            } else {
                if(result.title == null) {
                    return false
                } else if(result.message == null) {
                    return false
                }
            }

            // With no stored history the let block is skipped and the method falls through to
            // true, so a first-ever notification is always shown.
            val notificationSettings = preferences.getString(NOTIFICATION_SETTINGS.value, null)
            notificationSettings?.let { string ->
                val mapper = ObjectMapper().registerModule(KotlinModule())
                val settingsMap = mapper.readValue(string, NotificationSettings::class.java)

                // Keys and values are read by shared index, so a size mismatch discards the stored
                // record and empties both lists in memory. For example, 3 keys and 2 values leads
                // to TODAY and ONETIME both returning true.
                if(settingsMap.settings.key.size != settingsMap.settings.value.size) {
                    preferences.edit().remove(NOTIFICATION_SETTINGS.value).apply()
                    settingsMap.settings.key.clear()
                    settingsMap.settings.value.clear()
                }

                // お知らせの表示頻度
                val showNotificationFrequency = result.frequencyType
                // The frequency codes are compared as raw values; a code matching none of the
                // three branches also ends at the final return true.
                if(showNotificationFrequency == SHOW_NOTIFICATION_FREQUENCY.ALWAYS.value){

                    return true

                } else if(showNotificationFrequency == SHOW_NOTIFICATION_FREQUENCY.TODAY.value){

                    // Adding zero days leaves the current instant unchanged. Both sides are
                    // formatted as yyyyMMdd with the default time zone, so only the calendar day
                    // is compared.
                    val dayFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
                    val japanCal: Calendar = Calendar.getInstance(Locale.JAPAN)
                    val calDate = Date() // 現在日付
                    japanCal.setTime(calDate)
                    japanCal.add(Calendar.DAY_OF_MONTH, 0)
                    val nowDate = japanCal.time

                    // Shown unless an entry for this ID was recorded on the same calendar day as
                    // now; an entry from any earlier day does not block it.
                    for (i in settingsMap.settings.key.indices) {
                        val key  = settingsMap.settings.key[i]
                        val value  = settingsMap.settings.value[i]
                        if (key == result.notificationSettingID) {
                            if (dayFormat.format(value) == dayFormat.format(nowDate)) {
                                return false
                            }
                        }
                    }
                    return true
                } else if(showNotificationFrequency == SHOW_NOTIFICATION_FREQUENCY.ONETIME.value) {

                    // ONETIME hides the notification as soon as any entry with this ID exists,
                    // regardless of its date.
                    settingsMap.settings.key.forEach {
                        if (it == result.notificationSettingID) return false
                    }
                }
            }
            // お知らせの表示頻度判定の処理ここまで
            return true
        }

        /**
         * Records that this notification was handled now, keeping at most one history entry for
         * its ID.
         */
        fun editPreferencesData(result : GetOpeningNotificationResult.ResponseOpeningNotification,
                                preferences : SharedPreferences){
            LogUtils().d()

            // 設定情報を保存する
            val jsonSettingsData: String?
            //SharedPreferencesからNotificationSettings取得
            val notificationSettings = preferences.getString(NOTIFICATION_SETTINGS.value, null)
            var settingsMap = NotificationSettings()

            // Stored entries older than this date, derived from result.toPeriod by
            // Utils.getJapanDate, are treated as expired and dropped below.
            val periodDate = Utils.getJapanDate(result.toPeriod)

            notificationSettings?.let{
                //データがある場合
                val mapper = ObjectMapper().registerModule(KotlinModule())
                settingsMap = mapper.readValue(notificationSettings, NotificationSettings::class.java)

                // 同じIDの設定と、期間終了日より前の設定を削除
                for (i in settingsMap.settings.value.indices.reversed()) {
                    val key  = settingsMap.settings.key[i]
                    val value  = settingsMap.settings.value[i]
                    // The loop walks indices from the end so that removeAt does not shift entries
                    // not yet visited. For example, keys [X, Y] with result ID Y: Y is removed, X
                    // only if its timestamp is before periodDate, then Y is re-added.
                    val isRemove = key == result.notificationSettingID || value < periodDate
                    LogUtils().d("$key = ${result.notificationSettingID}, $value < 期間終了日($periodDate) : $isRemove")
                    if (isRemove) {
                        settingsMap.settings.key.removeAt(i)
                        settingsMap.settings.value.removeAt(i)
                    }
                }
            }
            val japanCal: Calendar = Calendar.getInstance(Locale.JAPAN)
            val calDate: Date? = Date() // 現在日付
            japanCal.setTime(calDate)
            japanCal.add(Calendar.DAY_OF_MONTH, 0)
            val nowCalendar = japanCal.time

            // The ID and the current time are appended as a pair so the two lists stay the same
            // length.
            settingsMap.settings.key.add(result.notificationSettingID)
            settingsMap.settings.value.add(nowCalendar)

            //Json文字列に変換
            jsonSettingsData = ObjectMapper().registerModule(KotlinModule()).writeValueAsString(settingsMap)
            LogUtils().d("notification : $jsonSettingsData")
            // apply() updates the in-memory preferences at once and writes to disk asynchronously,
            // so a later needsToShowMessage call sees the new entry.
            preferences.edit().putString(NOTIFICATION_SETTINGS.value, jsonSettingsData).apply()

        }
    }
}
