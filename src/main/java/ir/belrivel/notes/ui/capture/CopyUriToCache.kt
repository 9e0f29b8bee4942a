/*
 * Copies a uri into a cached File by passing every argument unchanged to the util helper.
 */
package ir.belrivel.notes.ui.capture

import android.content.Context
import android.net.Uri
import java.io.File

private object CopyUriToCache { operator fun invoke(context: Context, uri: Uri, size: Long?, onProgress: (Float) -> Unit, isCancelled: () -> Boolean): File = ir.belrivel.notes.util.copyUriToCache(context, uri, size, onProgress, isCancelled) }
