/*
 * Opens the database DB_SMATAKU at version 10 through SQLiteOpenHelper; onCreate and onUpgrade are
 * empty, so no table is created or migrated here.
 */
package jp.co.zalvetia.smart.Main.controller.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * スマタクアプリのDB定義Class
 *
 */
class SmatakuDBHelper(
        val context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VER) {

    /**
     * DB名とバージョン
     */
    companion object {

        private val DB_NAME = "DB_SMATAKU"
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade, which leaves the schema unchanged.
         */
        private val DB_VER = 10
    }

    override fun onCreate(db: SQLiteDatabase) {}

    override fun onUpgrade(db: SQLiteDatabase, oldVer: Int, newVer: Int) {}
}
