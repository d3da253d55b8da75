/*
 * Fetches one OJC card as JSON into the caller's reference holder.
 */
package com.talrovik.sam.ojcorgapp

import kotlin.jvm.internal.Ref

suspend fun fetchOJCCard(ojcCardId: Int, cardNum: String, expDate: String, notAllDigits: Boolean, ojcCardJson: Ref.ObjectRef<String?>) {
    // An id of zero switches to lookup by card number and expiry date.
    val req = if (ojcCardId == 0) "OJCCard/$cardNum/$expDate?notAllDigits=$notAllDigits" else "OJCCard/$ojcCardId"
    ojcCardJson.element = CallWebAPI.httpGetJson(req)
}
