/*
 * Enumerates the six kinds a chip can take, Default through Solid.
 */
package ir.belrivel.notes.ui.components

enum class ChipKind { Default, Accent, Ok, Fail, Plain, Solid }
