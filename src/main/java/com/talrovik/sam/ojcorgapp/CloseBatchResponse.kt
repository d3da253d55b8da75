package com.talrovik.sam.ojcorgapp

/**
 * Returns whatever pair CallWebAPI.httpPutJson gives for the close request.
 */
suspend fun closeBatchResponse(bacthId: Int) : Pair<Boolean, String> {
    val req = "vouchers/Batch/close/$bacthId"
    return CallWebAPI.httpPutJson(req)
}
