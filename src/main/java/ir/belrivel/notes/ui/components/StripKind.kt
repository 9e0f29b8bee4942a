/*
 * Declares a public enum of four strip variants: Accent, Soft, Fail and Dash.
 */
package ir.belrivel.notes.ui.components

enum class StripKind { Accent, Soft, Fail, Dash }
