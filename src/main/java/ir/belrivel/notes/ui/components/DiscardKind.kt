/*
 * Enumerates four discard situations; the enum itself carries no data or behavior.
 */
package ir.belrivel.notes.ui.components

enum class DiscardKind {
    Delete,
    ReRecord,
    Exit,
    Leave,
}
