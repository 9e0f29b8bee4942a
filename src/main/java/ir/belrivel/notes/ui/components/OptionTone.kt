/*
 * Declares three constants, Normal, Recommended and Danger, whose ordinals run 0 to 2 in that
 * order.
 */
package ir.belrivel.notes.ui.components

enum class OptionTone {
    Normal,
    Recommended,
    Danger,
}
