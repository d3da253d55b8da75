package com.talrovik.sam.ojcorgapp

/**
 * The organization login that signed in; the batch and charge screens send its id to the API.
 */
class LoginInfo
{
    var orgLoginInfoId: Int = 0
    var forOrgId: Int = 0
}
