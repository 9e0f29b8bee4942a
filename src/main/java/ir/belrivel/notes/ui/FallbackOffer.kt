/*
 * Immutable value bundling a Uri, an optional byte size and a message.
 */
package ir.belrivel.notes.ui

import android.net.Uri

internal data class FallbackOffer(
    val uri: Uri,
    val sizeBytes: Long?,
    val message: String
)
