/*
 * Sends a PUT that closes the given batch and returns the API's result pair.
 */
package com.talrovik.sam.ojcorgapp

suspend fun closeBatchResponse(batchId: Int) : Pair<Boolean, String> {
    val req = "vouchers/Batch/close/$batchId"
    return CallWebAPI.httpPutJson(req)
}
