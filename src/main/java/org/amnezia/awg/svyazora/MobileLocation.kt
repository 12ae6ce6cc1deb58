/*
 * Immutable value for one location: a code, a name, and availability and recommendation flags.
 */
package org.amnezia.awg.svyazora

data class MobileLocation(
    val code: String,
    val name: String,
    val available: Boolean,
    val recommended: Boolean,
)
