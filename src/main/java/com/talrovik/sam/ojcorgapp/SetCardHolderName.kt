/*
 * Copies the holder name from the voucher's linked OJC card.
 */
package com.talrovik.sam.ojcorgapp

suspend fun setCardHolderName(voucher: Voucher?) {
    // Voucher and its card id must be non-null.
    val resp = CallWebAPI.getOJCCard(voucher!!.throughOJCCardId!!)!!
    voucher.cardHolderName = resp.cardHolderName
}
