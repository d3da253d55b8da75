/*
 * Returns the raw JSON of batches for one login id.
 */
package com.talrovik.sam.ojcorgapp

suspend fun fetchClosedBatches(loginId: Int): String? {
    val req = "OrgAppBatch/ForLoginId/$loginId"
    return CallWebAPI.httpGetJson(req)
}
