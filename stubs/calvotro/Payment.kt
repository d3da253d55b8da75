// Stand-in for the payment device's payment record (com.calvotro.sdk.v3.payments), with the order
// it paid.
package com.calvotro.sdk.v3.payments

import android.os.Parcel
import android.os.Parcelable
import com.calvotro.sdk.v3.order.Order

class Payment(val order: Order) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(order.id)
}
