/*
 * Holds an organization's record: its ids, names, tax id, COI and DBA flags, and addresses.
 */
package com.talrovik.sam.ojcorgapp

import java.util.Date

class Organization
{
    var HaveCOI: Boolean = false
    // PreferencesActivity reads this id through MainActivity.orgInfo to load and save settings.
    var orgenizationID: Int = 0
    var DateAccountOpened: Date? = null
    var OrgCheckName: String = ""

    var IsDBA: Boolean = false
    var orgName: String = ""
    var TaxID: String = ""
    // Stays null until assigned, so callers must check it before use.
    var ClientAddresses: MutableList<ClientAddress>? = null
    var DefaultAddress: ClientAddress? = null
    var mainAddress : String = ""
}
