/*
 * Holds one batch record: the organization and login ids, a total amount, and open and close
 * times, which start as null.
 */
package com.talrovik.sam.ojcorgapp

import java.util.Date

class OrgAppBatch
{
    var orgAppBatchId : Int = 0
    var ForOrgId : Int = 0
    var ForOrgLoginId : Int = 0
    var batchTotal : Double = 0.0
    var openedOn: Date? = null
    var closedOn: Date? = null
}
