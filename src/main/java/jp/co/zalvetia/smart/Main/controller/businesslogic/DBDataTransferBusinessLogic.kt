/*
 * Moves favorite locations stored in a local SQLite database to the server one record at a time,
 * then removes the local database. dbTrans lists the tables through FavoriteDao. When
 * TBL_FAVORITE_DETAIL is present, it sends each stored favorite with AddFavoriteLocation and
 * blocks on a latch until that request's callback either deletes the row or reports a failure. The
 * first failure ends the run after the caller's callback has received its code. When no favorites
 * remain, or the favorite table was not there, the listed tables are dropped and the DB_SMATAKU
 * file is deleted.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic

import android.app.Activity
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.util.concurrent.CountDownLatch
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.api.AddFavoriteLocation
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.common.Utils
import jp.co.zalvetia.smart.Main.controller.database.FavoriteDao
import jp.co.zalvetia.smart.Main.controller.database.SmatakuDBHelper
import jp.co.zalvetia.smart.Main.model.api.AddFavoriteLocationRequest
import jp.co.zalvetia.smart.Main.model.api.AddFavoriteLocationResult

/**
 * callback receives an HTTP response code, 401 on an authorization failure, null on a timeout, or
 * 200 when there was no favorite table to transfer.
 */
class DBDataTransferBusinessLogic(var callback: ((Int?) -> Unit)) {

    /**
     * Never cleared, so once true it stays true for later dbTrans calls on the same instance.
     */
    var favoriteFlg: Boolean = false


