/*
 * Sends a PUT request with body, or an empty body when it is null, and reports through the two
 * holders whether the status was 2xx and what text to show.
 */
package com.talrovik.sam.ojcorgapp

import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.fuel.httpPut
import kotlin.jvm.internal.Ref

suspend fun putJson(subUrl:String, body :String? , responsIsStatusCodeOk: Ref.BooleanRef,responseValue: Ref.ObjectRef<String>){

    val (_, response, result)= subUrl.httpPut(null).body(body ?: "").responseJson()
    responsIsStatusCodeOk.element=  (response.statusCode in 200..299)
    responseValue.element=
        when {
        responsIsStatusCodeOk.element     ->  result.get().content
            // Statuses 451 and 452 get fixed donor-limit messages, and any other non-2xx status
            // gets an empty string.
            response.statusCode == 451  -> "The amount entered is more then max allowed by the donor"
             response.statusCode == 452  -> "The donor reached the days limit"
             else                           -> ""
        }


}
