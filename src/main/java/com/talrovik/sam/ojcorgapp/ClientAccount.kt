package com.talrovik.sam.ojcorgapp

/**
 * Every field starts as zero or an empty string, never null.
 */
class ClientAccount {
    var ClientAccountId = 0
    var FirstName = ""
    var LastName = ""
    var CompanyName = ""
}
