/*
 * Defines three task-sheet focus values: None, Text and Tags.
 */
package ir.belrivel.notes.ui.components

enum class TaskSheetFocus { None, Text, Tags }
