/*
 * Exercises the user-info screens after a signed-in start. It covers viewing the info, editing
 * name, gender and birthday, changing mail and password, changing the phone number with a
 * four-digit SMS code, and unregistering. Results are compared in up to three places: the screen,
 * the server's user 1001, and what the app stored in preferences or UserDataStore. Taps go through
 * tap, which passes settle = true to AppDriver.click. changePhone builds on openUserInfo, so a
 * failure in the earlier step shows up in every test that uses it.
 */
package jp.co.zalvetia.smart.Main

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.DatePicker
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.controller.common.UserDataStore
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectOfGenderActivity
import jp.co.zalvetia.smart.Main.view.activity.menu.SMSCertificationActivity
import jp.co.zalvetia.smart.Main.view.activity.menu.SelectBirthDateActivity
import jp.co.zalvetia.smart.Main.view.activity.menu.ShowUserInfoActivity
import jp.co.zalvetia.smart.Main.view.activity.menu.StartUsingActivity
import jp.co.zalvetia.smart.Main.view.activity.menu.UpdateMailAddressActivity
import jp.co.zalvetia.smart.Main.view.activity.menu.UpdatePhoneNumberActivity
import jp.co.zalvetia.smart.Main.view.activity.menu.UpdateUserInfoActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess

/** The user's info — view, edit, mail and password, phone with the SMS code — and unregistering. */
@RunWith(RobolectricTestRunner::class)
class UserInfoTest {
    private val driver = AppDriver()
    private val prefs get() = driver.app.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
    /**
     * changePhone types this number. latestSmsCode then reads back the code the server sent to it.
     */
    private val newPhone = "08055556666"

    @After
    fun tearDown() = driver.stop()

    // ---- a user's taps and typing ----

    /** A user's tap: the screen settles first (see [AppDriver.tap]). */
    private fun tap(id: Int, on: Activity = driver.top) = driver.click(id, on.window.decorView, settle = true)

    private fun str(id: Int, vararg args: Any): String = driver.app.getString(id, *args)

    /**
     * Reads from the top activity at call time unless an activity is passed, as the checks on the
     * kept info screen do.
     */
    private fun text(id: Int, on: Activity = driver.top) = on.findViewById<TextView>(id).text.toString()

    /** The user-info screen, from the drawer's header on the top page, with the user loaded. */
    private fun openUserInfo(): ShowUserInfoActivity {
        driver.startSignedIn()
        tap(R.id.menuButton)
        tap(R.id.nav_user_info)
        val info = driver.waitFor(ShowUserInfoActivity::class.java)
        // The phone preview stays empty until the user has been loaded.
        assertTrue(driver.pump(15.0) { text(R.id.tellNumberPreview, info).isNotEmpty() })
        return info
    }

    /** From the user-info screen to the SMS code screen, with [newPhone] sent. */
    private fun changePhone(): SMSCertificationActivity {
        openUserInfo()
        tap(R.id.updateTellNumberButton)
        driver.waitFor(UpdatePhoneNumberActivity::class.java)
        // The update screen starts out showing the current number.
        assertEquals("09012345678", text(R.id.phoneNumberTextBox))
        driver.type(R.id.phoneNumberTextBox, newPhone)
        tap(R.id.updateButton)
        return driver.waitFor(SMSCertificationActivity::class.java)
    }

    private fun enterCode(code: String) {
        // Types one character into each box in order. The code must have at least 4 characters or
        // code[i] throws, and the short pump lets the app react to the last digit.
        listOf(R.id.editOne, R.id.editTwo, R.id.editThree, R.id.editFour).forEachIndexed { i, id -> driver.type(id, code[i].toString()) }
        driver.pump(0.3)
    }

    // ---- jobs ----

    @Test
    fun theUsersInfoIsShown() {
        val info = openUserInfo()
        // Eight previews are read in a fixed order and compared to eight expected values. The
        // password row shows the authorised label.
        assertEquals(listOf("09012345678", "ヤマダ タロウ", "山田 太郎", "TARO YAMADA", "男性", "1985/04/12", "taro@example.com", str(R.string.autherized)),
            listOf(R.id.tellNumberPreview, R.id.passengerNamePreview, R.id.kanjiNamePreview, R.id.englishNamePreview, R.id.genderPreview,
                R.id.birthDatePreview, R.id.mailPreview, R.id.passwordPreview).map { text(it, info) })
        assertEquals("", text(R.id.tacpoPreview, info))
    }

