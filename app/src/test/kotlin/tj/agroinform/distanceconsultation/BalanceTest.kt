/*
 * Tests topping up the balance with the Russian texts: the balance dialog from the menu, amount
 * steps and the order confirmation in FillupBalanceActivity, and PaylerActivity's status once it
 * asks the backend about the order. Buttons are found by their visible text rather than by id. For
 * the paid case the test creates a second PaylerActivity and marks its new gateway session paid by
 * reflection, between create and the rest of the lifecycle.
 */
package tj.agroinform.distanceconsultation

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tj.agroinform.distanceconsultation.utils.Helper
import tj.agroinform.distanceconsultation.view.ui.FillupBalanceActivity
import tj.agroinform.distanceconsultation.view.ui.PaylerActivity
import tj.agroinform.server.PaymentGateway

class BalanceTest : AppTest() {

    /**
     * Finds views whose text contains the label; single() fails on none or on several, so each
     * label used must be unique on screen.
     */
    private fun Activity.click(text: String) =
        ArrayList<View>().also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single().performClick()

    private fun Activity.status() = findViewById<TextView>(R.id.payler_status).text.toString()

    @Test
    fun balanceFromTheMenuThenOrderAndPaymentAndAPaidSessionCreditsTheBalance() {
        chooseLocale(syncDone = 1)
        signIn("client@consult.example", "client123")
        val main = Robolectric.buildActivity(AppActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_balance)
        val balance = awaitDialog()
        // The account starts this test with 5.0 dollars.
        assertEquals("Ваш баланс: 5.0$", balance.message())
        balance.press(DialogInterface.BUTTON_POSITIVE)

        val fillup = Robolectric.buildActivity(FillupBalanceActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The balance after top-up is loaded from the server, so the test waits for its text.
        waitUntil("balance") { fillup.findViewById<TextView>(R.id.balance).text == "Баланс после пополнения: 5.0$" }
        // 51 $ is 557.43 TJS at 10.93 TJS/$; 557.43 * 100 is 55742.99… in binary floating point.
        repeat(51) { fillup.click("+") }
        // The agreement box must be checked, or paying stops at a toast.
        fillup.findViewById<CheckBox>(R.id.agreement).isChecked = true
        fillup.click("Оплатить")
        val order = awaitDialog(balance)
        // The message is passed as the assertion text, so a failure prints the whole dialog text.
        assertTrue(order.message(), order.message().endsWith("курс 1$ на сегодня равно 10.93 TJS. Вы согласны оплатить 557,43 TJS?"))
        order.press(DialogInterface.BUTTON_POSITIVE)
        val pay = shadowOf(fillup).nextStartedActivity
        assertTrue(fillup.isFinishing)
        // 557.43 TJS is sent as 55743, the rounded value rather than the 55742 a truncation of the
        // float product would give.
        assertEquals(55743, pay.getIntExtra("amount_int", 0))

        val unpaid = Robolectric.buildActivity(PaylerActivity::class.java, pay).setup().get()
        // PaylerActivity asks the backend about the order, which still reports it unpaid, and the
        // progress view is hidden afterwards.
        waitUntil("unpaid") { unpaid.status() == app.getString(R.string.payment_not_paid) }
        assertEquals(View.GONE, unpaid.findViewById<View>(R.id.payler_progress).visibility)

        // The user pays this session at the gateway before the app asks the backend about it.
        val orderId = pay.getIntExtra("order_id", 0)
        // The session count is taken before a second PaylerActivity is only created, then polled
        // for up to 10 seconds until a new session appears.
        val first = gatewaySessions().size
        val paying = Robolectric.buildActivity(PaylerActivity::class.java, pay).create()
        val end = System.currentTimeMillis() + 10_000
        while (gatewaySessions().size == first && System.currentTimeMillis() < end) Thread.sleep(20)
        // A copy of the map is taken, and its last value is used as the new session.
        val session = gatewaySessions().values.last()
        // getOrderId and setPaid are reached by reflection; the session must belong to this order
        // before it is marked paid.
        assertEquals(orderId, session.javaClass.getDeclaredMethod("getOrderId").apply { isAccessible = true }.invoke(session))
        session.javaClass.getDeclaredMethod("setPaid", Boolean::class.java).apply { isAccessible = true }.invoke(session, true)
        // The rest of the lifecycle runs only after the session is marked paid, so the backend now
        // answers paid.
        val paid = paying.start().resume().visible().get()
        waitUntil("paid") { paid.status() == app.getString(R.string.payment_success) }

        shadowOf(main).clickMenuItem(R.id.action_balance)
        // The paid 51 dollars are added to the earlier 5, giving 56.
        assertEquals("Ваш баланс: 56.0$", awaitDialog(order).message())
    }

    @Test
    fun payNeedsAnAmountAndTheTermsAndTheAmountStaysAtLeastOne() {
        signIn("client@consult.example", "client123")
        val fillup = Robolectric.buildActivity(FillupBalanceActivity::class.java).setup().get()
        val summa = fillup.findViewById<TextView>(R.id.summa)
        // Paying with an amount of zero is refused with a toast.
        fillup.click("Оплатить")
        assertEquals(app.getString(R.string.specify_fillup_amount), ShadowToast.getTextOfLatestToast())
        // At 0, minus leaves the amount at 0.0.
        fillup.click("−")
        assertEquals("0.0", summa.text)
        fillup.click("+")
        fillup.click("+")
        fillup.click("−")
        fillup.click("−")
        // Trace from 0: plus, plus gives 2, minus gives 1, and the second minus is refused at 1,
        // leaving 1.0.
        assertEquals("1.0", summa.text)
        fillup.click("Оплатить")
        assertEquals(app.getString(R.string.pls_select_payment_terms), ShadowToast.getTextOfLatestToast())
        // The unchecked agreement stops payment before any confirmation dialog is made.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun payingAgainAfterCancellingShowsOneConfirmationForTheNewOrder() {
        signIn("client@consult.example", "client123")
        val fillup = Robolectric.buildActivity(FillupBalanceActivity::class.java).setup().get()
        fillup.click("+")
        fillup.findViewById<CheckBox>(R.id.agreement).isChecked = true
        fillup.click("Оплатить")
        // Cancelling the first confirmation leaves the amount at 1.
        awaitDialog().cancel()
        fillup.click("+")
        val shown = ShadowDialog.getShownDialogs().size
        fillup.click("Оплатить")
        // Two dollars at 10.93 make 21.86 TJS; swapping commas for dots accepts either decimal
        // separator.
        waitUntil("the new order") { (ShadowDialog.getLatestDialog() as AlertDialog).message().replace(',', '.').endsWith("21.86 TJS?") }
        // Exactly one dialog is added for the new order.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun anExpiredTokenShowsAnErrorForTheBalanceAndTheOrder() {
        signIn("client@consult.example", "client123")
        // The server refuses this token, so both the balance request and the order request fail.
        Helper.mUserData!!.token = "expired"
        val fillup = Robolectric.buildActivity(FillupBalanceActivity::class.java).setup().get()
        val error = fillup.findViewById<TextView>(R.id.error)
        waitUntil("the balance refused") { error.visibility == View.VISIBLE }
        fillup.click("+")
        fillup.findViewById<CheckBox>(R.id.agreement).isChecked = true
        // The error is cleared, so the wait can only pass on the message from the order request.
        error.text = ""
        fillup.click("Оплатить")
        waitUntil("the order refused") { error.text.isNotEmpty() }
    }

    @Test
    fun aRefusedSessionOrAnUnknownOrderShowsThePaymentFailed() {
        signIn("client@consult.example", "client123")
        // Each pair is an order id and an amount in amount_int; both cases are expected to end in
        // payment_failed.
        for ((order, amount) in listOf(1 to 0, 99 to 1093)) {
            val intent = Intent(app, PaylerActivity::class.java).putExtra("order_id", order).putExtra("amount_int", amount)
            val payler = Robolectric.buildActivity(PaylerActivity::class.java, intent).setup().get()
            waitUntil("failed $order") { payler.status() == app.getString(R.string.payment_failed) }
        }
    }

    /** The gateway stand-in's sessions: it answers unpaid, so only this test marks one paid. */
    @Suppress("UNCHECKED_CAST")
    private fun gatewaySessions() = synchronized(PaymentGateway) {
        // The copy is made while holding the lock on PaymentGateway, so callers iterate a
        // snapshot.
        LinkedHashMap(PaymentGateway::class.java.getDeclaredField("sessions").apply { isAccessible = true }
            .get(null) as Map<String, Any>)
    }
}
