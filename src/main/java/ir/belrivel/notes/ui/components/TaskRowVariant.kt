/*
 * Defines the two task-row variants, Flat and Stacked, as plain enum values.
 */
package ir.belrivel.notes.ui.components

enum class TaskRowVariant { Flat, Stacked }
