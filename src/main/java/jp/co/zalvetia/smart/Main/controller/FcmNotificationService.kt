/*
 * Turns each incoming FCM message into a chain of server calls. The chain fetches unexecuted push
 * contents, marks them executed, checks for unread notifications, posts a system notification for
 * the last flagged item, and refreshes the foreground screen when it is affected. Each step runs
 * inside the previous step's success callback, so the order is enforced by nesting. A failed or
 * timed-out fetch of push contents, unread status or the notification list ends the chain
 * silently, while marking pushes executed continues on any outcome. The preferences set in
 * onCreate supply the app key and are passed to every manager, and args keeps the latest fetched
 * contents.
 */
package jp.co.zalvetia.smart.Main.controller

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import androidx.annotation.VisibleForTesting
import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.io.Serializable

import jp.co.zalvetia.smart.Main.R
import jp.co.zalvetia.smart.Main.common.ActivityList
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.CheckUnreadNotificationManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetNotificationListManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.GetPushContentsManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.SetNotificationAsReadManager
import jp.co.zalvetia.smart.Main.controller.businesslogic.manager.SetPushAsExecutedManager
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper2
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.model.api.CheckUnreadNotificationRequest
import jp.co.zalvetia.smart.Main.model.api.CheckUnreadNotificationResult
import jp.co.zalvetia.smart.Main.model.api.GetNotificationListRequest
import jp.co.zalvetia.smart.Main.model.api.GetNotificationListResult
import jp.co.zalvetia.smart.Main.model.api.GetPushContentsRequest
import jp.co.zalvetia.smart.Main.model.api.GetPushContentsResult
import jp.co.zalvetia.smart.Main.model.api.SetNotificationAsReadRequest
import jp.co.zalvetia.smart.Main.model.api.SetNotificationAsReadResult
import jp.co.zalvetia.smart.Main.model.api.SetPushAsExecutedRequest
import jp.co.zalvetia.smart.Main.model.api.SetPushAsExecutedResult
import jp.co.zalvetia.smart.Main.view.activity.history.AirportTransferOrderHistoryDetailActivity
import jp.co.zalvetia.smart.Main.view.activity.history.AirportTransferOrderRoundTripHistoryDetailActivity
import jp.co.zalvetia.smart.Main.view.activity.history.HireOrderingHistoryDetailActivity
import jp.co.zalvetia.smart.Main.view.activity.history.HistoryTopActivity
import jp.co.zalvetia.smart.Main.view.activity.history.TaxiOrderHistoryDetailActivity
import jp.co.zalvetia.smart.Main.view.activity.menu.ApTopPageActivity
import jp.co.zalvetia.smart.Main.view.activity.menu.SplashActivity
import jp.co.zalvetia.smart.Main.view.activity.notifications.NotificationDetailActivity
import jp.co.zalvetia.smart.Main.view.activity.notifications.NotificationTopActivity

class FcmNotificationService : FirebaseMessagingService() {

    /**
     * Serializable so it can travel as an Intent extra; KEY is the string under which it would be
     * stored.
     */
    class Args : Serializable {
        companion object {
            const val KEY = "FcmNotificationService.SendData"
        }
        var pushContents: ArrayList<GetPushContentsResult.PushContents>? = null
    }
    /**
     * Created in onCreate; onMessageReceived writes it with !!, so it relies on onCreate having
     * run first.
     */
    var args: Args? = null
    /**
     * Assigned in onCreate; any request built before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var preferences: SharedPreferences

    override fun onCreate() {
        super.onCreate()
        args = Args()
        // This one preferences instance is read by Utils.getAppKey and handed to every manager
        // below.
        preferences = getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
    }

    /**
     *
     * @param token The new token.
     */
    override fun onNewToken(token: String) {
        // The token is only logged and passed to the superclass; it is not stored or sent anywhere
        // in this class.
        LogUtils().d("Token received")
        super.onNewToken(token)
    }

