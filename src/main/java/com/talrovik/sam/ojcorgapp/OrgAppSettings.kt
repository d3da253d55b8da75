/*
 * Holds an organization's app settings, which PreferencesActivity loads from and sends to the
 * server.
 */
package com.talrovik.sam.ojcorgapp

class OrgAppSettings
{
    var OrgId : Int = 0
    // Holds a PrintReceiptTypes value; the default 0 equals NotSet.
    var printReceiptForSignature : Int = 0
    var useACH: Boolean = false
    var autoBatchAt: String = ""
    var achRoutingNum: String = ""
    var achAccountNum: String = ""
}
