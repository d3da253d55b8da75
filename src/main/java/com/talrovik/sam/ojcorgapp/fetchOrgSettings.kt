/*
 * Writes CallWebAPI.httpGetJson's result for the organisation's app settings into result.
 */
package com.talrovik.sam.ojcorgapp

import kotlin.jvm.internal.Ref

suspend fun fetchOrgSettings(result: Ref.ObjectRef<String>, orgId: Int) {
    result.element = CallWebAPI.httpGetJson("OrgAppSettings/$orgId")
}