    /**
     *
     * @param message Remote message that has been received.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        LogUtils().d("RemoteMessage: $message")
        // The message payload is only logged; everything shown to the user comes from the server
        // calls that follow.
        super.onMessageReceived(message)

        // プッシュ配信チェック
        getPushContents { response ->
            LogUtils().d()
            // Overwritten on every message, so args holds only the most recent fetch.
            args!!.pushContents = response.pushContents
            val pushContents = response.pushContents

            // 配信済み処理
            val pushLogIndexes = ArrayList<Int>()
            // A null list throws here. An empty list still leads to setPushAsExecuted being
            // called, with an empty index list.
            pushContents!!.forEach { pushItem ->
                pushLogIndexes.add(pushItem.pushLogIndex)
            }
            // The callback runs on success, failure and timeout alike, so a failed update still
            // lets the unread check and notification go ahead.
            setPushAsExecuted(pushLogIndexes) {
                LogUtils().d()

                // 未読通知チェック
                checkUnreadNotification() { response ->
                    LogUtils().d()

                    // The channel is built fresh on every message, and its badge flag is set from
                    // the unread check before it is registered.
                    val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

                    // 通知チャネル生成
                    val notificationChannel = createChannel()



                    // 未読件数
                    if (response.isUnread == true) {
                        // isUnread is compared with true, so a null value is treated the same as
                        // false and hides the badge.
                        notificationChannel.setShowBadge(true)
                    } else {
                        notificationChannel.setShowBadge(false)
                    }
                    // The channel id "Default_Notification" must match the id passed to the
                    // builder in createNotification, or the notification has no channel.
                    notificationManager.createNotificationChannel(notificationChannel)

                    // 通知生成
                    val pushItemList = pushContents.filter { pushItem -> pushItem.withNotification }
                    // Example: with three contents where only the first and third have
                    // withNotification true, the list holds two items and the third item's
                    // notificationIndex is requested.
                    if (pushItemList.isNotEmpty()) {
                        // Only the last flagged entry is used. Its notification is fetched alone
                        // (a one-item page).
                        getNotificationList(pushItemList.last().notificationIndex) { response ->
                            val newMessageNotification = createNotification(pushItemList.last(), response.notificationLists)
                            // The fixed id 0 with no tag means each new notification replaces the
                            // one posted before it.
                            notificationManager.notify(0, newMessageNotification.build())
                        }
                    }

                    // UI更新
                    var intent: Intent? = null
                    // The refresh runs only when the app is in the foreground. The when branches
                    // use is checks on the value getTopActivityClass returns.
                    if (ActivityList.isApplicationInForeground()) {
                        when(ActivityList.getTopActivityClass()) {
                            is ApTopPageActivity -> {
                                // The top page is reopened only when at least one fetched item
                                // carried a notification.
                                if (pushItemList.isNotEmpty()) {
                                    intent = Intent(this, ApTopPageActivity::class.java)
                                }
                            }
                            is HistoryTopActivity -> {
                                // This checks the last item of all fetched contents, not of the
                                // filtered list. An empty contents list throws
                                // NoSuchElementException here.
                                if (isHistoryActivityLoaded(pushContents.last())) {
                                    intent = Intent(this, HistoryTopActivity::class.java)
                                }
                            }
                            is AirportTransferOrderHistoryDetailActivity -> {
                                if (isHistoryActivityLoaded(pushContents.last())) {
                                    intent = Intent(this, AirportTransferOrderHistoryDetailActivity::class.java)
                                }
                            }
                            is AirportTransferOrderRoundTripHistoryDetailActivity -> {
                                if (isHistoryActivityLoaded(pushContents.last())) {
                                    intent = Intent(this, AirportTransferOrderRoundTripHistoryDetailActivity::class.java)
                                }
                            }
                            is HireOrderingHistoryDetailActivity -> {
                                if (isHistoryActivityLoaded(pushContents.last())) {
                                    intent = Intent(this, HireOrderingHistoryDetailActivity::class.java)
                                }
                            }
                            is TaxiOrderHistoryDetailActivity -> {
                                if (isHistoryActivityLoaded(pushContents.last())) {
                                    intent = Intent(this, TaxiOrderHistoryDetailActivity::class.java)
                                }
                            }
                            is NotificationTopActivity -> {
                                // The notification list screen is reopened on every message,
                                // whatever the push type.
                                intent = Intent(this, NotificationTopActivity::class.java)
                            }
                            else -> {
                                // 表示更新不要
                                intent = null
                            }
                        }

                        if (intent != null) {
                            // The PendingIntent is fired at once to restart the current screen's
                            // class. No extras are attached, so that screen receives nothing from
                            // the push.
                            PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or  PendingIntent.FLAG_UPDATE_CURRENT).send()
                        }
                    }
                }
            }
        }
    }

    /**
     * 画面更新対象のアクティビティを表示しているか
     *
     * @param pushContent プッシュコンテンツ
     * @return ture : 表示
     */
    @VisibleForTesting internal fun isHistoryActivityLoaded(pushContent: GetPushContentsResult.PushContents): Boolean {

        // 予約ステータス変更通知または称える通知の場合は履歴更新
        return when (pushContent.pushType) {
            // 予約ステータス変更通知
            "CarStatusChanged" -> {
                // The match is exact and case-sensitive. "CarStatusChanged" and "AppreciateToRide"
                // make history screens reload, and every other pushType returns false.
                true
            }
            // 称える通知
            "AppreciateToRide" -> {
                true
            }
            else -> {
                false
            }
        }
    }
    /**
     * 通知作成
     *
     * @param pushItem push配信データ
     * @param notificationList 通知データ
     * @return 通知ビルダー
     */
    @VisibleForTesting internal fun createNotification(pushItem: GetPushContentsResult.PushContents, notificationList: ArrayList<GetNotificationListResult.NotificationItem>?) : NotificationCompat.Builder {
        // The channel id is shared with createChannel. Without a notificationList no content
        // intent is set, so a tap opens no screen.
        LogUtils().d()
        // 通知ビルダー
        val newMessageNotification = NotificationCompat.Builder(this.applicationContext, "Default_Notification")
            .setSmallIcon(R.drawable.heart) // アイコン
            .setContentTitle(pushItem.notificationMessageTitle) // タイトル
            .setContentText(pushItem.notificationMessageDetail) // 内容
            .setAutoCancel(true) // タップして消す
        if (notificationList != null) {
            // The tap target is decided now, from the app's state when the notification is built,
            // not when it is tapped.
            newMessageNotification.setContentIntent(getStartActivityFromBanner(notificationList))
        }
        return newMessageNotification
    }

