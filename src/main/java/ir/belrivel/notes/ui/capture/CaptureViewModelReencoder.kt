package ir.belrivel.notes.ui.capture

import android.content.Context
import ir.belrivel.notes.util.reencodeMono
import java.io.File

// Re-encodes a recording to mono, reporting progress and polling for cancellation.
internal val reencoder: (Context, File, (Float) -> Unit, () -> Boolean) -> File? = ::reencodeMono
