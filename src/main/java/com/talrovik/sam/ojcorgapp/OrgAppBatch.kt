package com.talrovik.sam.ojcorgapp

import java.util.Date

class OrgAppBatch
{
    var OrgAppBatchId : Int = 0
    var ForOrgId : Int = 0
    var ForOrgLoginId : Int = 0
    var BatchTotal : Double = 0.0
    // Both dates default to null, so callers must handle them being unset.
    var OpenedOn: Date? = null
    var ClosedOn: Date? = null
}