    @Test
    fun theNameGenderAndBirthdayAreChanged() {
        val info = openUserInfo()
        tap(R.id.updateUserButton)
        driver.waitFor(UpdateUserInfoActivity::class.java)
        assertEquals("ヤマダ タロウ", text(R.id.kanaPreview))

        tap(R.id.userKanaRow)
        driver.waitFor(InputTextActivity::class.java)
        // The kana contains a full-width space, and every later comparison keeps it unchanged.
        driver.type(R.id.textBox, "ヤマダ　ジロウ")
        tap(R.id.acceptButton)
        driver.waitFor(UpdateUserInfoActivity::class.java)

        tap(R.id.genderRow)
        val list = driver.waitFor(SelectOfGenderActivity::class.java).findViewById<ListView>(R.id.unitListView)
        // performItemClick needs a row view, so the adapter builds the one for position 1. That
        // position yields 女性 in the check below.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        driver.waitFor(UpdateUserInfoActivity::class.java)

        tap(R.id.birthDateRow)
        // DatePicker months start at 0, so month 4 shows as 05, giving 1986/05/20.
        driver.waitFor(SelectBirthDateActivity::class.java).findViewById<DatePicker>(R.id.pickerDate).updateDate(1986, 4, 20)
        tap(R.id.acceptButton)
        driver.waitFor(UpdateUserInfoActivity::class.java)
        assertEquals(listOf("ヤマダ　ジロウ", "女性", "1986/05/20"), listOf(R.id.kanaPreview, R.id.genderPreview, R.id.birthDatePreview).map { text(it) })

        tap(R.id.updateButton)
        // An identity check: saving returns to the same user-info activity object, not to a new
        // one.
        assertTrue(driver.pump(15.0) { driver.top === info })
        assertEquals(listOf("ヤマダ　ジロウ", "女性", "1986/05/20"), listOf(R.id.passengerNamePreview, R.id.genderPreview, R.id.birthDatePreview).map { text(it, info) })
        val user = driver.server.user(1001)!!
        // The server stores gender as 2 and the birthday as yyyyMMdd (19860520), while the mail
        // address stays as it was.
        assertEquals(listOf("ヤマダ　ジロウ", 2, "19860520", "taro@example.com"), listOf(user.passengerName, user.gender, user.birthday, user.email))
        assertTrue(prefs.getString(PREFERENCES_CODE.USER_DATA.value, "")!!.contains("ヤマダ　ジロウ"))
    }

    @Test
    fun theMailAddressAndPasswordAreChangedAndAConfirmationMailSent() {
        val info = openUserInfo()
        tap(R.id.updateMailButton)
        driver.waitFor(UpdateMailAddressActivity::class.java)
        assertEquals("taro@example.com", text(R.id.mailPreview))
        driver.type(R.id.mailPreview, "taro.new@example.com")
        driver.type(R.id.passwordPreview, "NewPass123")
        // The update button stays disabled until the confirmation password is typed.
        assertFalse(driver.top.findViewById<View>(R.id.updateButton).isEnabled)
        driver.type(R.id.passwordConfirmPreview, "NewPass123")
        tap(R.id.updateButton)
        // The dialog title is formatted with the new address.
        driver.waitDialog(str(R.string.common_dialog_title_updateuserauthmailsent, "taro.new@example.com"), 15.0)
        driver.pressDialogButton(str(R.string.btn_close))

        assertTrue(driver.pump(10.0) { driver.top === info })
        assertEquals("taro.new@example.com", text(R.id.mailPreview, info))
        // The new address is unverified: the screen shows the unauthed label, and the stored user
        // data has emailStatus false.
        assertEquals(str(R.string.unauthed_account), text(R.id.passwordPreview, info))
        assertFalse(UserDataStore(mContext = driver.app).getUserDataFromPreference().emailStatus)
        val user = driver.server.user(1001)!!
        assertEquals("taro.new@example.com", user.email)
        assertFalse(user.emailVerified)
        assertEquals("NewPass123", user.password)
        // The mail the server recorded for the new address carries a verification link with a
        // token.
        assertTrue(driver.server.latestMail("taro.new@example.com")!!.link!!.contains("/mail/verify?token="))
    }

