/*
 * Enumerates the three locked block kinds: table, math and code.
 */
package ir.belrivel.notes.ui.editor

enum class LockedKind { Table, Math, Code }
