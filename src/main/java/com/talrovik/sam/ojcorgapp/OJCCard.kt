/*
 * Holds one client card record and derives the card number's last four characters.
 */
package com.talrovik.sam.ojcorgapp

class OJCCard
{
    var OJCCardId = 0
    var forClientId = 0
    var CardNum: String? = null
    var expDate: String? = ""
    var IsActive = false

    var cardHolderName: String = ""

    fun Last4Digits(): String
    {
        // Returns empty when CardNum is null or 10 characters or shorter; a 16-character number
        // returns characters 12 through 15.
        return if (CardNum == null) "" else if (CardNum!!.length > 10) CardNum!!.substring(
            CardNum!!.length - 4,
            CardNum!!.length
        ) else ""
    }
}
