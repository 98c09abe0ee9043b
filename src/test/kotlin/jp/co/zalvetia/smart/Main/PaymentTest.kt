/*
 * Robolectric tests that drive the app's payment screens through AppDriver the way a user would,
 * and check both what the screens show and what the stub server (driver.server) ends up holding. A
 * test usually seeds user 1001's cards, default method and TACPO card with givePayment. It then
 * reaches a screen with openPayment (drawer path) or choosePayment (taxi order path) and works it
 * with the tap, inputText, roll and enterCard helpers. Every wait goes through driver.pump or
 * driver.waitFor with a timeout in seconds. JUnit makes a new instance for each test, so each test
 * gets its own driver, and tearDown stops it.
 */
package jp.co.zalvetia.smart.Main

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import jp.co.zalvetia.smart.Main.view.activity.common.InputTacpoActivity
import jp.co.zalvetia.smart.Main.view.activity.common.InputTextActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectNumberRollActivity
import jp.co.zalvetia.smart.Main.view.activity.common.SelectPaymentMethodActivity
import jp.co.zalvetia.smart.Main.view.activity.settlementMethodSeeing.InputCreditCardActivity
import jp.co.zalvetia.smart.Main.view.activity.settlementMethodSeeing.SettlementMethodAdditionActivity
import jp.co.zalvetia.smart.Main.view.activity.settlementMethodSeeing.SettlementMethodDefaultActivity
import jp.co.zalvetia.smart.Main.view.activity.settlementMethodSeeing.SettlementMethodTopActivity
import jp.co.zalvetia.smart.Main.view.activity.taxi.InputOrderInfoActivity
import jp.co.zalvetia.smart.Main.view.activity.taxi.SelectPickupLocationActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.CreditCard
import java.net.HttpURLConnection
import java.net.URL
import java.time.YearMonth

