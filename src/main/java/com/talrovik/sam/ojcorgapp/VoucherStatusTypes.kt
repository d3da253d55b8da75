/*
 * Names the status values a voucher can have, from None to Replaced.
 */
package com.talrovik.sam.ojcorgapp

enum class VoucherStatusTypes{
    None,
    ToPress,
    InStock,
    Client,
    Orgenization,
    Rejected,
    LostBook,
    LostVoucher,
    InHouse,
    Processed,
    Deleted,
    Replaced
}
