// Stand-in for the payment device's printer (com.calvotro.sdk.v1.printer.job): each print writes
// what it prints to the log under tag "Printer".
package com.calvotro.sdk.v1.printer.job

import android.accounts.Account
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.TextView
import com.calvotro.sdk.v3.order.Order
import com.calvotro.sdk.v3.payments.Payment

class ViewPrintJob(private val view: View?) {
    class Builder {
        private var view: View? = null
        fun view(view: View) = apply { this.view = view }
        fun build() = ViewPrintJob(view)
    }

    fun print(context: Context, account: Account) {
        // Only a TextView's text is logged here, and any other view fails the cast, whereas the
        // device SDK's job prints any view as rendered.
        Log.i("Printer", (view as TextView).text.toString())
    }
}

class StaticPaymentPrintJob(private val payment: Payment?, private val order: Order?) {
    class Builder {
        private var payment: Payment? = null
        private var order: Order? = null
        fun payment(payment: Payment) = apply { this.payment = payment }
        fun order(order: Order) = apply { this.order = order }
        fun build() = StaticPaymentPrintJob(payment, order)
    }

    fun print(context: Context, account: Account) {
        val lines = order!!.lineItems.joinToString("\n") { it.name + " " + it.price }
        Log.i("Printer", "Order " + order.id + "\n" + lines + "\nAmount " + order.lineItems.sumOf { it.price ?: 0L })
    }
}
