/*
 * Reads and deletes rows of TBL_ORDER_DETAIL through the database opened by a shared
 * SmatakuDBHelper. selectOrderDetails adds a filter and a sort order to the fixed column list, and
 * selectDetails runs that SQL and turns each row into an OrderDto through createDto. Each public
 * method opens its own database handle and closes it in finally, so no connection stays open
 * between calls. After close() releases the helper, every other method throws on its !!
 * dereference. Failures are logged and returned as null from the select or false from delete,
 * while dropTable only prints them.
 */
package jp.co.zalvetia.smart.Main.controller.database

import android.content.Context
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase

import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.model.database.OrderDto

/**
 * 予約内容をDBから取得、操作するクラス
 */
class OrderDao(helper: SmatakuDBHelper) {

    /**
     * Nullable so that close() can release it; every other method reads it with !!.
     */
    private var mHelper: SmatakuDBHelper? = null

    private var mContext: Context

    /**
     * Has no trailing clause, so callers append WHERE or ORDER BY text starting with a space;
     * every column createDto reads by name must be listed here, or getColumnIndex returns -1 and
     * the read fails.
     */
    private val SELECT_SQL = ("SELECT " + "\torderInfoNo, " + "\tcompanyCd, " + "\torderNo, " + "\tsyncKbn, "
            + "\tprocSta, " + "\torderStaKbn, " + "\torderYMD, " + "\torderYMDToDisp, "
            + "\thAddr, " + "\thPosY, " + "\thPosX, "
            + "\tdaisu, " + "\ttuke, "
            + "\tmAddr, " + "\tmPosY, " + "\tmPosX, "
            + "\treserYMD, " + "\treserTranYMD, " + "\tcarType, " + "\tdriType, "
            + "\tmemo, " + "\torderMode, " + "\torderCode, "
            + "\tcompanyTel, " + "\ttacpo, " + "\tsurveyKbn, " + "\tPayNum, "
            + "\tpassengers, " + "\tluggage, " + "\tflightNumber, " + "\tisFromAirport, "
            + "\treserEndYMD, " + "\tdriverTypeForCharter, " + "\ttouristSpotForCharter, "
            + "\tuseMeetService, " + "\tusePredeterminedFare, " + "\troute, "
            + "\ttotalFare, " + "\tpickupFee, " + "\treservedFee, "
            + "\tfare, " + "\tuseTollRoad "
                + "FROM " + "\tTBL_ORDER_DETAIL ")

    init {
        mHelper = helper
        mContext = helper.context
    }

    /**
     * 予約内容をＤＢから全て取得する
     */
    fun selectOrderDetails(): ArrayList<OrderDto>? {
        // NULL orderNo also fails the <> test, so only rows with a non-empty orderNo are returned,
        // the largest orderYMD value first.
        return selectDetails(SELECT_SQL + " WHERE orderNo <> '' ORDER BY orderYMD desc;")
    }

    /**
     * 与えられたSql文を元にデータを取得するSQLFunction
     */
    private fun selectDetails(sql: String): ArrayList<OrderDto>? {

        // 返却値
        val result = ArrayList<OrderDto>()

        // データベース取得
        val db = mHelper!!.readableDatabase

        var csr: SQLiteCursor? = null
        try {
            // The cast matches what SQLiteDatabase returns when no custom cursor factory is set,
            // and the helper passes null as its factory.
            csr = db.rawQuery(sql, null) as SQLiteCursor

            // The cursor starts before the first row, so this visits each row once; an empty table
            // yields an empty list, not null.
            while (csr.moveToNext()) {
                result.add(createDto(csr))
            }

            csr.close()

        } catch (e: Exception) {
            e.printStackTrace()
            if (e.message != null) {
                LogUtils().d(e.message!!)
            }
            // Null separates a failure from an empty result; rows already read are discarded.
            return null

        } finally {
            // Runs on both the success and the failure path, so each call leaves no open handle.
            db.close()
        }
        return result
    }

