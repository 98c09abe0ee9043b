/*
 * Reads every row of TBL_ADDRESS into AddressDto objects and can drop that table, using the
 * helper's readable database. Each method gets a fresh database handle from the helper and closes
 * it in its finally block, so an instance keeps no connection open between calls and the methods
 * can be called in any order.
 */
package jp.co.zalvetia.smart.Main.controller.database

import android.content.Context
import android.database.sqlite.SQLiteCursor
import jp.co.zalvetia.smart.Main.common.LogUtils
import jp.co.zalvetia.smart.Main.model.database.AddressDto

class AddressDao(helper: SmatakuDBHelper) {

    /** SELECT文   */
    private val SELECT_SQL = "SELECT orderInfoNo, seqNo, addressKbn, address, posY, posX FROM TBL_ADDRESS"

    /** DBヘルパークラス  */
    private var mHelper: SmatakuDBHelper? = helper
    private var mContext: Context = helper.context

    /**
     * address情報を取得する。
     *
     * @return addressDto 住所情報
     */
    fun selectAddreses() : ArrayList<AddressDto>? {
        val list = ArrayList<AddressDto>()
        val sql = SELECT_SQL
        // The database is closed in finally whether the query succeeds or fails.
        val dbAccess = mHelper!!.readableDatabase
        try {
            val cursor = dbAccess.rawQuery(sql, null) as SQLiteCursor
            while (cursor.moveToNext()) {
                list.add(this.createAddressDto(cursor))
            }
            cursor.close()
        } catch (e: Exception) {
            e.printStackTrace()
            e.message?.let { LogUtils().d(it) }
            // Null means the read failed, while an empty list means the table has no rows, so
            // callers must check for both.
            return null
        } finally {
            dbAccess.close()
        }
        return list
    }

    fun dropTable() {
        val sql = "drop table TBL_ADDRESS;"
        val dbAccess = mHelper!!.readableDatabase
        try {
            val cursor = dbAccess.rawQuery(sql, null) as SQLiteCursor
            // rawQuery only prepares the statement; moving the cursor is what runs the drop.
            // Exceptions are printed and swallowed, so the caller gets no signal either way.
            cursor.moveToNext()
            cursor.close()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            dbAccess.close()
        }
    }

    /**
     * posY is stored as latitude and posX as longtitude, and the addressKbn text is converted
     * through AddressDto.AddressKbn.getType.
     */
    private fun createAddressDto(cursor: SQLiteCursor) : AddressDto {
        val addressDto = AddressDto()
        addressDto.orderInfoNo = cursor.getString(cursor.getColumnIndex("orderInfoNo"))
        addressDto.seqNo = cursor.getInt(cursor.getColumnIndex("seqNo"))
        addressDto.addressKbn = AddressDto.AddressKbn.getType(cursor.getString(cursor.getColumnIndex("addressKbn")))
        addressDto.address = cursor.getString(cursor.getColumnIndex("address"))
        addressDto.latitude = cursor.getDouble(cursor.getColumnIndex("posY"))
        addressDto.longtitude = cursor.getDouble(cursor.getColumnIndex("posX"))
        return addressDto
    }
}
