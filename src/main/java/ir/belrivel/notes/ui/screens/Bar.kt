package ir.belrivel.notes.ui.screens

/**
 * percent is nullable, so every reader must handle a missing value.
 */
private class Bar(val percent: Int?)