    /**
     * Cursorの情報からOrderDtoを作成する
     */
    private fun createDto(csr: SQLiteCursor): OrderDto {
        // Reads the row the cursor currently points at, looking up every column by name.
        val dto = OrderDto()
        dto.OdrInfoNo = csr.getString(csr.getColumnIndex("orderInfoNo"))
        dto.CompanyCd = csr.getString(csr.getColumnIndex("companyCd"))
        dto.OdrNo = csr.getString(csr.getColumnIndex("orderNo"))
        dto.SyncKbn = csr.getString(csr.getColumnIndex("syncKbn"))
        dto.ProcStatus = csr.getString(csr.getColumnIndex("procSta"))
        dto.OrderStatusKbn = OrderDto.OrderStatus.getType(csr.getString(csr.getColumnIndex("orderStaKbn")))
        dto.OdrYMD = csr.getString(csr.getColumnIndex("orderYMD"))
        dto.OdrYMDToDisp = csr.getString(csr.getColumnIndex("orderYMDToDisp"))
        dto.PickUpAddr = csr.getString(csr.getColumnIndex("hAddr"))
        // The Y columns go into latitude fields and the X columns into longitude fields.
        dto.PickUpLat = csr.getDouble(csr.getColumnIndex("hPosY"))
        dto.PickUpLong = csr.getDouble(csr.getColumnIndex("hPosX"))
        dto.TaxiCnt = csr.getInt(csr.getColumnIndex("daisu"))
        dto.Tuke = csr.getString(csr.getColumnIndex("tuke"))
        dto.DestAddr = csr.getString(csr.getColumnIndex("mAddr"))
        dto.DestLat = csr.getDouble(csr.getColumnIndex("mPosY"))
        dto.DestLong = csr.getDouble(csr.getColumnIndex("mPosX"))
        dto.ReserveYMD = csr.getString(csr.getColumnIndex("reserYMD"))
        dto.ReserTranYMD = csr.getString(csr.getColumnIndex("reserTranYMD"))
        dto.CarTyp = csr.getString(csr.getColumnIndex("carType"))
        dto.DriverTyp = csr.getString(csr.getColumnIndex("driType"))
        dto.Memo = csr.getString(csr.getColumnIndex("memo"))
        dto.orderMode = OrderDto.OrderMode.getType(csr.getString(csr.getColumnIndex("orderMode")))
        dto.OdrCode = csr.getString(csr.getColumnIndex("orderCode"))
        dto.CompanyTel = csr.getString(csr.getColumnIndex("companyTel"))
        dto.Tacpo = csr.getString(csr.getColumnIndex("tacpo"))
        dto.SurveyKbn = csr.getString(csr.getColumnIndex("surveyKbn"))
        dto.PayNum = csr.getString(csr.getColumnIndex("PayNum"))
        // Checked with isNull first because getInt turns NULL into 0, and NULL has to stay null in
        // the DTO.
        if (csr.isNull(csr.getColumnIndex("passengers"))) {
            dto.passengers = null
        } else {
            dto.passengers = csr.getInt(csr.getColumnIndex("passengers"))
        }
        if (csr.isNull(csr.getColumnIndex("luggage"))) {
            dto.luggage = null
        } else {
            dto.luggage = csr.getInt(csr.getColumnIndex("luggage"))
        }
        dto.flightNumber = csr.getString(csr.getColumnIndex("flightNumber"))
        // Only the stored value 1 gives true, any other non-null value gives false, and NULL gives
        // null.
        if (csr.isNull(csr.getColumnIndex("isFromAirport"))) {
            dto.fromAirport = null
        } else {
            if (csr.getInt(csr.getColumnIndex("isFromAirport")) == 1) {
                dto.fromAirport = true
            } else {
                dto.fromAirport = false
            }
        }
        // A NULL column falls back to "0".
        if (csr.isNull(csr.getColumnIndex("useMeetService"))) {
            dto.useMeetService = "0"
        } else {
            dto.useMeetService = csr.getString(csr.getColumnIndex("useMeetService"))
        }
        dto.ReserEndYMD = csr.getString(csr.getColumnIndex("reserEndYMD"))
        // getInt reads NULL as 0, so getType receives 0 for a missing value.
        dto.driverTypeForCharter = OrderDto.DriverTypeOfCharter.getType(csr.getInt(csr.getColumnIndex("driverTypeForCharter")))
        dto.touristSpotForCharter = csr.getString(csr.getColumnIndex("touristSpotForCharter"))
        // 1 gives true; 0, any other number, or NULL read as 0 gives false.
        if (csr.getInt(csr.getColumnIndex("usePredeterminedFare")) == 1) {
            dto.usePredeterminedFare = true
        } else {
            dto.usePredeterminedFare = false
        }
        dto.route = csr.getString(csr.getColumnIndex("route"))
        // The fare columns have no NULL check, so a missing amount reads as 0.
        dto.totalFare = csr.getInt(csr.getColumnIndex("totalFare"))
        dto.pickupFee = csr.getInt(csr.getColumnIndex("pickupFee"))
        dto.reservedFee = csr.getInt(csr.getColumnIndex("reservedFee"))
        dto.fare = csr.getInt(csr.getColumnIndex("fare"))
        if (csr.getInt(csr.getColumnIndex("useTollRoad")) == 1) {
            dto.useTollRoad = true
        } else {
            dto.useTollRoad = false
        }
        return dto
    }

    /**
     * 引数のDtoをもとにDBから削除を行う
     * @param dto
     * @return true as 成功 false as失敗
     */
    fun delete(dto: OrderDto): Boolean {
        // Set to false only in the catch block.
        var result = true

        val db = mHelper!!.writableDatabase
        // Matches on the orderInfoNo and companyCd pair, so every row with that pair is removed.
        val where = "orderInfoNo = ? and companyCd = ?"

        try {
            db.beginTransaction()

            // The deleted-row count is not checked, so true means no exception was thrown, even if
            // no row matched.
            db.delete("TBL_ORDER_DETAIL", where, arrayOf(dto.OdrInfoNo, dto.CompanyCd))
            db.setTransactionSuccessful()

        } catch (e: Exception) {
            e.printStackTrace()
            if (e.message != null) {
                LogUtils().d(e.message!!)
            }
            result = false

        } finally {
            // endTransaction commits only when setTransactionSuccessful ran first; otherwise the
            // delete is rolled back.
            db.endTransaction()
            db.close()
        }
        return result
    }

    /**
     * テーブルを削除する
     */
    fun dropTable() {

        // rawQuery only compiles the statement, and the DROP runs when moveToNext steps the
        // cursor; errors such as a missing table are printed and then dropped.
        val db1: SQLiteDatabase = mHelper!!.readableDatabase
        var csr: SQLiteCursor? = null

        try {
            // テーブルを削除してスキーマを更新
            csr = db1.rawQuery("drop table TBL_ORDER_DETAIL;", null) as SQLiteCursor
            csr.moveToNext()
            csr.close()

        } catch (e: Exception) {
            e.printStackTrace()

        } finally {
            db1.close()
        }
    }

    /**
     * Closing the helper also closes a database that any other DAO built on the same helper is
     * using; later calls do nothing because the field is null.
     */
    fun close() {
        if (mHelper != null) {
            mHelper!!.close()
            mHelper = null
        }
    }

}
