package com.talrovik.sam.ojcorgapp

import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.fuel.httpPost
import kotlin.jvm.internal.Ref

suspend fun postJson(subUrl:String, body :String? , responsIsStatusCodeOk: Ref.BooleanRef,responseValue: Ref.ObjectRef<String>){

    var (_, response, result)= subUrl.httpPost(null).body(body ?:"").responseJson()
    // Only a 2xx status sets the flag true, for example 201 gives true and 404 gives false.
    responsIsStatusCodeOk.element =  (response.statusCode in 200..299)
    // This reads the body even when the status is not 2xx, and get() throws if the result is a
    // failure.
    responseValue.element = result.get().content
}
