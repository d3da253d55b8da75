/*
 * Writes CallWebAPI.httpGetJson's result for this login's open batch vouchers into result.
 */
package com.talrovik.sam.ojcorgapp

import kotlin.jvm.internal.Ref

suspend fun fetchOpenBatchVouchers(result: Ref.ObjectRef<String>, loginId: Int) {
    result.element = CallWebAPI.httpGetJson("vouchers/OpenBatchVouchers/$loginId")
}
