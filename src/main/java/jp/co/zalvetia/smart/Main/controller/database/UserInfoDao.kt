/*
 * Reads and removes the user-info table through a helper-supplied SQLite database: one method
 * drops MTR_USER_INFO, the other reads every row of it into a list of UserInfoDto objects. Each
 * method opens its own database handle and closes it in a finally block, so no handle outlives the
 * call.
 */
package jp.co.zalvetia.smart.Main.controller.database

import android.database.sqlite.SQLiteCursor

import java.util.ArrayList

import jp.co.zalvetia.smart.Main.model.database.UserInfoDto

/**
 * The helper is nullable, but each method dereferences it with !! before its try block, so a null
 * helper throws NullPointerException out of the call.
 */
class UserInfoDao(private var mDbHelper: SmatakuDBHelper?) {

    fun dropTable(){
        val db = mDbHelper!!.readableDatabase

        try{
            // The DROP statement is sent through rawQuery, and its cursor is stepped once and then
            // closed; any failure, such as the table not existing, is only printed and the method
            // returns normally.
            val deleteUserInfoTableCursor = db.rawQuery("drop table MTR_USER_INFO;", null) as SQLiteCursor
            deleteUserInfoTableCursor.moveToNext()
            deleteUserInfoTableCursor.close()
        } catch(e:Exception) {
            e.printStackTrace()
        } finally {
            db.close()
        }
    }

    fun selectUserInfos(): ArrayList<UserInfoDto>?{
        val db = mDbHelper!!.readableDatabase

        // Starts empty, so a table with no rows yields an empty list, while any exception replaces
        // it with null; callers must tell null apart from empty.
        var userInfoList:ArrayList<UserInfoDto>? = ArrayList()
        try{
            val selectUserInfosSQL = ("SELECT " +
                    "\tappKey, " +
                    "\ttel, " +
                    "\tname, " +
                    "\teMail, " +
                    "\trule_ver, " +
                    "\trule_agr, " +
                    "\tstartUpPage, " +
                    "\tgender, " +
                    "\ttacpo, " +
                    "\tcredit, " +
                    "\tcreMail, " +
                    "\tcardNum, " +
                    "\texpDate, " +
                    "\tenName, " +
                    "\tnormalName FROM " +
                    "\tMTR_USER_INFO;")

            val cursor = db.rawQuery(selectUserInfosSQL, null) as SQLiteCursor
            while(cursor.moveToNext()) {
                val userInfo = UserInfoDto()
                // Columns are looked up by name and read as strings, so a null column becomes a
                // null field; the eMail and creMail columns fill the email and creEmail
                // properties.
                userInfo.appKey = cursor.getString(cursor.getColumnIndex("appKey"))
                userInfo.tel = cursor.getString(cursor.getColumnIndex("tel"))
                userInfo.name = cursor.getString(cursor.getColumnIndex("name"))
                userInfo.email = cursor.getString(cursor.getColumnIndex("eMail"))
                userInfo.ruleVer = cursor.getString(cursor.getColumnIndex("rule_ver"))
                userInfo.ruleAgr = cursor.getString(cursor.getColumnIndex("rule_agr"))
                userInfo.startUpPage = cursor.getString(cursor.getColumnIndex("startUpPage"))
                userInfo.gender = cursor.getString(cursor.getColumnIndex("gender"))
                userInfo.tacpo = cursor.getString(cursor.getColumnIndex("tacpo"))
                userInfo.credit = cursor.getString(cursor.getColumnIndex("credit"))
                userInfo.creEmail = cursor.getString(cursor.getColumnIndex("creMail"))
                userInfo.cardNum = cursor.getString(cursor.getColumnIndex("cardNum"))
                userInfo.expDate = cursor.getString(cursor.getColumnIndex("expDate"))
                userInfo.enName = cursor.getString(cursor.getColumnIndex("enName"))
                userInfo.normalName = cursor.getString(cursor.getColumnIndex("normalName"))
                userInfoList!!.add(userInfo)
            }
            cursor.close()
        } catch(e:Exception) {
            e.printStackTrace()
            userInfoList = null
        }finally {
            db.close()
        }
        return userInfoList
    }

}
