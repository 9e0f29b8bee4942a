package ir.belrivel.notes.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holds the toast currently shown, if any. */
class Toaster {
  internal var current by mutableStateOf<ToastMsg?>(null)
  /**
   * A fresh nanoTime id changes current even when the same text repeats.
   */
  fun show(text: String, tick: Boolean = true) { current = ToastMsg(text, tick, System.nanoTime()) }
}
