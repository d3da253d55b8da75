/*
 * Looks up the voucher's card by its id and copies the card's holder name onto the voucher.
 */
package com.talrovik.sam.ojcorgapp

suspend fun fillCardHolderName(voucher: Voucher?) {
    val ojcCardId = voucher!!.throughOJCCardId!!
    val card = CallWebAPI.getOJCCard(ojcCardId)
    voucher.cardHolderName = card!!.cardHolderName
}
