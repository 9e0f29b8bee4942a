/*
 * shortfall is need minus remaining, so need 30 and remaining 12 give 18.
 */
package ir.belrivel.notes.ui.capture

data class Shortfall(val need: Int, val remaining: Int) {
    val shortfall get() = need - remaining
}
