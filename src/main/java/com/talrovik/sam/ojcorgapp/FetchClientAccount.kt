/*
 * Loads a client's light account data as JSON into the caller's reference holder.
 */
package com.talrovik.sam.ojcorgapp

import kotlin.jvm.internal.Ref

suspend fun fetchClientAccount(clientId: Int, clientAccountJson: Ref.ObjectRef<String?>) {
    val req = "clientaccount/$clientId/lightdata"
    clientAccountJson.element = CallWebAPI.httpGetJson(req)
}
