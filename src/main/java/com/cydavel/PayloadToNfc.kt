/*
 * Holds a text string and a read-only flag, matching writeNFCMessage's payload and readOnly
 * arguments.
 */
package com.cydavel

data class PayloadToNfc (
    val text :String,
    val readOnly :Boolean
)
