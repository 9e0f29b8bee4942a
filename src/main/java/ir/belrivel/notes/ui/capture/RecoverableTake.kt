/*
 * Immutable record pairing a File with a seconds count and a start stamp.
 */
package ir.belrivel.notes.ui.capture

import java.io.File

data class RecoverableTake(
    val file: File,
    val seconds: Int,
    val startedAt: Long,
)
