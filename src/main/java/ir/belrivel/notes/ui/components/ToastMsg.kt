package ir.belrivel.notes.ui.components

/** One pending toast. `id` makes back-to-back identical toasts distinct
 *  values. */
data class ToastMsg(val text: String, val tick: Boolean, val id: Long)
