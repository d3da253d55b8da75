package com.talrovik.sam.ojcorgapp

import java.util.TimeZone

object Utility {
    // A wall-clock time of the given zone, parsed as if it were the device's, made the real instant.
    fun toUTC(time: Long, from: TimeZone): Long = time - from.getOffset(time)

    fun toLocalTime(time: Long, to: TimeZone): Long = time + to.getOffset(time)
}
