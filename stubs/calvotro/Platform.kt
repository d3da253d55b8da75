// Stand-in for the payment device's SDK (com.calvotro.sdk.util): tells the device apart by
// android.os.Build, and gives the device's merchant account.
package com.calvotro.sdk.util

import android.accounts.Account
import android.content.Context
import android.os.Build

object Platform2 {
    fun isClover(): Boolean = Build.MANUFACTURER == "Calvotro"
}

object Platform {
    fun isCloverFlex(): Boolean = Platform2.isClover() && Build.MODEL.contains("Flex")
}

object CloverAccount {
    fun getAccount(context: Context): Account = Account("merchant", "com.calvotro.account")
}
