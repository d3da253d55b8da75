/*
 * Sends a GET request to subUrl with Fuel and writes either the response JSON text or the
 * failure's message into content.
 */
package com.talrovik.sam.ojcorgapp

import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import kotlin.jvm.internal.Ref

suspend fun fetchJsonContent(subUrl: String, content: Ref.ObjectRef<String>) {
    val (request, response, result)= subUrl.httpGet().responseJson()
    // If the failure has no message, content is set to an empty string.
    content.element = when (result) {
        is Result.Success -> result.get().content
        is Result.Failure -> result.getException().message ?:""
        else -> ""
    }
}
