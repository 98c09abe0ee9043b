package jp.co.zalvetia.smart.Main.controller.common

import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import jp.co.zalvetia.smart.Main.common.Constans
import jp.co.zalvetia.smart.Main.model.api.GetUserResult

/**
 *  ユーザデータの保存するクラス
 */
class UserDataStore(private val mContext: Context) {

    /**
     *  ユーザデータをShared Preferenceに格納する
     *
     *  @param value ユーザデータ
     */
    fun storeUserDataToPreferences(value: GetUserResult.ResponseUser) {
        // File name and key must match getUserDataFromPreference, or reads find nothing.
        val preferences = mContext.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        val mapper = Utils.mapper
        val json = mapper.writeValueAsString(value)

        preferences.edit().putString(Constans.PREFERENCES_CODE.USER_DATA.toString(), json).apply()
    }

    /**
     *  ユーザ情報をShared Preferenceから取得する
     */
    fun getUserDataFromPreference(): GetUserResult.ResponseUser {
        val preferences = mContext.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
        // With nothing stored yet, a user with the model's defaults is returned.
        val string = preferences.getString(Constans.PREFERENCES_CODE.USER_DATA.toString(), "")
        if (string.isNullOrEmpty()) return GetUserResult.ResponseUser()
        val mapper = ObjectMapper().registerModule(KotlinModule()) // Kotlinクラスでjacksonを使用するにはregisterModuleが必要
        // Writes use Utils.mapper, so this mapper must be able to read what that one writes.
        val responseUser = mapper.readValue(string, GetUserResult.ResponseUser::class.java)

        return responseUser
    }

    // Read as a property by some callers; the JVM name keeps it apart from the function above.
    @get:JvmName("userDataFromPreferenceProperty")
    val userDataFromPreference: GetUserResult.ResponseUser get() = getUserDataFromPreference()
}
