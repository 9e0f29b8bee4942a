/*
 * Wraps a single nullable integer percent in a plain internal class.
 */
package ir.belrivel.notes.ui.screens

internal class Bar(val percent: Int?)
