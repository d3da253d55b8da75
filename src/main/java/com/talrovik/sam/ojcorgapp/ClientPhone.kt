/*
 * Holds one phone number for a client, with its type, extension, carrier and a default flag.
 */
package com.talrovik.sam.ojcorgapp

class ClientPhone {
    var ClientPhoneNoID: Int = 0
    var ForClientID: Int = 0
    var IsDefault: Boolean = false
    var PhoneType: Int = 0
    var PhoneNo: String = ""
    var Ext: String = ""
    var Carrier: String = ""
}
