/*
 * PUTs the settings JSON to OrgAppSettings and stores the returned pair in the caller's holder.
 */
package com.talrovik.sam.ojcorgapp

import kotlin.jvm.internal.Ref

suspend fun putSettings(result : Ref.ObjectRef<Pair<Boolean, String>>, settingsJsonObject: String)   {
    result.element = CallWebAPI.httpPutJson("OrgAppSettings", settingsJsonObject)
}
