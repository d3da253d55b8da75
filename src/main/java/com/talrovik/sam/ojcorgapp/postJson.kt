package com.talrovik.sam.ojcorgapp

import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.fuel.httpPost
import kotlin.jvm.internal.Ref

suspend fun postJson(subUrl:String, body :String? , responsIsStatusCodeOk: Ref.BooleanRef,responseValue: Ref.ObjectRef<String>){

    var (_, response, result)= subUrl.httpPost(null).body(body ?:"").responseJson()
    // Only a 2xx status sets the flag true, for example 201 gives true and 404 gives false.
    responsIsStatusCodeOk.element =  (response.statusCode in 200..299)
    // The body is read only after a 2xx status, because get() throws on a failed result.
    responseValue.element = if (responsIsStatusCodeOk.element) result.get().content else ""
}
