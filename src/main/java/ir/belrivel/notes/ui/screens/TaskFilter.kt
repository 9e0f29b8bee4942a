/*
 * Three task filter choices, declared in the order Open, Done, All.
 */
package ir.belrivel.notes.ui.screens

enum class TaskFilter { Open, Done, All }
