/*
 * Zero-argument callable that captures minutes, an action, an enabled flag, the capture view model
 * and two Compose states.
 */
package ir.belrivel.notes.ui.capture

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class CaptureRouteLambda28(
    val minutes: Int?,
    val action: Function1<*, *>,
    val enabled: Boolean,
    val viewModel: CaptureViewModel,
    val state: State<*>,
    val mutableState: MutableState<*>
) : Function0<Any?> {
    /**
     * Each call passes all six captured values, in their declared order, to the same function and
     * returns its result.
     */
    override fun invoke(): Any? =
        `$r8$lambda$uaAz9BVUMPYUVNblGNKjuMDs86U`(minutes, action, enabled, viewModel, state, mutableState)
}
