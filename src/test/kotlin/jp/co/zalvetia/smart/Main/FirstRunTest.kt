/*
 * Takes new and returning users through the app's first-run jobs in Robolectric: phone
 * registration confirmed by a 4-digit SMS code, mail-and-password login, the password-reset mail,
 * basic profile and terms, then the top page and its drawer. Each test launches through AppDriver,
 * acts by clicking and typing on the activity in front, and checks three places: screens and
 * dialogs, the app's shared preferences, and server state read through withState or lookups such
 * as userByPhone. Codes are never hard-coded; the tests read the last one the server sent. Resend
 * waits are tested by moving the stored last-send time back instead of sleeping.
 */
package jp.co.zalvetia.smart.Main

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import jp.co.zalvetia.smart.Main.common.Constans.PREFERENCES_CODE
import jp.co.zalvetia.smart.Main.view.activity.airporttransfer.SelectAirportActivity
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectOfGenderActivity
import jp.co.zalvetia.smart.Main.view.activity.faresearch.FarePickupLocationActivity
import jp.co.zalvetia.smart.Main.view.activity.favorites.FavoritesTopActivity
import jp.co.zalvetia.smart.Main.view.activity.golfpack.SelectGolfPackActivity
import jp.co.zalvetia.smart.Main.view.activity.history.HistoryTopActivity
import jp.co.zalvetia.smart.Main.view.activity.menu.AccountActivity
import jp.co.zalvetia.smart.Main.view.activity.menu.ApTopPageActivity
import jp.co.zalvetia.smart.Main.view.activity.menu.InputBasicUserInfoActivity
import jp.co.zalvetia.smart.Main.view.activity.menu.RegisterPhoneNumberActivity
import jp.co.zalvetia.smart.Main.view.activity.menu.SMSCertificationActivity
import jp.co.zalvetia.smart.Main.view.activity.menu.SelectBirthDateActivity
import jp.co.zalvetia.smart.Main.view.activity.menu.ShowUserInfoActivity
import jp.co.zalvetia.smart.Main.view.activity.menu.StartUsingActivity
import jp.co.zalvetia.smart.Main.view.activity.menu.TermsOfServiceActivity
import jp.co.zalvetia.smart.Main.view.activity.misc.WebView
import jp.co.zalvetia.smart.Main.view.activity.misc.aboutCompany.AboutCompanyActivity
import jp.co.zalvetia.smart.Main.view.activity.misc.aboutThisApplication.AboutThisApplicationActivity
import jp.co.zalvetia.smart.Main.view.activity.misc.callServiceCenter.CallServiceCenterActivity
import jp.co.zalvetia.smart.Main.view.activity.notifications.NotificationTopActivity
import jp.co.zalvetia.smart.Main.view.activity.otherhire.SelectOtherHireActivity
import jp.co.zalvetia.smart.Main.view.activity.settlementMethodSeeing.SettlementMethodTopActivity
import jp.co.zalvetia.smart.Main.view.activity.sightseeing.SelectSightseeingActivity
import jp.co.zalvetia.smart.Main.view.activity.taxi.SelectPickupLocationActivity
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

