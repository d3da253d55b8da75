package com.talrovik.sam.ojcorgapp

import java.util.Date

class Voucher
{
    var FromBookId: Int = 0
    var VoucherId: Int = 0
    var GivenToOrgId: Int = 0
    // Nullable, unlike the other ids here, which default to 0.
    var ProcessedByBatchId: Int? = null
    var VoucherStatus: Int = 0
    var VoucherNo: Int = 0
    var VoucherValue: Double = 0.0

    var GivenToOrganization: Organization? = null
    var VoucherDate: Date? = null
    var Last4Digits: String = ""

    var ThroughOJCCardId: Int? = null
    var CardHolderName: String = ""
}