    /**
     * 通知チャネル生成
     *
     * @return 通知チャネル
     */
    internal fun createChannel(): NotificationChannel {
        // With IMPORTANCE_LOW the notification shows without sound. Only the badge setting is
        // adjusted by the caller before registration.
        LogUtils().d()
        // 通知チャネル
        return NotificationChannel("Default_Notification", "サンプル配車", NotificationManager.IMPORTANCE_LOW)
    }

    /**
     * 通知タップ時遷移
     *
     * @return 遷移先アクティビティ
     */
    private fun getStartActivityFromBanner(notificationList: ArrayList<GetNotificationListResult.NotificationItem>): PendingIntent {
        LogUtils().d()

        // An empty list throws NoSuchElementException. The request asks for one item, so last() is
        // normally that item.
        val notificationItem = notificationList.last()
        var intent: Intent
        // A null top activity with an empty activity list opens SplashActivity. A null top
        // activity with remaining activities opens ApTopPageActivity. Otherwise
        // NotificationDetailActivity opens.
        if (ActivityList.getTopActivityClass() == null) {
            if (ActivityList.getListSize() <= 0) {
                intent = Intent(this, SplashActivity::class.java)
                // SplashActivity receives two plain extras, "NotificationItem" and "IsLastUnread",
                // while the other two targets receive an args object under their own "SendData"
                // key. Each receiving screen must read its matching keys.
                intent.putExtra("NotificationItem", notificationItem as Serializable)
                // With the one-item request a single returned item makes this true. Two items
                // would make it false.
                intent.putExtra("IsLastUnread", notificationList.size == 1)
            } else {
                intent = Intent(this, ApTopPageActivity::class.java)
                val args = ApTopPageActivity.ApTopPageArgs()
                args.notificationItem = notificationItem
                args.isLastUnread = notificationList.size == 1
                intent.putExtra("ApTopPageActivity.SendData", args)
            }
        } else {
            intent = Intent(this, NotificationDetailActivity::class.java)
            val args = NotificationDetailActivity.Args()
            args.notificationItem = notificationItem
            args.isLastUnread = notificationList.size == 1
            intent.putExtra("NotificationDetailActivity.SendData", args)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means a later intent for the same activity class
        // reuses this PendingIntent and replaces its extras, since extras do not count when
        // PendingIntents are matched. FLAG_IMMUTABLE is required from Android 12.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or  PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * プッシュ内容取得サービス呼び出し
     *
     * @param onSuccessCallback サービス呼び出し成功のコールバック
     */
    private fun getPushContents(onSuccessCallback: (response: GetPushContentsResult.GetPushContentsResponse) -> Unit) {
        LogUtils().d()

        // リクエスト作成
        val req: GetPushContentsRequest = GetPushContentsRequest()
        // Asking only for unexecuted contents pairs with setPushAsExecuted, which marks the
        // fetched log indexes so they are not returned again.
        req.getPushContents.appKey = Utils.getAppKey(preferences)
        req.getPushContents.unexecutedOnly = true

        // A new manager is created for each call. startProcess runs the request and reports a
        // ConnectionHelper2 Result to the lambda.
        GetPushContentsManager(  this, preferences, req,
            { response ->
                getPushContentsCallback(response, onSuccessCallback)
            }
        ).startProcess()
    }

    /**
     * プッシュ内容取得サービス呼び出しコールバック
     *
     * @param result レスポンス
     * @param onSuccessCallback サービス呼び出し成功のコールバック
     */
    private fun getPushContentsCallback(result: ConnectionHelper2.Companion.Result<GetPushContentsResult>, onSuccessCallback: (response: GetPushContentsResult.GetPushContentsResponse) -> Unit) {
        LogUtils().d()
        // 実行結果判定
        when (result.status) {
            // Unlike getNotificationListCallback, there is no success-flag check here, and a null
            // data or response throws on the !!.
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {
                LogUtils().d("HTTP成功:")
                // レスポンスチェック
                onSuccessCallback.invoke(result.data!!.response!!)
            }
            // FAILED and TIMEOUT only log, so the message ends without marking, badge update or
            // notification.
            ConnectionHelper2.Companion.Result.Status.FAILED -> {
                LogUtils().d("HTTPエラー: " + result.responseCode)
            }
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {
                LogUtils().d("タイムアウト:")
            }
        }
    }

    /**
     * 配信済みに更新
     *
     * @param pushLogIndexes 配信ログINDEX
     * @param onSuccessCallback サービス呼び出し成功のコールバック
     */
    private fun setPushAsExecuted(pushLogIndexes: ArrayList<Int>, onSuccessCallback: () -> Unit) {
        LogUtils().d()

        // リクエスト
        val req: SetPushAsExecutedRequest = SetPushAsExecutedRequest()
        req.setPushAsExecuted.appKey = Utils.getAppKey(preferences)
        req.setPushAsExecuted.pushLogIndexes = pushLogIndexes

        SetPushAsExecutedManager(  this, preferences, req,
            { response ->
                setPushAsExecutedCallback(response, onSuccessCallback)
            }
        ).startProcess()
    }

    /**
     * 配信済みに更新サービス呼び出しコールバック
     *
     * @param result レスポンス
     * @param onSuccessCallback サービス呼び出し成功のコールバック
     */
    private fun setPushAsExecutedCallback(result: ConnectionHelper2.Companion.Result<SetPushAsExecutedResult>, onSuccessCallback: () -> Unit) {
        LogUtils().d()
        // 実行結果判定
        when (result.status) {
            // All three outcomes invoke onSuccessCallback, so the caller cannot tell whether
            // marking as executed worked.
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {                 // 成功時
                LogUtils().d("HTTP成功:")
                onSuccessCallback.invoke()
            }
            ConnectionHelper2.Companion.Result.Status.FAILED -> {                 // エラー時
                LogUtils().d("HTTPエラー: " + result.responseCode)
                onSuccessCallback.invoke()
            }
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {                // タイムアウト時
                LogUtils().d("タイムアウト:")
                onSuccessCallback.invoke()
            }
        }
    }

    /**
     * 未読お知らせチェック呼び出し
     *
     * @param onSuccessCallback サービス呼び出し成功のコールバック
     */
    @VisibleForTesting internal fun checkUnreadNotification(onSuccessCallback: (response: CheckUnreadNotificationResult.CheckUnreadNotificationResponse) -> Unit) {
        // Only the app key is sent. The response's isUnread drives the channel badge in
        // onMessageReceived.
        LogUtils().d()

        // リクエスト作成
        val req: CheckUnreadNotificationRequest = CheckUnreadNotificationRequest()
        req.checkUnreadNotification.appKey = Utils.getAppKey(preferences)

        CheckUnreadNotificationManager(  this, preferences, req,
            { response ->
                checkUnreadNotificationCallback(response, onSuccessCallback)
            }
        ).startProcess()
    }

    /**
     * 未読お知らせチェック呼び出しコールバック
     *
     * @param result レスポンス
     * @param onSuccessCallback サービス呼び出し成功のコールバック
     */
    private fun checkUnreadNotificationCallback(result: ConnectionHelper2.Companion.Result<CheckUnreadNotificationResult>, onSuccessCallback: (response: CheckUnreadNotificationResult.CheckUnreadNotificationResponse) -> Unit) {
        LogUtils().d()
        // 実行結果判定
        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {                 // 成功時
                LogUtils().d("HTTP成功:")
                // A null data or response throws here. FAILED and TIMEOUT below only log, which
                // stops the chain before any notification is posted.
                onSuccessCallback.invoke(result.data!!.response!!)
            }
            ConnectionHelper2.Companion.Result.Status.FAILED -> {                 // エラー時
                LogUtils().d("HTTPエラー: " + result.responseCode)
            }
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {                // タイムアウト時
                LogUtils().d("タイムアウト:")
            }
        }
    }

    /**
     * お知らせ既読処理呼び出し
     *
     * @param notificationId 通知お知らせINDEX
     */
    private fun setNotificationAsRead(notificationId: Int) {
        // The request asks for the one given id to be marked read, not all of them.
        LogUtils().d()

        // リクエスト作成
        val req: SetNotificationAsReadRequest = SetNotificationAsReadRequest()
        req.setNotificationAsRead.appKey = Utils.getAppKey(preferences)
        // 既読操作は全件チェックを外す
        req.setNotificationAsRead.isAllRead = false
        // 指定された通知お知らせINDEXを既読にする
        req.setNotificationAsRead.notificationIdList?.add(notificationId)

        SetNotificationAsReadManager(  this, preferences, req,
            { response ->
                setNotificationAsReadCallback(response)
            }
        ).startProcess()
    }

    /**
     * お知らせ既読処理呼び出しコールバック
     *
     * @param result レスポンス
     */
    private fun setNotificationAsReadCallback(result: ConnectionHelper2.Companion.Result<SetNotificationAsReadResult>) {
        LogUtils().d()
        // 実行結果判定
        when (result.status) {
            // Every outcome is only logged, and no caller is informed.
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {                 // 成功時
                LogUtils().d("HTTP成功:")
            }
            ConnectionHelper2.Companion.Result.Status.FAILED -> {                 // エラー時
                LogUtils().d("HTTPエラー: " + result.responseCode)
            }
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {                // タイムアウト時
                LogUtils().d("タイムアウト:")
            }
        }
    }

    /**
     * お知らせ取得呼び出し
     *
     * @param notificationId 通知お知らせINDEX
     * @param onSuccessCallback サービス呼び出し成功のコールバック
     */
    @VisibleForTesting internal fun getNotificationList(notificationId: Int?, onSuccessCallback: (response: GetNotificationListResult.GetNotificationListResponse) -> Unit) {
        // Example: a notificationIndex of 42 gives pagingIndex 43 and maxCount 1. A null id leaves
        // pagingIndex null.
        LogUtils().d()

        // リクエスト作成
        val req = GetNotificationListRequest()
        req.getNotificationList.appKey = Utils.getAppKey(preferences)
        // The list answers the items after pagingIndex (older ones, newest first), so the cursor
        // is one above the notification's own index, and maxCount 1 limits the reply to that item.
        req.getNotificationList.pagingIndex = notificationId?.plus(1)
        req.getNotificationList.maxCount = 1

        GetNotificationListManager(  this, preferences, req,
            { response ->
                getNotificationListCallback(response, onSuccessCallback)
            }
        ).startProcess()
    }

    /**
     * お知らせ取得呼び出しコールバック
     *
     * @param result レスポンス
     * @param onSuccessCallback サービス呼び出し成功のコールバック
     */
    private fun getNotificationListCallback(result: ConnectionHelper2.Companion.Result<GetNotificationListResult>, onSuccessCallback: (response: GetNotificationListResult.GetNotificationListResponse) -> Unit) {
        LogUtils().d()
        // 実行結果判定
        when (result.status) {
            ConnectionHelper2.Companion.Result.Status.SUCCESS -> {                 // 成功時
                LogUtils().d("HTTP成功:")

                // レスポンスチェック
                if (result.data!!.success) {
                    onSuccessCallback.invoke(result.data!!.response!!)
                }
            }
            ConnectionHelper2.Companion.Result.Status.FAILED -> {                 // エラー時
                LogUtils().d("HTTPエラー: " + result.responseCode)
            }
            ConnectionHelper2.Companion.Result.Status.TIMEOUT -> {                // タイムアウト時
                LogUtils().d("タイムアウト:")
            }
        }
    }
}