/** The first-run jobs (phone and SMS code, log in, password-reset mail, basic info and terms), the top page and the drawer. */
@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    /**
     * JUnit makes a new instance per test, so each test has its own driver and server.
     */
    private val driver = AppDriver()
    /**
     * Reads the same preferences file the app writes, so assertions see exactly what the app
     * stored. Being a getter, it is fetched on each use.
     */
    private val prefs get() = driver.app.getSharedPreferences("MKtaxi", Context.MODE_PRIVATE)
    /**
     * An eleven-digit number, used as the new user's phone. The ten-digit "0701111222" in a later
     * test is refused.
     */
    private val newPhone = "07011112222"

    /**
     * Stops the driver after every test, including failed ones.
     */
    @After
    fun tearDown() = driver.stop()

    // ---- a user's taps and typing ----

    private fun str(id: Int, vararg args: Any): String = driver.app.getString(id, *args)

    private fun enterCode(code: String) {
        // Puts one character in each of the four boxes, so code must have at least four characters
        // or code[i] throws.
        listOf(R.id.editOne, R.id.editTwo, R.id.editThree, R.id.editFour).forEachIndexed { i, id -> driver.type(id, code[i].toString()) }
        // The short pump lets the app react to the fourth box, which is where sending the code
        // starts.
        driver.pump(0.3)
    }

    /**
     * Joins the four boxes' text; "" means every box was cleared.
     */
    private fun codeBoxes() = listOf(R.id.editOne, R.id.editTwo, R.id.editThree, R.id.editFour).joinToString("") {
        driver.top.findViewById<EditText>(it).text.toString()
    }

    /** From the launcher to the SMS code screen, with [phone] registered. */
    private fun startRegistration(phone: String = newPhone): SMSCertificationActivity {
        // Launches from scratch and waits up to 30 s for the start screen.
        driver.launch()
        driver.waitFor(StartUsingActivity::class.java, 30.0)
        driver.click(R.id.btnResisterPhoneNumber)
        driver.waitFor(RegisterPhoneNumberActivity::class.java)
        driver.type(R.id.editTellNumber, phone)
        driver.click(R.id.registrationButton)
        // Returns once the number is accepted and the SMS screen is in front, so the server has
        // already sent a code.
        return driver.waitFor(SMSCertificationActivity::class.java)
    }

    /** A new user with a confirmed phone, at the basic-info screen. */
    private fun registerPhone(): InputBasicUserInfoActivity {
        startRegistration()
        // The code is whatever the server last sent to this number, read back rather than guessed.
        enterCode(driver.server.latestSmsCode(newPhone)!!)
        return driver.waitFor(InputBasicUserInfoActivity::class.java, 20.0)
    }

    /**
     * Unlike FavoritesTest's helper, this types the text through the driver and returns to the
     * basic-info screen.
     */
    private fun inputText(row: Int, text: String) {
        driver.click(row)
        driver.waitFor(InputTextActivity::class.java)
        driver.type(R.id.textBox, text)
        driver.click(R.id.acceptButton)
        driver.waitFor(InputBasicUserInfoActivity::class.java)
    }

    // ---- jobs ----

    @Test
    fun aNewUserRegistersAPhoneNumberAndConfirmsItWithTheSmsCode() {
        val sms = startRegistration()
        // texts gathers every text in the window, so this checks that the prompt shows the entered
        // number.
        assertTrue(AppDriver.texts(sms.window.decorView).contains(str(R.string.authentication_code_input_msg, newPhone)))
        enterCode(driver.server.latestSmsCode(newPhone)!!)
        driver.waitFor(InputBasicUserInfoActivity::class.java, 20.0)

        val user = driver.server.userByPhone(newPhone)!!
        assertTrue(user.phoneVerified)
        // After confirmation the app stores the user id as a string and the phone number.
        assertEquals(user.userId.toString(), prefs.getString(PREFERENCES_CODE.USER_ID.value, null))
        assertEquals(newPhone, prefs.getString(PREFERENCES_CODE.PHONE_NUMBER.value, null))
        // The stored token maps on the server to the same user.
        val token = prefs.getString(PREFERENCES_CODE.USER_TOKEN.value, null)!!
        assertEquals(user.userId, driver.server.withState { it.tokens[token]!!.userId })
        // The request count is reset to 0. The default of -1 makes a missing key fail instead of
        // passing.
        assertEquals(0, prefs.getInt(PREFERENCES_CODE.SMS_REQUEST_COUNT.value, -1))
    }

    @Test
    fun basicUserInfoAndTheTermsLeadTheStartToTheTopPage() {
        registerPhone()
        // The kana name contains a full-width space, kept exactly as typed, as 413 shows.
        inputText(R.id.userKanaRow, "ヤマモト　イチロウ")
        inputText(R.id.userKanjiRow, "山本 一郎")
        inputText(R.id.userAlphabetRow, "ICHIRO YAMAMOTO")

        driver.click(R.id.genderRow)
        val list = driver.waitFor(SelectOfGenderActivity::class.java).findViewById<ListView>(R.id.unitListView)
        // Clicks position 1 using a view freshly made by the adapter. Per 416, position 1 is
        // stored as gender 2.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        driver.waitFor(InputBasicUserInfoActivity::class.java)

        driver.click(R.id.birthDateRow)
        // DatePicker months start at 0, so month 3 is April. The preview reads 1990/04/15 and the
        // server stores "19900415".
        driver.waitFor(SelectBirthDateActivity::class.java).findViewById<DatePicker>(R.id.pickerDate).updateDate(1990, 3, 15)
        driver.click(R.id.acceptButton)
        driver.waitFor(InputBasicUserInfoActivity::class.java)
        // With every field filled, accept stays disabled until the terms are agreed.
        assertFalse(driver.top.findViewById<View>(R.id.acceptButton).isEnabled)

        driver.click(R.id.agreementLink)
        driver.waitFor(TermsOfServiceActivity::class.java)
        driver.click(R.id.agreementButton)
        val info = driver.waitFor(InputBasicUserInfoActivity::class.java)
        assertEquals("1990/04/15", info.findViewById<TextView>(R.id.birthDatePreview).text.toString())
        driver.click(R.id.acceptButton)
        driver.waitFor(ApTopPageActivity::class.java, 30.0)

        val user = driver.server.userByPhone(newPhone)!!
        assertEquals("ヤマモト　イチロウ", user.passengerName)
        assertEquals("山本 一郎", user.kanjiName)
        assertEquals("ICHIRO YAMAMOTO", user.englishName)
        assertEquals(2, user.gender)
        assertEquals("19900415", user.birthday)
        // Agreeing stores the server's terms update date as the user's ServiceAgreedDate.
        assertEquals(driver.server.withState { it.termsUpdatedDate }, user.preferences["ServiceAgreedDate"])
        // The user data cached in preferences includes the profile just saved.
        assertTrue(prefs.getString(PREFERENCES_CODE.USER_DATA.value, "")!!.contains("ICHIRO YAMAMOTO"))
    }

    @Test
    fun termsNeverAgreedAreShownAtTheStartAndOnlyAgreeingGoesOn() {
        // A stored session for user 1002 makes start-up skip registration and go straight to the
        // terms check.
        driver.storeSession(1002)
        driver.launch()
        val terms = driver.waitFor(TermsOfServiceActivity::class.java, 30.0)
        // The terms page is loaded from BASE_URL followed by url_terms, read from the WebView's
        // shadow.
        assertEquals(str(R.string.BASE_URL) + str(R.string.url_terms),
            org.robolectric.Shadows.shadowOf(terms.findViewById<android.webkit.WebView>(R.id.termOfServiceView)).lastLoadedUrl)
        driver.click(R.id.notAgreementButton)
        driver.waitDialog(str(R.string.common_dialog_message_termsdisagreed), 15.0)
        driver.pressDialogButton(str(R.string.btn_close))
        // === checks that declining leaves the same terms activity in front, not a new one.
        assertTrue(driver.top === terms)
        driver.click(R.id.agreementButton)
        driver.waitFor(ApTopPageActivity::class.java, 30.0)
        assertEquals(driver.server.withState { it.termsUpdatedDate }, driver.server.user(1002)!!.preferences["ServiceAgreedDate"])
    }

    @Test
    fun termsAgreedBeforeTheirLastUpdateAreShownAgain() {
        // The agreement date is set earlier than the server's terms update date, so start-up shows
        // the terms again.
        driver.server.withState { it.users.getValue(1001).preferences["ServiceAgreedDate"] = "2023-10-01T00:00:00.000+09:00" }
        driver.storeSession(1001)
        driver.launch()
        driver.waitFor(TermsOfServiceActivity::class.java, 30.0)
        driver.click(R.id.agreementButton)
        driver.waitFor(ApTopPageActivity::class.java, 30.0)
        assertEquals(driver.server.withState { it.termsUpdatedDate }, driver.server.user(1001)!!.preferences["ServiceAgreedDate"])
    }

    @Test
    fun anExistingUserLogsInWithMailAndPasswordAndConfirmsThePhone() {
        driver.launch()
        driver.waitFor(StartUsingActivity::class.java, 30.0)
        driver.click(R.id.btnResisterMember)
        driver.waitFor(AccountActivity::class.java)
        driver.type(R.id.editMailAddress, "taro@example.com")
        driver.type(R.id.editPassword, "Password1")
        driver.click(R.id.btnLogin)
        // After mail and password log-in, the phone still has to be registered and confirmed
        // before the top page.
        driver.waitFor(RegisterPhoneNumberActivity::class.java)
        driver.type(R.id.editTellNumber, "09012345678")
        driver.click(R.id.registrationButton)
        driver.waitFor(SMSCertificationActivity::class.java)
        enterCode(driver.server.latestSmsCode("09012345678")!!)

        driver.waitFor(ApTopPageActivity::class.java, 30.0)
        assertTrue(prefs.getString(PREFERENCES_CODE.USER_DATA.value, "")!!.contains("taro@example.com"))
        // The stored token belongs to user 1001, the account that mail address logs into.
        assertEquals(1001, driver.server.withState { it.tokens[prefs.getString(PREFERENCES_CODE.USER_TOKEN.value, "")]!!.userId })
    }

    @Test
    fun aPasswordResetMailIsSentToTheAddressEntered() {
        driver.launch()
        driver.waitFor(StartUsingActivity::class.java, 30.0)
        driver.click(R.id.btnResisterMember)
        driver.waitFor(AccountActivity::class.java)
        driver.type(R.id.editMailAddress, "hanako@example.com")
        driver.click(R.id.passwordLink)
        // The reset link uses the address typed in the mail field, and the success message names
        // it.
        driver.waitDialog(str(R.string.common_dialog_message_sendresetpasswordmailsuccess, "hanako@example.com"), 15.0)
        // The server recorded a mail to that address whose link carries a reset token.
        assertTrue(driver.server.latestMail("hanako@example.com")!!.link!!.contains("/mail/reset?token="))
    }

    @Test
    fun theTopPagesButtonsAndTheDrawerOpenEachAreasFirstScreen() {
        driver.startSignedIn()
        // Gives the top page 3 s to settle. The println only logs any dialog shown.
        driver.pump(3.0)
        println("top page: dialog=${driver.dialogText()}")
        // Each top-page button paired with the first screen it must open.
        val buttons = listOf(
            R.id.top_button_taxi to SelectPickupLocationActivity::class.java,
            R.id.top_button_airport_transfer to SelectAirportActivity::class.java,
            R.id.top_button_hire_other to SelectOtherHireActivity::class.java,
            R.id.top_button_hire_golf to SelectGolfPackActivity::class.java,
            R.id.top_button_hire_sight_seeing to SelectSightseeingActivity::class.java,
            R.id.top_button_notifications to NotificationTopActivity::class.java,
            R.id.top_button_history to HistoryTopActivity::class.java,
        )
        for ((button, screen) in buttons) openAndLeave(screen) { driver.click(button) }
        // Drawer entries reuse the buttons' screens by position: it[0] is the taxi screen and
        // it[6] the history screen. Reordering buttons changes which screen each drawer entry
        // expects.
        val drawer = buttons.map { it.second }.let { listOf(
            R.id.nav_user_info to ShowUserInfoActivity::class.java,
            R.id.nav_order to it[0], R.id.nav_airport to it[1], R.id.nav_charter_other to it[2], R.id.nav_golf to it[3],
            R.id.nav_charter_sightseeing to it[4], R.id.nav_notification_list to it[5], R.id.nav_history to it[6],
            R.id.nav_favorite to FavoritesTopActivity::class.java, R.id.nav_calc_fare to FarePickupLocationActivity::class.java,
            R.id.nav_payment to SettlementMethodTopActivity::class.java, R.id.nav_company_info to AboutCompanyActivity::class.java,
            R.id.nav_call_service_center to CallServiceCenterActivity::class.java, R.id.nav_notice to WebView::class.java,
            R.id.nav_manual to WebView::class.java, R.id.nav_app_info to AboutThisApplicationActivity::class.java,
        ) }
        for ((item, screen) in drawer) openAndLeave(screen) { fromDrawer(item) }

        // Rent-a-car, by button and by drawer, opens the browser.
        val before = driver.externalIntents.size
        driver.click(R.id.top_button_rentacar)
        fromDrawer(R.id.nav_rentacar)
        println("external intents: ${driver.externalIntents.map { "${it.action} ${it.data}" }}")
        // The button and the drawer entry each send one external intent, and both carry
        // rentacar_url.
        assertEquals(listOf(str(R.string.rentacar_url), str(R.string.rentacar_url)), driver.externalIntents.drop(before).map { it.data.toString() })
    }

    private fun fromDrawer(item: Int) {
        // Opens the drawer on the current top activity, then clicks the entry.
        driver.click(R.id.menuButton)
        driver.click(item)
    }

    /** Opens [screen] by [open] from the top page, checks it is up, and leaves it as back would. */
    private fun openAndLeave(screen: Class<out Activity>, open: () -> Unit) {
        // The screen in front before opening is the one expected back after finish.
        val top = driver.top
        open()
        val opened = driver.waitFor(screen)
        driver.pump(1.0)
        println("opened ${screen.simpleName}: texts=${AppDriver.texts(opened.window.decorView).take(8)} dialog=${driver.dialogText()}")
        // The new screen must be in front and not already finishing, so it did not close itself at
        // once.
        assertTrue(driver.top === opened && !opened.isFinishing)
        // finish() stands in for back, and 529 then waits up to 5 s for the earlier screen to
        // return to the front.
        opened.finish()
        assertTrue(driver.pump(5.0) { driver.top === top })
    }

    @Test
    fun aDrawerItemOnAnotherScreenReturnsToTheTopPageWhichOpensIt() {
        val top = driver.startSignedIn()
        fromDrawer(R.id.nav_company_info)
        driver.waitFor(AboutCompanyActivity::class.java)
        fromDrawer(R.id.nav_app_info)
        driver.waitFor(AboutThisApplicationActivity::class.java)
        // Choosing a drawer entry on another screen closes that screen, and the top page opens the
        // new one. Only the top page and the latest screen remain.
        assertEquals(listOf(top, driver.top), driver.activities)
    }

    @Test
    fun backOnTheTopPageAsksAndEndsTheApp() {
        val top = driver.startSignedIn()
        top.onBackPressed()
        driver.waitDialog(str(R.string.dlg_msgExit), 15.0)
        // The go-back button keeps the app running.
        driver.pressDialogButton(str(R.string.btn_goBack))
        assertFalse(top.isFinishing)
        top.onBackPressed()
        driver.waitDialog(str(R.string.dlg_msgExit), 15.0)
        // The dialog's title is "Exit" too: its positive button is the one to press.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).also {
            assertEquals(str(R.string.btn_exit), it.text.toString())
        }.performClick()
        // A short pump lets the exit run. The app finishes the top page and kills its own process,
        // as the shadow records.
        driver.pump(0.5)
        assertTrue(top.isFinishing)
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
    }

    // ---- rules and error paths ----

    @Test
    fun aWrongCodeAndAnExpiredCodeAreRefusedAndTheBoxesCleared() {
        startRegistration()
        val code = driver.server.latestSmsCode(newPhone)!!
        // Takes any code that differs from the one sent: "1111" if the real code is "0000",
        // otherwise "0000".
        enterCode(if (code == "0000") "1111" else "0000")
        driver.waitDialog(str(R.string.common_dialog_message_authphonenumberunmatchcode), 15.0)
        driver.pressDialogButton(str(R.string.btn_close))
        // A wrong code clears all four boxes.
        assertEquals("", codeBoxes())

        // After the server expires its codes, the correct code gets the expired message instead.
        driver.server.expireSmsCodes()
        enterCode(code)
        driver.waitDialog(str(R.string.common_dialog_message_authphonenumberexpiredcode), 15.0)
        driver.pressDialogButton(str(R.string.btn_close))
        assertEquals("", codeBoxes())
        assertTrue(driver.top is SMSCertificationActivity)
        // Neither attempt confirms the phone.
        assertFalse(driver.server.userByPhone(newPhone)!!.phoneVerified)
    }

    @Test
    fun thePhoneScreenRefusesABadNumberAndAfterGoingBackUpdatesTheSameUser() {
        driver.launch()
        driver.waitFor(StartUsingActivity::class.java, 30.0)
        driver.click(R.id.btnResisterPhoneNumber)
        driver.waitFor(RegisterPhoneNumberActivity::class.java)
        driver.type(R.id.editTellNumber, "0701111222")
        driver.click(R.id.registrationButton)
        // The ten-digit number is refused on the device with the validation dialog.
        driver.waitDialog(str(R.string.common_dialog_message_registerphonenumbervalidationerror), 15.0)
        driver.pressDialogButton(str(R.string.btn_close))
        driver.type(R.id.editTellNumber, newPhone)
        driver.click(R.id.registrationButton)
        driver.waitFor(SMSCertificationActivity::class.java)
        val user = driver.server.userByPhone(newPhone)!!

        // Back to correct the number: within 15 s it is refused, after that it is sent on confirmation, for the same user.
        driver.click(R.id.sms_close_button)
        driver.waitFor(RegisterPhoneNumberActivity::class.java)
        driver.type(R.id.editTellNumber, "07033334444")
        driver.click(R.id.registrationButton)
        // The message carries "15", the seconds a resend must wait.
        driver.waitDialog(str(R.string.common_dialog_message_authphonenumber_stillnoretry, "15"), 15.0)
        driver.pressDialogButton(str(R.string.btn_close))
        // Moving the last send 16 s back passes the 15 s rule without sleeping.
        backdateLastSend(prefs.getString(PREFERENCES_CODE.LAST_SMS_REQUEST_AT.value, null)!!, 16)
        driver.click(R.id.registrationButton)
        // The confirmation dialog names the new number, and confirming sends to it.
        driver.waitDialog(str(R.string.dlg_msg_restart, "07033334444"), 15.0)
        driver.pressDialogButton(str(R.string.dlg_button_restart))
        driver.waitFor(SMSCertificationActivity::class.java)
        // The number is changed on the user made at first registration. 608 shows no user with a
        // higher id was created.
        assertEquals(user.userId, driver.server.userByPhone("07033334444")!!.userId)
        assertEquals(user.userId, driver.server.withState { it.users.keys.max() })
    }

    @Test
    fun aNewCodeIsSentOnlyAfter15SecondsAndAfterThreeSendsOnlyAfterAnHour() {
        startRegistration()
        // A lambda, so each call counts the server's sends to this number at that moment.
        val sends = { driver.server.withState { s -> s.smsSent.count { it.phone == newPhone } } }
        // A resend right after the first send is refused, so only the original send is on record
        // in 618.
        driver.click(R.id.btnRestartAuthorization)
        driver.waitDialog(str(R.string.common_dialog_message_authphonenumber_stillnoretry, "15"), 15.0)
        driver.pressDialogButton(str(R.string.btn_close))
        assertEquals(1, sends())

        // 16 seconds on: a resend is offered and, once confirmed, sent.
        val sentAt = prefs.getString(PREFERENCES_CODE.LAST_SMS_REQUEST_AT.value, null)!!
        backdateLastSend(sentAt, 16)
        driver.click(R.id.btnRestartAuthorization)
        driver.waitDialog(str(R.string.dlg_msg_restart, newPhone), 15.0)
        driver.pressDialogButton(str(R.string.dlg_button_restart))
        // After a resend the app shows the code-input prompt again as a dialog.
        driver.waitDialog(str(R.string.authentication_code_input_msg, newPhone), 15.0)
        driver.pressDialogButton(str(R.string.btn_close))
        assertEquals(2, sends())
        // The app counts sends too: the first plus one resend gives 2.
        assertEquals(2, prefs.getInt(PREFERENCES_CODE.SMS_REQUEST_COUNT.value, 0))

        // After a third send the wait is an hour.
        prefs.edit().putInt(PREFERENCES_CODE.SMS_REQUEST_COUNT.value, 3).commit()
        // With the count forced to 3 and the last send 16 s back, the 15 s rule passes but the
        // hour rule refuses. The message reads "60" in minutes and nothing is sent.
        backdateLastSend(prefs.getString(PREFERENCES_CODE.LAST_SMS_REQUEST_AT.value, null)!!, 16)
        driver.click(R.id.btnRestartAuthorization)
        driver.waitDialog(str(R.string.common_dialog_message_authphonenumber_stillnoretry_minute, "60"), 15.0)
        assertEquals(2, sends())

        // The code of the last send confirms the phone.
        driver.pressDialogButton(str(R.string.btn_close))
        // The code from the second send is still valid and confirms the phone.
        enterCode(driver.server.latestSmsCode(newPhone)!!)
        driver.waitFor(InputBasicUserInfoActivity::class.java, 20.0)
    }

    /** The device's record of the last send, moved [seconds] back (as if that much time had passed). */
    private fun backdateLastSend(iso: String, seconds: Long) {
        // The format has no time zone, and parsing and formatting both use the default zone, so
        // the result moves back by exactly the given seconds. For example, with 16, "…:20.000"
        // becomes "…:04.000".
        val format = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", java.util.Locale.JAPAN)
        val earlier = java.util.Date(format.parse(iso)!!.time - seconds * 1000)
        // commit() writes at once, so the app reads the new value on the next click.
        prefs.edit().putString(PREFERENCES_CODE.LAST_SMS_REQUEST_AT.value, format.format(earlier)).commit()
    }

    @Test
    fun anEmptyNameIsRefusedAndTheAcceptButtonStaysOff() {
        registerPhone()
        driver.click(R.id.userKanaRow)
        driver.waitFor(InputTextActivity::class.java)
        // Accepting an empty kana name is refused with its own message, and the input screen stays
        // open.
        driver.click(R.id.acceptButton)
        driver.waitDialog(str(R.string.valid_message_namekana), 15.0)
        driver.pressDialogButton(str(R.string.btn_close))
        assertTrue(driver.top is InputTextActivity)
        driver.click(R.id.cancelButton)
        val info = driver.waitFor(InputBasicUserInfoActivity::class.java)
        // Cancelling leaves the preview empty, and accept stays disabled.
        assertEquals("", info.findViewById<TextView>(R.id.kanaPreview).text.toString())
        assertFalse(info.findViewById<View>(R.id.acceptButton).isEnabled)
    }

    @Test
    fun aWrongPasswordAndALockedAccountAreRefusedAtLogIn() {
        driver.launch()
        driver.waitFor(StartUsingActivity::class.java, 30.0)
        driver.click(R.id.btnResisterMember)
        driver.waitFor(AccountActivity::class.java)
        driver.type(R.id.editMailAddress, "hanako@example.com")
        driver.type(R.id.editPassword, "Password9")
        driver.click(R.id.btnLogin)
        // A wrong password gets the log-in error.
        driver.waitDialog(str(R.string.common_dialog_message_getusertokenlogin), 15.0)
        driver.pressDialogButton(str(R.string.btn_close))

        // The account is locked on the server, and the second attempt then gets the locked message
        // instead.
        driver.server.withState { it.users.getValue(1002).locked = true }
        driver.type(R.id.editPassword, "Password2")
        driver.click(R.id.btnLogin)
        driver.waitDialog(str(R.string.common_dialog_message_getusertokenaccountlocked), 15.0)
        assertTrue(driver.top is AccountActivity)
        // No token is stored after either refusal.
        assertNull(prefs.getString(PREFERENCES_CODE.USER_TOKEN.value, null))
    }

    @Test
    fun aResetMailNeedsAnAddress() {
        driver.launch()
        driver.waitFor(StartUsingActivity::class.java, 30.0)
        driver.click(R.id.btnResisterMember)
        driver.waitFor(AccountActivity::class.java)
        driver.click(R.id.passwordLink)
        // With no address typed, the app asks for one, and 694 shows the server sent no mail.
        driver.waitDialog(str(R.string.dlg_msg_pass_reissue), 15.0)
        assertTrue(driver.server.withState { it.mails.isEmpty() })
    }
}
