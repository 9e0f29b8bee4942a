/*
 * Holds the capture and messages view models with their state flows and callbacks, and hands them
 * to avajeAppHeader24 each time it is invoked as a (Composer, Int) -> Unit.
 */
package ir.belrivel.notes.ui

import androidx.compose.runtime.Composer
import ir.belrivel.notes.ui.capture.CaptureViewModel
import ir.belrivel.notes.ui.messages.MessagesViewModel
import kotlinx.coroutines.flow.StateFlow

class AvajeAppExternalLambda24(val captureViewModel: CaptureViewModel,
	val captureState: StateFlow<Any?>,
	val onCaptureBack: () -> Unit,
	val captureDraft: StateFlow<Any?>,
	val onCaptureDone: () -> Unit,
	val onCaptureChange: (Any?) -> Unit,
	val messagesViewModel: MessagesViewModel,
	val messagesState: StateFlow<Any?>,
	val onMessagesBack: () -> Unit,
	val messagesDraft: StateFlow<Any?>,
	val onMessagesDone: () -> Unit,
	val onMessagesChange: (Any?) -> Unit,
	val messagesPending: StateFlow<Any?>,
	val onMessagesRefresh: () -> Unit,
	val value0: Int,
	val value1: Int,
	val value2: Int) : Function2<Composer, Int, Unit> {
	override fun invoke(composer: Composer, changed: Int) {
		// Only composer and changed can differ between calls, while the flows, callbacks and three
		// Int values stay as they were at construction and are passed in declaration order.
		avajeAppHeader24(captureViewModel, captureState, onCaptureBack, captureDraft, onCaptureDone, onCaptureChange, messagesViewModel, messagesState, onMessagesBack, messagesDraft, onMessagesDone, onMessagesChange, messagesPending, onMessagesRefresh, value0, value1, value2, composer, changed)
	}
}
