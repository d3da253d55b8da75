/*
 * Receipt-printing choices; each value is the integer held in
 * OrgAppSettings.printReceiptForSignature.
 */
package com.talrovik.sam.ojcorgapp

enum class PrintReceiptTypes(val value: Int)
{
    NotSet(0),
    DoNOTPrint(1),
    AskByEachDonation(2),
    PrintAllways(3)
}
