/*
 * Runs the balance top-up screen: it binds five views, gets a FillupBalanceViewModel and renders
 * its summa, balance and error LiveData as they change. The plus, minus, cancel, pay and terms
 * handlers either call the view model or move to another screen. pay() checks the amount and the
 * agreement box, then asks the view model to register an order. It shows a confirmation dialog for
 * the returned order, and on approval opens PaylerActivity with the order id and amount.
 */
package tj.agroinform.distanceconsultation.view.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import io.reactivex.disposables.CompositeDisposable

import tj.agroinform.distanceconsultation.R
import tj.agroinform.distanceconsultation.viewmodel.FillupBalanceViewModel

class FillupBalanceActivity : AppCompatActivity() {
    lateinit var summaTxt: TextView
    lateinit var balanceTxt: TextView
    lateinit var errorTxt: TextView
    lateinit var agreement: CheckBox
    lateinit var kursTxt: TextView


    /**
     * Set once in onCreate; every handler dereferences it with !!, so none may run before
     * onCreate.
     */
    private var mFillupBalanceViewModel: FillupBalanceViewModel? =null

    private val disposables = CompositeDisposable()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fillup_balance)

        summaTxt = findViewById(R.id.summa)
        balanceTxt = findViewById(R.id.balance)
        errorTxt = findViewById(R.id.error)
        agreement = findViewById(R.id.agreement)
        kursTxt = findViewById(R.id.kurs)

        mFillupBalanceViewModel =
            ViewModelProviders.of(this).get(FillupBalanceViewModel::class.java)

        // display sums in the summary box
        mFillupBalanceViewModel!!.summa.observe(this, Observer { sum -> summaTxt.text = sum.toString() })

        // display sum which balance will have after fillup
        mFillupBalanceViewModel!!.balance.observe(this, Observer { sum ->
            if ( sum >= 0) {
                balanceTxt.text = String.format(
                    getString(R.string.balance_after_fillingup),
                    sum.toString()
                )
                // Requires error to already hold a value. The balance replaces the error text only
                // when no error is pending, and a negative sum leaves both views as they were.
                if (mFillupBalanceViewModel!!.error.value!!.isEmpty()) {
                    errorTxt.visibility = View.GONE
                    balanceTxt.visibility = View.VISIBLE
                }
            }
        })

        // display message: error
        mFillupBalanceViewModel!!.error.observe(this, Observer { msg ->
            if (msg.isNotEmpty()) {
                errorTxt.text = msg
                errorTxt.visibility = View.VISIBLE
                balanceTxt.visibility = View.GONE
            }
        })

        // Called after all three observers are registered, so the values it loads reach the views.
        mFillupBalanceViewModel!!.loadBalance()

    }

    /**
     * The View argument is ignored; the view model changes summa, and the summa observer redraws
     * the amount.
     */
    fun add(view: View) {
        mFillupBalanceViewModel!!.add()
    }

    fun subtract(view: View) {
        mFillupBalanceViewModel!!.subtract()
    }


    fun cancel(view: View) {
        finish()
    }

    fun pay(view: View) {
        // The branches are checked in order. Summa 0 with the box ticked falls to the amount
        // toast. Summa 5 with the box unticked falls to the terms toast.
        if (agreement.isChecked && mFillupBalanceViewModel!!.summa.value!! > 0) {
            mFillupBalanceViewModel!!.orderRegister()
            // Only an order with a non-negative id opens the confirmation; any other order shows
            // nothing. One observer serves the latest tap.
            mFillupBalanceViewModel!!.order.removeObservers(this)
            mFillupBalanceViewModel!!.order.observe(this, Observer { order ->
                if ( order.id >= 0) {
                    // The order amount is shown with two decimals, for example 557.4321 becomes
                    // "557.43".
                    val sform = String.format("%.2f", order.amount)
                    AlertDialog.Builder(this)
                        .setTitle(getString(R.string.info))
                        .setMessage(
                            "Вы собираетесь оплатить "
                                    + summaTxt.text
                                    + "$. Согласно Национальному Банку Республики Таджикистан (nbt.tj) курс 1$ на сегодня равно "
                                    + order.currency
                                    + " TJS. Вы согласны оплатить "
                                    + sform + " TJS?"
                        )
                        .setPositiveButton(
                            getString(R.string.yes)
                        ) { dialog, which ->
                            val intent = Intent(this, PaylerActivity::class.java)
                            // The next screen reads these two extras under the keys "order_id" and
                            // "amount_int".
                            intent.putExtra("order_id", order.id)
                            // Amount goes in hundredths, rounded: 557.43 * 100 is 55742.99… in
                            // binary floating point.
                            intent.putExtra(
                                "amount_int",
                                Math.round(order.amount * 100).toInt()
                            )
                            startActivity(intent)
                            // Closes this screen, so returning from payment does not land back on
                            // the top-up form.
                            finish()
                        }
                        .setNegativeButton(
                            getString(R.string.no)
                        ) { dialog, which -> finish() }
                        .show()
                }
            })
        } else if (mFillupBalanceViewModel!!.summa.value!! <= 0) {
            Toast.makeText(
                this,
                getString(R.string.specify_fillup_amount),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            Toast.makeText(
                this,
                getString(R.string.pls_select_payment_terms),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Opens the terms screen on top of this one, so the agreement box keeps its state when the
     * user returns.
     */
    fun viewPaymentTerms(view: View) {
        startActivity(
            Intent(
                this, TermsActivity::class.java
            )
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        if ( !disposables.isDisposed) disposables.dispose()
    }
}
