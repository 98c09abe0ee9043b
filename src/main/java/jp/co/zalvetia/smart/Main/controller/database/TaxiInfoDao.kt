/*
 * Reads and deletes rows of TBL_TAXI_INFO through the database opened by the shared
 * SmatakuDBHelper. selectTaxiInfos runs the fixed column list with no filter and builds one
 * TaxiInfoDto per row through createTaxiInfoDto. setContentValues maps a TaxiInfoDto the other way
 * into column values under the same names. delete removes rows by order info number and company
 * code inside a transaction, and dropTable removes the table. Each method opens its own handle and
 * closes it in finally, and close() is not defined here, so releasing the helper depends on the
 * code that owns it.
 */
package jp.co.zalvetia.smart.Main.controller.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase

import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.model.database.TaxiInfoDto

/**
 * タクシーの情報をDBから取得、操作するクラス
 */
class TaxiInfoDao(helper: SmatakuDBHelper) {

    /**
     * Nullable like the OrderDao field; each method reads it with !!.
     */
    private var mHelper: SmatakuDBHelper? = null

    private var mContext: Context

    /**
     * Has no WHERE or ORDER BY, so rows come back in whatever order SQLite returns them.
     */
    private val SELECT_SQL = ("SELECT "
            + "   orderInfoNo, "
            + "   companyCd, "
            + "   listNum, "
            + "   orderNo, "
            + "   carNo, "
            + "   arrYMD, "
            + "   arrYMDToDisp, "
            + "   carType, "
            + "   carStatus, "
            + "   fleetNo, "
            + "   carTel " + "FROM "
            + "   TBL_TAXI_INFO ")

    init {
        mHelper = helper
        mContext = helper.context
    }

    /**
     * 引数の予約情報番号と会社コードをもとにDBから削除を行う
     * @param orderInfoNo
     * @param companyCode
     * @return true as 成功 false as失敗
     */
    fun delete(orderInfoNo: String?, companyCode: String?): Boolean {
        var result = true
        val where = "orderInfoNo = ? AND companyCd = ?"
        val db = mHelper!!.getWritableDatabase()
        try {
            db.beginTransaction()
            // toString on a null argument produces the text "null", so a null argument matches
            // rows whose column holds that text instead of matching no row.
            db.delete("TBL_TAXI_INFO", where, arrayOf(orderInfoNo.toString(), companyCode.toString()))
            // Without this, endTransaction in finally rolls back the delete.
            db.setTransactionSuccessful()

        } catch (e: Exception) {
            e.printStackTrace()
            if (e.message != null)
                LogUtils().d(e.message!!)
            // False only when an exception was thrown; zero matching rows still returns true.
            result = false

        } finally {
            db.endTransaction()
            db.close()
        }
        return result
    }

    /**
     * テーブルを削除する
     */
    fun dropTable() {

        // The DROP runs when moveToNext steps the compiled statement, and any error is printed and
        // then dropped.
        val db1: SQLiteDatabase = mHelper!!.readableDatabase
        var csr: SQLiteCursor? = null
        try {
            // テーブルを削除してスキーマを更新
            csr = db1.rawQuery("drop table TBL_TAXI_INFO;", null) as SQLiteCursor
            csr.moveToNext()
            csr.close()

        } catch (e: Exception) {
            e.printStackTrace()

        } finally {
            db1.close()
        }
    }

    /**
     * ContentValuesにdtoの各値をセットする
     * @param cv ContentValues
     * @param dto タクシー情報Dto
     */
    private fun setContentValues(cv: ContentValues, dto: TaxiInfoDto) {
        // Uses the same column names that SELECT_SQL lists, so a row written from these values can
        // be read back by createTaxiInfoDto.
        cv.put("orderInfoNo", dto.odrInfoNo)
        cv.put("companyCd", dto.companyCd)
        cv.put("listNum", dto.lstNum)
        cv.put("orderNo", dto.odrNo)
        cv.put("carNo", dto.carNo)
        cv.put("arrYMD", dto.arrvYMD)
        cv.put("arrYMDToDisp", dto.arrvYMDToDisp)
        cv.put("carType", dto.carTyp)
        // A null status is stored as an empty string rather than SQL NULL; otherwise the enum's
        // value is stored.
        if (dto.carStatus == null) {
            cv.put("carStatus", "")

        } else {
            cv.put("carStatus", dto.carStatus!!.value)
        }
        cv.put("fleetNo", dto.fleetNo)
        cv.put("carTel", dto.carTel)
    }

    /**
     * Cursorの情報からTaxiInfoDtoを作成する
     * @param csr SQLiteCursor
     * @return 情報
     */
    private fun createTaxiInfoDto(csr: SQLiteCursor): TaxiInfoDto {
        val dto = TaxiInfoDto()
        dto.odrInfoNo = csr.getString(csr.getColumnIndex("orderInfoNo"))
        dto.companyCd = csr.getString(csr.getColumnIndex("companyCd"))
        // getInt reads a NULL listNum as 0.
        dto.lstNum = csr.getInt(csr.getColumnIndex("listNum"))
        dto.odrNo = csr.getString(csr.getColumnIndex("orderNo"))
        dto.carNo = csr.getString(csr.getColumnIndex("carNo"))
        dto.arrvYMD = csr.getString(csr.getColumnIndex("arrYMD"))
        dto.arrvYMDToDisp = csr.getString(csr.getColumnIndex("arrYMDToDisp"))
        dto.carTyp = csr.getString(csr.getColumnIndex("carType"))
        // Reverses setContentValues by mapping the stored status text back through
        // CarStatus.getType.
        dto.carStatus = TaxiInfoDto.CarStatus.getType(csr.getString(csr.getColumnIndex("carStatus")))
        dto.fleetNo = csr.getString(csr.getColumnIndex("fleetNo"))
        dto.carTel = csr.getString(csr.getColumnIndex("carTel"))
        return dto
    }

    /**
     * タクシーの情報をDBから全て取得する
     * @return 情報List
     */
    fun selectTaxiInfos(): ArrayList<TaxiInfoDto>? {

        // 返却値
        val result = ArrayList<TaxiInfoDto>()

        val sql = SELECT_SQL

        val db = mHelper!!.readableDatabase

        try {
            val csr = db.rawQuery(sql, null) as SQLiteCursor

            // An empty table leaves the list empty, which is returned, not null.
            while (csr.moveToNext()) {
                result.add(createTaxiInfoDto(csr))
            }

            csr.close()

        } catch (e: Exception) {
            e.printStackTrace()

            if (e.message != null)
                LogUtils().d(e.message!!)

            // Null tells the caller that the query failed, as opposed to finding no rows.
            return null

        } finally {
            // Closed on both the success and the failure path.
            db.close()
        }

        return result
    }

}
