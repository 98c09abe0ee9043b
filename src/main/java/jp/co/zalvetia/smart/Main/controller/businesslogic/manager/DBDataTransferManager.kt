/*
 * Moves favorite locations kept in a local database table to the server, then clears them locally
 * and reports the outcome as a TransferFavoriteDataResult. transferFavoriteData first looks for
 * the TBL_FAVORITE_DETAIL table. If the table exists, transfer loads its rows and transferDto
 * uploads them one at a time through AddFavoriteLocationManager, calling itself again from each
 * success callback. Each uploaded row is deleted before the next one is sent, so a run that stops
 * part way leaves only the rows not yet uploaded. executeCallback ends every path that found the
 * table and drops the table once no favorites remain.
 */
package jp.co.zalvetia.smart.Main.controller.businesslogic.manager

import android.content.Context
import android.content.SharedPreferences

import java.util.ArrayList

import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.controller.common.ConnectionHelper
import jp.co.zalvetia.smart.Main.controller.database.FavoriteDao
import jp.co.zalvetia.smart.Main.controller.database.SmatakuDBHelper
import jp.co.zalvetia.smart.Main.model.api.AddFavoriteLocationRequest
import jp.co.zalvetia.smart.Main.model.database.FavoriteDto

class DBDataTransferManager {

    fun transferFavoriteData(context: Context, callback: (TransferFavoriteDataResult)->Unit){

        // With no table there is nothing to migrate, so the caller is told success with hasTable
        // false.
        if( hasTable(context) ) {
            transfer(context, callback)
        } else {
            var result = TransferFavoriteDataResult()
            result.hasTable = false
            result.success = true
            callback.invoke(result)
            return
        }
    }


    /**
     * Looks for an exact match of the table name among the listed tables; a null list counts as no
     * table.
     */
    private fun hasTable(context: Context) : Boolean {
        //テーブル有無確認
        val tableList = FavoriteDao(SmatakuDBHelper(context)).selectAlltables()
        tableList?.let {
            for (item in tableList) {
                if (item == "TBL_FAVORITE_DETAIL") {
                    return true
                }
            }
        }
        return false
    }


    private fun transfer(context: Context, callback: (TransferFavoriteDataResult)->Unit){
        // お気に入り履歴リスト取得
        var favoriteList = FavoriteDao(SmatakuDBHelper(context)).selectFavorites()
        // The rows are copied into a mutable list so transferDto can remove each record after it
        // is uploaded.
        val arrList : ArrayList<FavoriteDto> = ArrayList()
        for( item: FavoriteDto in favoriteList!!){
            arrList.add(item)
        }
        // An empty table skips the upload but still goes through executeCallback, which then drops
        // the table.
        if( arrList.isEmpty() ){
            executeCallback(context, true, callback )
        }else{
            transferDto(context, arrList, callback)
        }
    }

    private fun transferDto(context : Context, records : ArrayList<FavoriteDto>, callback: (TransferFavoriteDataResult)->Unit){
        // Always sends the first remaining record; the list shrinks by one with each successful
        // upload until it is empty.
        val favoriteDto = records[0]

        val preferences: SharedPreferences =
                context.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val request: AddFavoriteLocationRequest = AddFavoriteLocationRequest()
        request.addFavoriteLocation.appCompanyCode = "000001"
        request.addFavoriteLocation.appKey = preferences.getString(Constans.PREFERENCES_CODE.APP_KEY.value, "").toString()
        request.addFavoriteLocation.address = favoriteDto.pickupAddr.toString()
        // The favorite's name, latitude and longitude must be non-null here, while the address is
        // converted with toString.
        request.addFavoriteLocation.name = favoriteDto.favName!!
        request.addFavoriteLocation.favoritePoint.location.lat = favoriteDto.pickupLat!!
        request.addFavoriteLocation.favoritePoint.location.lon = favoriteDto.pickupLong!!

        LogUtils().d("start:")

        AddFavoriteLocationManager(
                context,
                preferences,
                request
        ) {
            when (it.status) {
                ConnectionHelper.Companion.Result.Status.SUCCESS -> {
                    // An upload counts only when the result reports success and carries a
                    // response. Otherwise the chain stops with success false, and this record and
                    // all later ones stay in the database.
                    if (it.data!!.success && it.data!!.response != null) {
                        LogUtils().d("HTTP成功:")

                        // レコード削除
                        FavoriteDao(SmatakuDBHelper(context)).delete(favoriteDto)
                        // Example: with three records, each success deletes and removes one,
                        // leaving two, then one, then none, and at that point executeCallback
                        // reports success.
                        records.remove(favoriteDto)
                        LogUtils().d("レコード削除成功:")

                        if(records.isEmpty()){
                            executeCallback(context, true, callback)
                        }else{
                            transferDto(context, records, callback)
                        }
                    }else{
                        LogUtils().d("レコード削除失敗:")
                        executeCallback(context, false, callback)
                    }
                }
                ConnectionHelper.Companion.Result.Status.FAILED -> {
                    LogUtils().d("通信失敗")
                    // Failure or timeout on any record stops the chain. Records already uploaded
                    // have been deleted, so a later run resumes with the rest.
                    executeCallback(context, false, callback)
                }
                ConnectionHelper.Companion.Result.Status.TIMEOUT -> {
                    LogUtils().d("タイムアウト")
                    executeCallback(context, false, callback)
                }
            }
        }.startProcess(Constans.PROCESS_NAME.ADD_FAVORITE_LOCATION, null)
    }


    private fun executeCallback(context: Context, success : Boolean,callback: (TransferFavoriteDataResult)->Unit){

        // Re-reads the table instead of using the in-memory list. The table is then dropped
        // whenever it holds no favorites, whether or not the last upload succeeded.
        val favoriteList = FavoriteDao(SmatakuDBHelper(context)).selectFavorites()
        if( favoriteList!!.size == 0 ){
            // テーブル削除
            LogUtils().d("テーブル削除:")
            val tableList = FavoriteDao(SmatakuDBHelper(context)).selectAlltables()
            tableList?.let {
                for( item in tableList ){
                    if( item == "TBL_FAVORITE_DETAIL" ) {
                        FavoriteDao(SmatakuDBHelper(context)).dropTable(item)
                    }
                }
            }
        }

        var result = TransferFavoriteDataResult()
        // hasTable is true on this path because it is reached only after the table was found.
        result.hasTable = true
        result.success = success
        callback.invoke(result)
    }


    /**
     * Result handed to the transferFavoriteData callback; hasTable false together with success
     * true means there was no table to migrate.
     */
    class TransferFavoriteDataResult{
        var hasTable : Boolean = false
        var success : Boolean = false
    }

}
