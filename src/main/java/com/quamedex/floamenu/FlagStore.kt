/*
 * Holds three process-wide mutable flags: flagOne starts false, while flagTwo and flagThree start
 * true.
 */
package com.quamedex.floamenu

object FlagStore {
    var flagOne: Boolean = false

    var flagTwo: Boolean = true

    var flagThree: Boolean = true
}
