/*
 * The note id and optional minutes as rebuilt by PartialContinueStore.read.
 */
package ir.belrivel.notes.ui.capture

data class PendingPartial(val noteId: String, val minutes: Int?)
