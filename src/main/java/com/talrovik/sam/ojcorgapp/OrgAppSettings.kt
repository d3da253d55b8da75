package com.talrovik.sam.ojcorgapp

class OrgAppSettings
{
    var OrgId : Int = 0
    // Holds a PrintReceiptTypes value: 0 not set, 1 don't print, 2 ask, 3 always.
    var PrintReceiptForSignature : Int = 0
    var UseACH: Boolean = false
    var AutoBatchAt: String = ""
    var ACHRoutingNum: String = ""
    var ACHAccountNum: String = ""
}
