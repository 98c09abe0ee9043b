/*
 * Reads, deletes and drops tables in the app's SQLite database through SmatakuDBHelper.
 * selectFavorites maps each TBL_FAVORITE_DETAIL row into a FavoriteDto, delete removes favorites
 * by their createDt, and selectAlltables together with dropTable lets a caller list tables and
 * drop them one by one. Every method takes a database from the helper and closes it in finally, so
 * no connection outlives a call. Read methods return null when a query throws and an empty list
 * when it finds no rows.
 */
package jp.co.zalvetia.smart.Main.controller.database

import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import jp.co.zalvetia.smart.Main.model.database.FavoriteDto

/**
 *  お気に入り用データアクセスオブジェクト.
 *
 */
class FavoriteDao(helper: SmatakuDBHelper?) {

    companion object {

        /** SELECT文   */
        private val SELECT_SQL =
            "SELECT " +
                    "\tcreateDt, " +
                    "\tlistNum, " +
                    "\thAddr, " +
                    "\thPosY, " +
                    "\thPosX, " +
                    "\tdaisu, " +
                    "\ttuke, " +
                    "\tmAddr, " +
                    "\tmPosY, " +
                    "\tmPosX, " +
                    "\treserYMD, " +
                    "\tcarType, " +
                    "\tdriType " +
                    "FROM " +
                    "\tTBL_FAVORITE_DETAIL "
    }

    /** DBヘルパークラス  */
    private var mDbHelper: SmatakuDBHelper? = null

    /**
     * The helper may be null here, but every method dereferences it with !! before its try block,
     * so a null helper makes any call throw NullPointerException straight to the caller.
     */
    init {
        mDbHelper = helper
    }

    /**
     * お気に入り情報を生成する。
     *
     * @param cursor カーソルインスタンス
     * @return お気に入りデータのDTO（null以外）
     */
    private fun createDto(cursor: android.database.sqlite.SQLiteCursor): FavoriteDto {
        val dto = FavoriteDto()

        // Columns prefixed h become the pickup fields and columns prefixed m become the
        // destination fields, with PosY read as latitude and PosX as longitude; the reserYMD
        // column is read into favName and daisu into taxiCnt.
        dto.createDt = cursor.getString(cursor.getColumnIndex("createDt"))
        dto.listNum = cursor.getInt(cursor.getColumnIndex("listNum"))
        dto.pickupAddr = cursor.getString(cursor.getColumnIndex("hAddr"))
        dto.pickupLat = cursor.getDouble(cursor.getColumnIndex("hPosY"))
        dto.pickupLong = cursor.getDouble(cursor.getColumnIndex("hPosX"))
        dto.taxiCnt = cursor.getInt(cursor.getColumnIndex("daisu"))
        dto.tuke = cursor.getString(cursor.getColumnIndex("tuke"))
        dto.destAddr = cursor.getString(cursor.getColumnIndex("mAddr"))
        dto.destLat = cursor.getDouble(cursor.getColumnIndex("mPosY"))
        dto.destLong = cursor.getDouble(cursor.getColumnIndex("mPosX"))
        dto.favName = cursor.getString(cursor.getColumnIndex("reserYMD"))
        dto.carTyp = cursor.getString(cursor.getColumnIndex("carType"))
        dto.driverTyp = cursor.getString(cursor.getColumnIndex("driType"))

        return dto
    }

    /**
     * The ORDER BY makes the returned list follow ascending listNum.
     */
    fun selectFavorites(): ArrayList<FavoriteDto>? {

        val dbAccess = mDbHelper!!.readableDatabase
        val resultList = ArrayList<FavoriteDto>()
        try {
            // SELECT
            val cursor = dbAccess.rawQuery(
                "SELECT " +
                        "\tcreateDt, " +
                        "\tlistNum, " +
                        "\thAddr, " +
                        "\thPosY, " +
                        "\thPosX, " +
                        "\tdaisu, " +
                        "\ttuke, " +
                        "\tmAddr, " +
                        "\tmPosY, " +
                        "\tmPosX, " +
                        "\treserYMD, " +
                        "\tcarType, " +
                        "\tdriType " +
                        "FROM " +
                        "\tTBL_FAVORITE_DETAIL " +
                        "ORDER BY listNum;", null
            ) as android.database.sqlite.SQLiteCursor
            while (cursor.moveToNext()) {
                resultList.add(this.createDto(cursor))
            }
            cursor.close()
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            dbAccess.close()
        }
        return resultList
    }

    /**
     *  SmatakuDBのテーブルをすべて取得する
     *
     *  @return SMatakuDBのテーブル名一覧
     */
    fun selectAlltables(): ArrayList<String>? {
        val dbAccess = mDbHelper!!.readableDatabase
        val resultList = ArrayList<String>()
        // android_metadata is the table Android adds for the locale setting, so leaving it out
        // keeps only the app's own tables, sorted by name.
        try {
            // SELECT
            val cursor = dbAccess.rawQuery(
                "" +
                        "SELECT " +
                        "name " +
                        "FROM sqlite_master " +
                        "WHERE type='table' AND name <> 'android_metadata' " +
                        "ORDER BY NAME;",
                null
            ) as android.database.sqlite.SQLiteCursor
            while (cursor.moveToNext()) {
                resultList.add(cursor.getString(cursor.getColumnIndex("name")))
            }
            cursor.close()
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            dbAccess.close()
        }
        return resultList
    }

    /**
     *  dropTable
     *
     *  @param  name 削除するテーブル名
     */
    fun dropTable(name: String) {
        // テーブル名中のシングルクォートをエスケープする
        val sql: String = String.format("drop table '%s';", name.replace("'", "''"))
        val dbAccess: SQLiteDatabase = mDbHelper!!.readableDatabase
        try {
            // The quote doubling turns a name such as a'b into drop table 'a''b', and SQLite reads
            // a single-quoted name in this position as the table identifier.
            val cursor: SQLiteCursor = dbAccess.rawQuery(sql, null) as SQLiteCursor
            // The statement only runs when the cursor is moved; any failure, such as a missing
            // table, is printed and otherwise ignored.
            cursor.moveToNext()
            cursor.close()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            dbAccess.close()
        }
    }

    /**
     * お気に入りデータをテーブルから削除する。
     *
     * @param dto お気に入りデータのDTO（null以外）
     * @return 削除結果（削除成功時は「true」、削除失敗時は「false」）
     */
    fun delete(dto: FavoriteDto): Boolean {
        // ＤＢアクセス
        val db = mDbHelper!!.writableDatabase
        // result becomes true only after setTransactionSuccessful, so any exception from the
        // delete leaves it false. The affected-row count is not checked, so a createDt that
        // matches no row still returns true, and every row sharing that createDt is removed.
        var result = false
        try {
            db.beginTransaction()
            db.delete("TBL_FAVORITE_DETAIL", "createDt = ?", arrayOf(dto.createDt.toString()))
            db.setTransactionSuccessful()
            result = true
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // endTransaction commits when the transaction was marked successful and rolls it back
            // otherwise, and it has to run before the database is closed.
            db.endTransaction()
            db.close()
        }

        return result
    }
}
