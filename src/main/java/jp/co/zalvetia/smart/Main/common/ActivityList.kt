/*
 * Tracks the app's open activities and shares app-wide state through a companion object whose
 * fields act as statics. As lifecycle callbacks, each created activity is appended to one list and
 * removed again when destroyed, so the last entry is the newest live screen. BaseActivity also
 * removes entries by object or index. Resume and pause counters give a foreground test. getMaster
 * and setMaster keep the app master in memory, backed by a JSON string in the MKtaxi shared
 * preferences.
 */
package jp.co.zalvetia.smart.Main.common

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule

import java.io.Serializable

import jp.co.zalvetia.smart.Main.model.common.GetAppMasterResult

// アプリで複数のアクティビティをスタック処理する際のクラス
class ActivityList : Serializable, Application.ActivityLifecycleCallbacks {
    /**
     * Stores the application context and appends the activity. Every created activity must be an
     * AppCompatActivity, since this unchecked cast throws otherwise.
     */
    override fun onActivityCreated(
        activity: Activity,
        savedInstanceState: Bundle?
    ) {
        LogUtils().d("onBindViewHolder: $activity")
        context = activity.applicationContext
        addActivity(activity as AppCompatActivity)
    }
    override fun onActivityStarted(activity: Activity) {
        LogUtils().d("onBindViewHolder: $activity")
    }
    override fun onActivityResumed(activity: Activity) {
        LogUtils().d("onBindViewHolder: $activity")
        // Both counters only grow; isApplicationInForeground judges the app by their difference.
        currentActivity = activity
        resumed++
    }
    override fun onActivityPaused(activity: Activity) {
        LogUtils().d("onBindViewHolder: $activity")
        paused++
    }
    override fun onActivityStopped(activity: Activity) {
        LogUtils().d("onBindViewHolder: $activity")
    }
    override fun onActivitySaveInstanceState(
        activity: Activity,
        outState: Bundle
    ) {
        LogUtils().d("onBindViewHolder: $activity")
    }
    override fun onActivityDestroyed(activity: Activity) {
        // A safe cast here skips non-AppCompat activities, and removal by object does nothing if
        // finish() already removed the entry.
        LogUtils().d("onBindViewHolder: $activity")
        (activity as? AppCompatActivity)?.let { deleteActivity(it) }
    }

    companion object {
        /**
         * getInstance hands out this one object, while the list and the other state live in the
         * companion, so every holder shares them.
         */
        private val instance = ActivityList()
        private val activityList = arrayListOf<AppCompatActivity>()
        var context: Context? = null
        private var currentActivity: Activity? = null
        private var masterCash: GetAppMasterResult? = null
        var resumed  = 0
        var paused   = 0

        /**
         * Returns the in-memory copy when there is one. Otherwise it decodes the JSON string saved
         * by setMaster with Jackson's Kotlin module and caches the result, so later calls skip the
         * preferences.
         */
        fun getMaster(activity: Activity): GetAppMasterResult
        {
            if (masterCash != null) {
                return masterCash!!
            }

            val sharedPreferences = activity.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
            val config = sharedPreferences.getString(
                Constans.PREFERENCES_CODE.MASTER.value,
                ""
            )

            // cashしていなかった場合はデコード
            masterCash = ObjectMapper()
                .registerModule(KotlinModule())
                .readValue(config, GetAppMasterResult::class.java)
            return masterCash!!
        }

        fun setMaster(activity: Activity, value: GetAppMasterResult) {

            // cashする
            masterCash = value

            // The cache is set before this write, so getMaster returns the new value even if
            // saving fails. commit() writes synchronously on the calling thread.
            val config = ObjectMapper()
                .registerModule(KotlinModule())
                .writeValueAsString(value)

            val sharedPreferences = activity.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
            // preferenceに保存
            sharedPreferences.edit()
                .putString(Constans.PREFERENCES_CODE.MASTER.value, config)
                .commit()
        }

        // インスタンスを返す(シングルトン)
        fun getInstance(): ActivityList {
            LogUtils().d()
            return instance
        }
        // リストの数を返す
        fun getListSize(): Int {
            LogUtils().d()
            return activityList.size
        }
        // リストに追加
        fun addActivity(cls: AppCompatActivity) {
            LogUtils().d()
            activityList.add(cls)
        }
        // リストから削除
        fun deleteActivity(cls: AppCompatActivity) {
            LogUtils().d()
            activityList.remove(cls)
        }
        fun deleteActivity(idx: Int) {
            LogUtils().d()
            activityList.removeAt(idx)
        }
        // リストからクラスを返す
        fun getActivityClass(idx: Int): AppCompatActivity {
            LogUtils().d()
            return activityList.get(idx)
        }
        // 最後のクラスを返す
        fun getTopActivityClass(): AppCompatActivity? {
            LogUtils().d()
            return if (activityList.isEmpty())
                null
            else
                activityList.last()
        }

        // リストのクラスをサーチしてidxを返す
        fun searchActivityClass(clazz: Class<AppCompatActivity>): Int {
            LogUtils().d()
            // Compares exact runtime classes, so a subclass does not match. Returns the first
            // (oldest) match, or -1 if none matches.
            val len =  activityList.size
            for(i in 0 until len) {
                if (activityList[i].javaClass == clazz) {
                    return i
                }
            }
            return -1
        }

        fun isApplicationInForeground(): Boolean {
            // Example: one resume with no pause gives 1 > 0, which is foreground. The matching
            // pause makes it 1 > 1, which is background.
            return (resumed > paused)
        }
    }
}