    @Test
    fun thePhoneNumberIsChangedAndConfirmedWithTheSmsCode() {
        changePhone()
        // Typing back the code the server sent confirms the new number and returns to the
        // user-info screen.
        enterCode(driver.server.latestSmsCode(newPhone)!!)
        val info = driver.waitFor(ShowUserInfoActivity::class.java, 20.0)
        assertEquals(newPhone, text(R.id.tellNumberPreview, info))
        val user = driver.server.user(1001)!!
        assertEquals(newPhone, user.phoneNumber)
        assertTrue(user.phoneVerified)
        assertEquals(newPhone, prefs.getString(PREFERENCES_CODE.PHONE_NUMBER.value, null))
        assertTrue(prefs.getString(PREFERENCES_CODE.USER_DATA.value, "")!!.contains(newPhone))
    }

    @Test
    fun unregisteringClearsTheKeysEndsTheAppAndTheNextStartIsANewUsers() {
        openUserInfo()
        tap(R.id.unregisterButton)
        driver.waitDialog(str(R.string.dialog_msg_unregister_user_confirm), 15.0)
        // The dialog's title reads the same as its button: press the button itself.
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // The positive button's label is checked before it is pressed.
        assertEquals(str(R.string.btn_unregister_user_confirm), confirm.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        driver.waitDialog(str(R.string.dialog_msg_unregister_user_end), 15.0)
        // Unregistering removes the user on the server and clears both the user token and the app
        // key from preferences.
        assertNull(driver.server.user(1001))
        assertNull(prefs.getString(PREFERENCES_CODE.USER_TOKEN.value, null))
        assertNull(prefs.getString(PREFERENCES_CODE.APP_KEY.value, null))

        // The top screen is kept so it can be checked as finishing once the close button is
        // pressed.
        val info = driver.top
        driver.pressDialogButton(str(R.string.btn_close))
        assertTrue(info.isFinishing)
        // The app kills its own process when closing.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))

        // Robolectric records the kill and finishes only the user-info screen; the rest goes down as with the process.
        driver.activities.forEach { it.finish() }
        assertTrue(driver.pump(5.0) { driver.activities.isEmpty() })
        driver.launch()
        // With the keys gone, a fresh launch reaches the first-run screen, as it does for a new
        // user.
        driver.waitFor(StartUsingActivity::class.java, 30.0)
    }

    // ---- rules and error paths ----

    @Test
    fun anInvalidMailAddressIsRefusedBeforeSending() {
        openUserInfo()
        tap(R.id.updateMailButton)
        driver.waitFor(UpdateMailAddressActivity::class.java)
        // The app's mail check refuses this address before sending anything, so the server's
        // address is unchanged and no mail exists for it.
        driver.type(R.id.mailPreview, "taro@example")
        driver.type(R.id.passwordPreview, "NewPass123")
        driver.type(R.id.passwordConfirmPreview, "NewPass123")
        tap(R.id.updateButton)
        driver.waitDialog(str(R.string.valid_message_mail), 15.0)
        driver.pressDialogButton(str(R.string.btn_close))
        assertTrue(driver.top is UpdateMailAddressActivity)
        assertEquals("taro@example.com", driver.server.user(1001)!!.email)
        assertNull(driver.server.latestMail("taro@example"))
    }

    @Test
    fun aWrongSmsCodeLeavesTheNewNumberUnconfirmed() {
        changePhone()
        val code = driver.server.latestSmsCode(newPhone)!!
        // Enters any code that differs from the one sent: 1111 if the sent code is 0000, otherwise
        // 0000.
        enterCode(if (code == "0000") "1111" else "0000")
        driver.waitDialog(str(R.string.common_dialog_message_authphonenumberunmatchcode), 15.0)
        driver.pressDialogButton(str(R.string.btn_close))
        assertTrue(driver.top is SMSCertificationActivity)
        // After the mismatch, the server still has the new number unverified.
        assertFalse(driver.server.user(1001)!!.phoneVerified)
    }
}
