/*
 * Pairs a name with a benefit text; being private, it is usable only within this file.
 */
package ir.belrivel.notes.ui.screens

private data class Bought(val name: String, val benefit: String)
