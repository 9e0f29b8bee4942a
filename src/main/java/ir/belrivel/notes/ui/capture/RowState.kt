/*
 * Four row states; a `when` over RowState must handle all of them.
 */
package ir.belrivel.notes.ui.capture

enum class RowState { Done, Active, Waiting, Failed }