    @Throws(InterruptedException::class)
    fun dbTrans(
        context: Context
    ) {
        LogUtils().d("DBTrans")
        val favoriteDao = FavoriteDao(SmatakuDBHelper(context))
        // May be null; each later use checks for that before iterating.
        var tables = favoriteDao.selectAlltables()
        if (tables != null) {
            for (table in tables) {
                if (table == "TBL_FAVORITE_DETAIL") {
                    favoriteFlg = true
                }
            }
        }
        if (favoriteFlg) {

            // The !! turns a null result into a NullPointerException before anything is sent.
            val dtos = FavoriteDao(SmatakuDBHelper(context)).selectFavorites()!!
            // Counted down once per successfully transferred record
            val latch = CountDownLatch(dtos.size)
            // Set when a record fails; its failure has been reported and the rest stay for the next run
            var failed = false
            for (dto in dtos) {

                // Blocks until the current record has been transferred
                val wait = CountDownLatch(1)
                val addFavoriteLocationRequest = AddFavoriteLocationRequest()
                // The app key is read from the MKtaxi preferences again for every record, falling
                // back to the default given here when absent.
                addFavoriteLocationRequest.addFavoriteLocation.appKey = context.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE).getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
                addFavoriteLocationRequest.addFavoriteLocation.address = dto.pickupAddr.toString()
                // favName, pickupLat and pickupLong must be non-null; the !! throws on the first
                // record missing one.
                addFavoriteLocationRequest.addFavoriteLocation.name = dto.favName!!
                addFavoriteLocationRequest.addFavoriteLocation.favoritePoint.location.lat = dto.pickupLat!!
                addFavoriteLocationRequest.addFavoriteLocation.favoritePoint.location.lon = dto.pickupLong!!

                LogUtils().d("start:")

                // The callback dismisses the progress indicator first, then releases wait on every
                // SUCCESS, FAILED or TIMEOUT outcome so the loop can go on or stop.
                val api = AddFavoriteLocation { result: ConnectionHelper.Companion.Result<AddFavoriteLocationResult> ->

                    (context as Activity).runOnUiThread {
                        Utils.dismissProgress()
                    }

                    when (result.status) {
                        ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                            // An HTTP success alone is not enough: the body's success flag must be
                            // true and its response non-null before the row is removed.
                            if (result.data!!.success){
                                LogUtils().d("HTTP成功:")

                                val response = result.data?.response

                                if(response != null) {
                                    LogUtils().d("API処理成功:")
                                    // The row is deleted only after the server accepted it, so a
                                    // later run does not resend it. Both latches are released only
                                    // here; a failure releases the wait alone.
                                    if(FavoriteDao(SmatakuDBHelper(context)).delete(dto)){
                                        LogUtils().d("レコード削除成功:")
                                        latch.countDown()
                                        wait.countDown()
                                    }else{
                                        LogUtils().d("レコード削除失敗:")
                                        callback.invoke(ConnectionHelper.responseCode)
                                        failed = true
                                        wait.countDown()
                                    }
                                }else{
                                    LogUtils().d("API処理失敗:")
                                    callback.invoke(ConnectionHelper.responseCode)
                                    failed = true
                                    wait.countDown()
                                }
                            }else{
                                LogUtils().d("API処理失敗: errorCode = "+result.data!!.errorCode)
                                callback.invoke(ConnectionHelper.responseCode)
                                failed = true
                                wait.countDown()
                            }

                        }
                        ConnectionHelper.Companion.Result.Status.FAILED -> {
                            // A 401 is reported with the literal 401; any other code is read from
                            // ConnectionHelper.responseCode again.
                            val responseCode = ConnectionHelper.responseCode
                            if (responseCode == 401) {
                                LogUtils().d("HTTPエラー: " + responseCode)
                                callback.invoke(401)
                            } else {
                                LogUtils().d("HTTPエラー401以外: " + responseCode)
                                callback.invoke(ConnectionHelper.responseCode)
                            }
                            failed = true
                            wait.countDown()
                        }
                        ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                            LogUtils().d("タイムアウト:")
                            // A timeout carries no response code, so callback receives null.
                            callback.invoke(null)
                            failed = true
                            wait.countDown()
                        }
                        else -> {
                        }
                    }

                }
                (context as Activity).runOnUiThread {
                    // Shown on the UI thread before each request starts and dismissed in its
                    // callback, one pair per record; the cast requires context to be an Activity.
                    Utils.showProgress(context, (context as Activity).layoutInflater)
                }
                api.start(context,
                    addFavoriteLocationRequest,
                    Constans.HEADER_PLUS.BEARER.value + context.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE).getString(Constans.PREFERENCES_CODE.USER_TOKEN.value, ""))
                // Blocks this thread until the callback counts wait down; the latch also makes the
                // callback's write to failed visible here.
                wait.await()
                // The callback has already reported the code, so the method returns without the
                // final callback and leaves the remaining rows and tables in place.
                if (failed) return
            }

            // Every record reaching this point was deleted and counted down, so for 3 records the
            // count is already 0 and this returns at once; with no records the latch starts at 0.
            latch.await()
            // Re-read so that the tables and file are removed only when no favorite rows are left.
            var location = FavoriteDao(SmatakuDBHelper(context)).selectFavorites()!!
            if(location.size == 0){
                LogUtils().d("テーブル削除:")
                if (tables != null) {
                    for(name in tables) {
                        FavoriteDao(SmatakuDBHelper(context)).dropTable(name)
                    }
                }

                LogUtils().d("DBファイル削除:")
                SQLiteDatabase.deleteDatabase(context.getDatabasePath("DB_SMATAKU"))
            }

            // Reports the code ConnectionHelper last stored, which is that of the last request
            // sent, whether or not rows remain.
            callback.invoke(ConnectionHelper.responseCode)
            return
        }else{
            // With tables null, the test null != 0 is true, so the log runs while the inner check
            // skips the drops; the file is deleted either way.
            if (tables?.size != 0) {
                LogUtils().d("テーブル削除:")
                if (tables != null) {
                    for(name in tables){
                        FavoriteDao(SmatakuDBHelper(context)).dropTable(name)
                    }
                }
            }
            LogUtils().d("DBファイル削除:")
            SQLiteDatabase.deleteDatabase(context.getDatabasePath("DB_SMATAKU"))

            callback.invoke(200)
        }
    }
}
