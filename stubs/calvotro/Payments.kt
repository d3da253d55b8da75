// Stand-in for the payment device's payment classes (com.calvotro.sdk.v3.pay, .payments): what its
// secure card-data and secure-payment screens answer with.
package com.calvotro.sdk.v3.pay

import android.os.Parcel
import android.os.Parcelable

class PaymentRequestCardDetails(val first4: String, val last4: String, val exp: String, val cardholderName: String? = null,
                                val maskedTrack2: String? = null, val cvv: String? = null) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeStringArray(arrayOf(first4, last4, exp, cardholderName, maskedTrack2, cvv))
}
