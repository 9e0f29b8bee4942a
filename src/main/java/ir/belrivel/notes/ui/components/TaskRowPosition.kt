package ir.belrivel.notes.ui.components

/** Whether the row is alone, or first/middle/last within a group. */
enum class TaskRowPosition { Single, First, Middle, Last }
