/*
 * Defines the Tab enum with five values: Notes, Tasks, Chat, Account and Record.
 */
package ir.belrivel.notes.ui.components

enum class Tab { Notes, Tasks, Chat, Account, Record }
