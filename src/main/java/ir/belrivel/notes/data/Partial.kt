/*
 * Pairs two whole-second counts as a plain value type with structural equality.
 */
package ir.belrivel.notes.data

data class Partial(
    val coveredSec: Int,
    val sourceSec: Int,
)
