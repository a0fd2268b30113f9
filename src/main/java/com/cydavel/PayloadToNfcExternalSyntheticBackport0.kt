/*
 * Declares an empty internal class with no members or behavior.
 */
package com.cydavel

internal class PayloadToNfcExternalSyntheticBackport0
