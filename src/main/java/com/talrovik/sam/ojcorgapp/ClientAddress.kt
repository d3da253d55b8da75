/*
 * Holds one client address as mutable fields: a numeric type and ids, three address flags, the
 * separate address parts and ready-made full-address strings. Every field starts at zero, false or
 * empty.
 */
package com.talrovik.sam.ojcorgapp

class ClientAddress {
    var AddressType: Int = 0
    var ClientAddressID: Int = 0
    var ForClientID: Int = 0
    var HouseNoNum: Int = 0
    var IsBooksAddress: Boolean = false
    var IsMailingAddress: Boolean = false
    var IsPOBox: Boolean = false
    var AddressTitle: String = ""
    var HouseNoSuffix: String = ""
    var StreetName: String = ""
    var SuiteNo: String = ""
    var City: String = ""
    var State: String = ""
    var PostalCode: String = ""
    var PlusFour: String = ""
    var Country: String = ""
    var FullAddressLine1: String = ""
    var FullAddressLine1_no_suite: String = ""
    var FullAddressLine2: String = ""
    /**
     * Only these two full-address fields are nullable; every other field's type rules out null.
     */
    var FullAddress: String? = ""
    var FullAddressWithName: String? = ""
}
