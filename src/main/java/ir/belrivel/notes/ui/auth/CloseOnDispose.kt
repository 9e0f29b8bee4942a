package ir.belrivel.notes.ui.auth

/**
 * DisposableEffect result that closes [closeable], if any, when the effect
 * leaves the composition.
 */
class CloseOnDispose(
    private val closeable: AutoCloseable?,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        // A null closeable makes disposal a no-op; exceptions from close propagate.
        closeable?.close()
    }
}
