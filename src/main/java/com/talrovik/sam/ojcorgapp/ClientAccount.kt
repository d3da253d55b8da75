/*
 * Holds a client account's id and its first, last and company names, starting at zero or empty.
 */
package com.talrovik.sam.ojcorgapp

class ClientAccount {
    var clientAccountId = 0
    var firstName = ""
    var lastName = ""
    var companyName = ""
}
