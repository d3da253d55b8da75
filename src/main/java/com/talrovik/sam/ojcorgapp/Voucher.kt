/*
 * Holds one voucher record with its ids, status, number, value, date and card details.
 */
package com.talrovik.sam.ojcorgapp

import java.util.Date

class Voucher
{
    var FromBookId: Int = 0
    var voucherId: Int = 0
    var GivenToOrgId: Int = 0
    // Nullable, unlike the other ids, so a voucher can have no batch id.
    var processedByBatchId: Int? = null
    var VoucherStatus: Int = 0
    var voucherNo: Int = 0
    var voucherValue: Double = 0.0

    var GivenToOrganization: Organization? = null
    var voucherDate: Date? = null
    var last4Digits: String = ""

    // Nullable, so a voucher can have no card id.
    var throughOJCCardId: Int? = null
    var cardHolderName: String = ""
}