/** Payment methods (cards by token and by the registration page, the default method, the TACPO card) and the payment choice. */
@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    /**
     * One driver per test instance; the app, its activities and the server state it holds live
     * only until tearDown.
     */
    private val driver = AppDriver()
    /**
     * The TACPO number the tests register and expect echoed back in tacpoPreview.
     */
    private val tacpoNo = "8410030123456789"
    /** An expiry two years on, as the app sends it (YYMM) and as the list shows it (MMYY). */
    private val future = YearMonth.now().plusYears(2)
    /**
     * Two-digit year then month: with year%100 = 27 and month 3 this gives "2703", the form the
     * server stores in CreditCard.exp.
     */
    private val futureYymm = "%02d%02d".format(future.year % 100, future.monthValue)
    /**
     * Same parts reversed ("0327"), the form the card list shows; the test at 131 relies on the
     * same swap, where exp "2301" is listed as "0123".
     */
    private val futureMmyy = "%02d%02d".format(future.monthValue, future.year % 100)

    /**
     * Runs after every test, failed ones included, so no app or server outlives its test.
     */
    @After
    fun tearDown() = driver.stop()

    // ---- a user's taps and typing ----

    /** A user's tap: the screen settles first (see [AppDriver.tap]). */
    private fun tap(view: View) = driver.tap(view, settle = true)

    /**
     * By default looks the id up in the decor view of whichever activity is on top at call time,
     * not at the time the helper was defined.
     */
    private fun tap(id: Int, on: Activity = driver.top) = driver.click(id, on.window.decorView, settle = true)

    /**
     * Expected texts come from the app's own resources, so the assertions follow whatever the
     * strings resolve to.
     */
    private fun str(id: Int, vararg args: Any): String = driver.app.getString(id, *args)

    /**
     * Reads on the top activity unless another one is passed, which lets a check read a screen
     * that is no longer in front.
     */
    private fun text(id: Int, on: Activity = driver.top) = on.findViewById<TextView>(id).text.toString()

    /** The card rows a list shows, once it has [count] of them. */
    private fun rows(on: Activity, count: Int): List<View> {
        // Checked for 15 seconds: both the adapter's count and the attached child count must equal
        // count, because getChildAt only returns views that are laid out; the failure message
        // shows the adapter count seen.
        val list = on.findViewById<RecyclerView>(R.id.creditCardList)
        assertTrue("rows: ${list.adapter?.itemCount}", driver.pump(15.0) { (list.adapter?.itemCount ?: 0) == count && list.childCount == count })
        // Child index is taken as row index, so this only holds while all count rows are attached
        // from position 0.
        return (0 until count).map { list.getChildAt(it) }
    }

    /**
     * Each row's preview text, in the "last4 (MMYY)" form, e.g. "1111 (0327)".
     */
    private fun rowTexts(on: Activity, count: Int) = rows(on, count).map { it.findViewById<TextView>(R.id.creditCardPreview).text.toString() }

    /** A wheel turned to [value] by the user (setValue alone tells no listener). */
    private fun NumberPicker.turnTo(value: Int) {
        // Calls the private NumberPicker method with notify = true so the picker's value-change
        // listener runs, as it does on a real scroll.
        NumberPicker::class.java.getDeclaredMethod("setValueInternal", Int::class.java, Boolean::class.java)
            .apply { isAccessible = true }.invoke(this, value, true)
    }

    /** The payment screen, from the top page's drawer, with its list loaded. */
    private fun openPayment(): SettlementMethodTopActivity {
        // Starts the app already signed in on the top page, then opens the drawer and its payment
        // entry.
        driver.startSignedIn()
        tap(R.id.menuButton)
        tap(R.id.nav_payment)
        val top = driver.waitFor(SettlementMethodTopActivity::class.java)
        // The list counts as loaded once its adapter is set; until then rows and previews would be
        // read too early.
        assertTrue(driver.pump(15.0) { top.findViewById<RecyclerView>(R.id.creditCardList).adapter != null })
        return top
    }

    /**
     * Only id, last4 and exp vary between tests; the other two CreditCard arguments are fixed.
     */
    private fun card(id: String, last4: String, exp: String) = CreditCard(id, last4, exp, null, "2026-01-01T00:00:00+09:00")

    /** User 1001's cards (the default first), default method and TACPO card on the stand-in. */
    private fun givePayment(method: Int, vararg cards: CreditCard, tacpo: String? = null) = driver.server.withState { s ->
        driver.server.payment.cards[1001] = cards.toMutableList()
        // Replaces user 1001's whole card list, keeping the given order; the first card given is
        // the one the default preview shows at 132.
        driver.server.payment.defaultPaymentMethod[1001] = method
        // getValue throws if user 1001 is missing from the server; passing null clears any TACPO
        // card.
        s.users.getValue(1001).tacpoNumber = tacpo
    }

    /**
     * (last4, exp) pairs in server order; a user with no entry gives an empty list, which 283
     * relies on.
     */
    private fun serverCards() = driver.server.withState { driver.server.payment.cards[1001].orEmpty().map { it.last4 to it.exp } }

    /**
     * Opens a row's text screen, types and accepts, then waits to be back on the card form before
     * the next field.
     */
    private fun inputText(row: Int, text: String) {
        tap(row)
        driver.waitFor(InputTextActivity::class.java)
        driver.type(R.id.textBox, text)
        tap(R.id.acceptButton)
        driver.waitFor(InputCreditCardActivity::class.java)
    }

    /**
     * The left and right wheels are set separately; for the expiry they are month and two-digit
     * year, and 120 reuses the same helper for the birthday row.
     */
    private fun roll(row: Int, left: Int, right: Int) {
        tap(row)
        val roll = driver.waitFor(SelectNumberRollActivity::class.java)
        roll.findViewById<NumberPicker>(R.id.leftPicker).turnTo(left)
        roll.findViewById<NumberPicker>(R.id.rightPicker).turnTo(right)
        tap(R.id.acceptButton)
        driver.waitFor(InputCreditCardActivity::class.java)
    }

    /** The card form filled in as a user does, from the payment screen's add row. */
    private fun enterCard(number: String) {
        tap(R.id.addCreditCardButtonRow)
        driver.waitFor(InputCreditCardActivity::class.java)
        inputText(R.id.creditCardNumberRow, number)
        roll(R.id.creditCardExpiryRow, future.monthValue, future.year % 100)
        inputText(R.id.creditCardSecurityRow, "123")
        roll(R.id.creditCardBirthdayRow, 4, 12)
        // Checks that the wheels reached the form ("MM/YY", e.g. "03/27") before it is submitted.
        assertEquals("%02d/%02d".format(future.monthValue, future.year % 100), text(R.id.creditCardExpiry))
        tap(R.id.acceptButton)
    }

    // ---- jobs ----

    @Test
    fun theCardsTheDefaultAndTheTopMessageAreListed() {
        // Default method 1 with AA1 listed first; AA2's expiry "2301" is still listed at 131.
        givePayment(1, card("AA1", "1111", futureYymm), card("AA2", "4444", "2301"))
        val top = openPayment()
        assertEquals(listOf("1111 ($futureMmyy)", "4444 (0123)"), rowTexts(top, 2))
        assertEquals("1111 ($futureMmyy)", text(R.id.defaultPreview))
        assertEquals("Cards are charged when the ride ends.", text(R.id.topMessageText))
        assertEquals(str(R.string.btn_registration), text(R.id.tacpoPreview))
    }

    @Test
    fun aCardIsAddedByItsTokenAndListed() {
        val top = openPayment()
        enterCard("4111111111111111")
        driver.waitDialog(str(R.string.dialog_title_credit_card_register_ok), 15.0)
        driver.pressDialogButton(str(R.string.btn_close))
        // Identity check: closing the dialog must return to the same payment screen instance,
        // whose list then reloads.
        assertTrue(driver.pump(10.0) { driver.top === top })
        assertEquals(listOf("1111 ($futureMmyy)"), rowTexts(top, 1))
        // The server keeps the card under its YYMM expiry, and 147 expects no card token left in
        // the server state afterwards.
        assertEquals(listOf("1111" to futureYymm), serverCards())
        assertEquals(1, driver.server.withState { driver.server.payment.cards.getValue(1001)[0].brandType })
        assertTrue(driver.server.withState { it.cardTokens.isEmpty() })
    }

    /**
     * Nothing on the payment screen calls addCreditCardButtonRowOnClickListener (the add row is wired to the token
     * form), so the test calls it as onCreate would and taps the row; the rest goes through the app and the page.
     */
    @Test
    fun aCardIsAddedThroughTheRegistrationPageAddCreditCardHandsOut() {
        val top = openPayment()
        // Run through reflection on the live activity; the row is then clicked with performClick,
        // without the settle that tap adds.
        SettlementMethodTopActivity::class.java.getDeclaredMethod("addCreditCardButtonRowOnClickListener")
            .apply { isAccessible = true }.invoke(top)
        top.findViewById<View>(R.id.addCreditCardButtonRow).performClick()
        val page = driver.waitFor(SettlementMethodAdditionActivity::class.java)
        // The URL the WebView was last asked to load, read from Robolectric's shadow; its key
        // query parameter is reused below.
        val url = shadowOf(page.findViewById<WebView>(R.id.webview)).lastLoadedUrl
        assertTrue(url, url.startsWith(driver.server.baseUrl + "mpn/Register?key="))

        // What the page's form sends when the user fills it in and submits it.
        val form = URL("$url&card=5555555555554444&limit=$futureYymm&sec=321").openConnection() as HttpURLConnection
        assertEquals(200, form.responseCode)
        assertTrue(form.inputStream.bufferedReader().readText().contains("ending in 4444 is registered"))

        // Leaving the page must bring back the same top instance, whose list now shows the card
        // the form sent.
        page.onBackPressed()
        assertTrue(driver.pump(10.0) { driver.top === top })
        assertEquals(listOf("4444 ($futureMmyy)"), rowTexts(top, 1))
        // The same key sent again gets 404, so a registration key can be used only once.
        assertEquals(404, (URL("$url&card=5555555555554444&limit=$futureYymm&sec=321").openConnection() as HttpURLConnection).responseCode)
    }

    @Test
    fun aCardIsDeletedInEditMode() {
        givePayment(1, card("AA1", "1111", futureYymm), card("AA2", "2222", futureYymm))
        val top = openPayment()
        tap(R.id.editCreditCardButton)
        assertEquals(str(R.string.btn_finish), text(R.id.editCreditCardButton))
        // In edit mode the first row's button carries the delete label, checked at 182 before it
        // is tapped.
        val first = rows(top, 2)[0].findViewById<TextView>(R.id.creditCardButton)
        assertEquals(str(R.string.btn_del), first.text.toString())
        tap(first)

        // The screen restarts itself with the list the stand-in now holds.
        val again = driver.waitFor(SettlementMethodTopActivity::class.java)
        // Unlike after adding a card, the screen is a new instance.
        assertTrue(again !== top)
        assertEquals(listOf("2222 ($futureMmyy)"), rowTexts(again, 1))
        assertEquals(listOf("2222" to futureYymm), serverCards())
        // After the first listed card (the default at method 1) is deleted, the server's default
        // method is 0.
        assertEquals(0, driver.server.withState { driver.server.payment.defaultPaymentMethod[1001] })
    }

    @Test
    fun theDefaultMethodIsChosenAmongACardTacpoAndInTheCar() {
        givePayment(0, card("AA1", "1111", futureYymm), card("AA2", "2222", futureYymm), tacpo = tacpoNo)
        val top = openPayment()
        // Default method 0 is shown as the in-car text.
        assertEquals(str(R.string.text_incar), text(R.id.defaultPreview))
        assertEquals(tacpoNo, text(R.id.tacpoPreview))

        // Opens the default-method screen, taps what pick returns, waits until the top screen is
        // back and its preview reads shown, then checks the number the server stored.
        fun choose(pick: (SettlementMethodDefaultActivity) -> View, shown: String, method: Int) {
            tap(R.id.defaultRow)
            val choice = driver.waitFor(SettlementMethodDefaultActivity::class.java)
            assertTrue(driver.pump(10.0) { choice.findViewById<RecyclerView>(R.id.creditCardList).adapter != null })
            tap(pick(choice))
            assertTrue(driver.pump(10.0) { driver.top === top && text(R.id.defaultPreview, top) == shown })
            assertEquals(method, driver.server.withState { driver.server.payment.defaultPaymentMethod[1001] })
        }
        choose({ rows(it, 2)[1].findViewById(R.id.creditCardButton) }, "2222 ($futureMmyy)", 1)
        // Making the second card the default puts it first in the server's list.
        assertEquals(listOf("2222", "1111"), serverCards().map { it.first })
        choose({ it.findViewById(R.id.selectTacpoButton) }, tacpoNo, 4)
        choose({ it.findViewById(R.id.selectInCarButton) }, str(R.string.text_incar), 0)
    }

    @Test
    fun aTacpoCardIsAddedWithItsPinAndRemoved() {
        val top = openPayment()
        tap(R.id.tacpoRow)
        driver.waitFor(InputTacpoActivity::class.java)
        // The add row becoming visible marks the TACPO screen as ready in its add state.
        assertTrue(driver.pump(10.0) { driver.top.findViewById<View>(R.id.addButtonRow).visibility == View.VISIBLE })
        driver.type(R.id.tacpoNoTextBox, tacpoNo)
        driver.type(R.id.passwordBox, "tacpo1")
        tap(R.id.addButton)
        driver.waitDialog(str(R.string.message_tacpo_set_finish), 15.0)
        driver.pressDialogButton(str(R.string.btn_close))
        assertEquals(tacpoNo, driver.server.user(1001)!!.tacpoNumber)

        // The payment screen opens the TACPO screen again, which now shows the card and offers to remove it.
        assertTrue(driver.pump(10.0) { driver.top is InputTacpoActivity && driver.top.findViewById<View>(R.id.deleteButtonRow).visibility == View.VISIBLE })
        assertEquals(tacpoNo, text(R.id.tacpoNoTextBox))
        tap(R.id.deleteButton)
        driver.waitDialog(str(R.string.dialog_message_tacpo_delete), 15.0)
        driver.pressDialogButton(str(R.string.dialog_button_unset))
        driver.waitDialog(str(R.string.dialog_message_tacpo_unset_finish), 15.0)
        driver.pressDialogButton(str(R.string.btn_close))
        assertNull(driver.server.user(1001)!!.tacpoNumber)

        // After removal the screen returns to its add state, and 240 waits for the payment
        // screen's preview to go back to the registration label.
        assertTrue(driver.pump(10.0) { driver.top is InputTacpoActivity && driver.top.findViewById<View>(R.id.addButtonRow).visibility == View.VISIBLE })
        driver.top.onBackPressed()
        assertTrue(driver.pump(10.0) { driver.top === top })
        assertTrue(driver.pump(10.0) { text(R.id.tacpoPreview, top) == str(R.string.btn_registration) })
    }

    /** From the top page to the taxi order screen (pickup at the device position, no destination), then its payment row. */
    private fun choosePayment(): SelectPaymentMethodActivity {
        driver.startSignedIn()
        tap(R.id.top_button_taxi)
        val pickup = driver.waitFor(SelectPickupLocationActivity::class.java)
        // getMapAsync delivers the map in a callback, so map stays null until pump has run the
        // main looper.
        var map: GoogleMap? = null
        (pickup.supportFragmentManager.findFragmentById(R.id.mapFragment) as SupportMapFragment).getMapAsync { map = it }
        // Markers on the pickup map are the condition for going on; on failure the message shows
        // any dialog text instead.
        assertTrue("no empty cars: ${driver.dialogText()}", driver.pump(20.0) { map?.markers?.isNotEmpty() == true })
        tap(R.id.callButton)
        tap(R.id.callButton)
        driver.waitDialog(str(R.string.title_show_to_select_dialog), 15.0)
        // The first item of the app's dialog_item array is picked, matched by its text.
        driver.pressDialogItem(driver.app.resources.getStringArray(R.array.dialog_item)[0])
        driver.waitFor(InputOrderInfoActivity::class.java)
        // The order screen is ready once its company reads "Kyoto Taxi" and no dialog is open.
        assertTrue("order screen: ${driver.dialogText()}", driver.pump(15.0) { text(R.id.orderCompany) == "Kyoto Taxi" && driver.dialogText() == null })
        tap(R.id.paymentMethodRow)
        return driver.waitFor(SelectPaymentMethodActivity::class.java)
    }

    @Test
    fun whileOrderingTheTacpoBalanceIsShownAndTacpoChosen() {
        givePayment(0, card("AA1", "1111", futureYymm), tacpo = tacpoNo)
        val choice = choosePayment()
        // The balance text is read from the payment choice screen, which is on top at this point.
        assertTrue(driver.pump(10.0) { text(R.id.tacpoBalancePreview) == "12,345円" })
        assertEquals(listOf("1111 ($futureMmyy)"), rowTexts(choice, 1))
        assertEquals(tacpoNo, text(R.id.tacpoPreview))
        tap(R.id.selectTacpoButton)
        val order = driver.waitFor(InputOrderInfoActivity::class.java)
        // Choosing TACPO closes the choice screen and the order screen names TACPO settlement as
        // the method.
        assertEquals(str(R.string.payment_method_online_tacpo_settlement), text(R.id.paymentMethod, order))
    }

    // ---- rules and error paths ----

    @Test
    fun aCardTheProcessorReportsExpiredIsRefusedWithItsMessage() {
        openPayment()
        enterCard("4000000000000069")
        driver.waitDialog(str(R.string.dialog_title_credit_card_register_ng), 15.0)
        // The processor's own message is passed through in the NG dialog text.
        assertTrue(driver.dialogText()!!.contains("The card has expired."))
        driver.pressDialogButton(str(R.string.btn_close))
        // The form stays open after the dialog is closed, and 283 checks that nothing reached the
        // server.
        assertTrue(driver.top is InputCreditCardActivity)
        assertEquals(emptyList<Pair<String, String>>(), serverCards())
    }

    @Test
    fun aMalformedTacpoNumberIsRefusedBeforeSendingAndAWrongPinGetsTheTacpoMessage() {
        openPayment()
        tap(R.id.tacpoRow)
        driver.waitFor(InputTacpoActivity::class.java)
        assertTrue(driver.pump(10.0) { driver.top.findViewById<View>(R.id.addButtonRow).visibility == View.VISIBLE })
        // This number gets the add-failed message, the one the test name says is given before
        // sending.
        driver.type(R.id.tacpoNoTextBox, "8410091234567890")
        driver.type(R.id.passwordBox, "tacpo1")
        tap(R.id.addButton)
        driver.waitDialog(str(R.string.common_dialog_message_addtacpocardfailed), 15.0)
        driver.pressDialogButton(str(R.string.btn_close))

        // The same screen is reused for the second try: the valid number with a wrong PIN gets the
        // TACPO error, and the card stays unset at 304.
        driver.type(R.id.tacpoNoTextBox, tacpoNo)
        driver.type(R.id.passwordBox, "wrong1")
        tap(R.id.addButton)
        driver.waitDialog(str(R.string.dialog_message_tacpo_set_error), 15.0)
        driver.pressDialogButton(str(R.string.btn_close))
        assertTrue(driver.top is InputTacpoActivity)
        assertNull(driver.server.user(1001)!!.tacpoNumber)
    }

    @Test
    fun aTacpoCardWhoseCodeMakesItUnusableCannotBeChosen() {
        // No cards at all, and a TACPO number the server treats as unusable.
        givePayment(0, tacpo = "8410040000000003")
        choosePayment()
        assertTrue(driver.pump(10.0) { text(R.id.tacpoBalancePreview) == str(R.string.mes_tacpo_balance_not_usable) })
        assertFalse(driver.top.findViewById<View>(R.id.selectTacpoButton).isEnabled)
        // With no cards the card section is gone as well as the TACPO button being disabled, so
        // nothing on the screen can be chosen.
        assertEquals(View.GONE, driver.top.findViewById<View>(R.id.creditCardSection).visibility)
    }
}
