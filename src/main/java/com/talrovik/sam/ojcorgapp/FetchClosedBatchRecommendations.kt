/*
 * Fetches the voucher JSON for one closed batch into the caller's reference holder.
 */
package com.talrovik.sam.ojcorgapp

import kotlin.jvm.internal.Ref

suspend fun fetchClosedBatchRecommendations(orgAppBatchId: Int, result: Ref.ObjectRef<String?>) {
    val url = "vouchers/closedBatchVouchers/$orgAppBatchId"
    result.element = CallWebAPI.httpGetJson(url)
}
