// Stand-in for the payment device's order service (com.calvotro.sdk.v3.order): orders and their
// line items are kept in memory.
package com.calvotro.sdk.v3.order

import android.accounts.Account
import android.content.Context
import java.util.UUID

class LineItem {
    var name: String? = null
    var price: Long? = null
    var isRevenue: Boolean? = null
}

class Order {
    var id: String? = null
    val lineItems = ArrayList<LineItem>()
}

class OrderV3Connector(context: Context, account: Account, listener: Any?) {
    companion object {
        private val orders = HashMap<String, Order>()
    }

    /**
     * connect does nothing in this stub, so calls work at once, whereas the device SDK's connector
     * first binds to its order service.
     */
    fun connect() {}

    fun disconnect() {}

    fun createOrder(order: Order): Order = synchronized(orders) {
        order.id = UUID.randomUUID().toString()
        orders[order.id!!] = order
        order
    }

    fun updateOrder(order: Order): Order = synchronized(orders) {
        orders[order.id!!] = order
        order
    }

    fun addCustomLineItem(orderId: String?, lineItem: LineItem, isTaxable: Boolean): LineItem = synchronized(orders) {
        orders[orderId]!!.lineItems.add(lineItem)
        lineItem
    }

    fun getOrder(orderId: String?): Order = synchronized(orders) { orders[orderId]!! }
}
