/*
 * Closed set of six outcomes; a `when` over it must cover each one.
 */
package ir.belrivel.notes.ui.capture

enum class PartialOutcome { Started, NeedsPlan, NoTail, NotSameFile, HoldFailed, CheckFailed }
