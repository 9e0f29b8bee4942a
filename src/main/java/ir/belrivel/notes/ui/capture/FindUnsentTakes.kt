package ir.belrivel.notes.ui.capture

import android.app.Application
import ir.belrivel.notes.recording.TakeStore
import java.io.File

/** Unsent recorded takes found by [TakeStore], given the [owned] set. */
internal fun findUnsentTakes(ctx: Application, owned: Set<String>): List<File> =
    TakeStore.scan(ctx, owned)
