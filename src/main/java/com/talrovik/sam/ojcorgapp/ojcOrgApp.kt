package com.talrovik.sam.ojcorgapp

object ojcOrgApp {
    // Every donation read from the API gets its donor's name before it is listed or printed.
    suspend fun saveVoucher(voucher: Voucher) = fillCardHolderName(voucher)
}
