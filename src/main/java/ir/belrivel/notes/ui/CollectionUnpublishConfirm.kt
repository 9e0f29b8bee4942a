/*
 * Shows a confirm dialog for unpublishing a collection, placed above the bottom inset. On confirm,
 * it hides itself and asks the capture view model to unpublish the collection by its id.
 */
package ir.belrivel.notes.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.ui.capture.CaptureViewModel
import ir.belrivel.notes.ui.components.ConfirmDialog
import ir.belrivel.notes.ui.components.Toaster

/**
 * unpublishing is the dialog's visibility flag. Confirm and dismiss both set it to false, so
 * neither path leaves the dialog showing.
 */
internal class CollectionUnpublishConfirm (val bottomInset: Dp, val model: CaptureViewModel, val collection: ApiClient.Collection, val toaster: Toaster, val unpublishing: MutableState<Boolean>) : @Composable () -> Unit {
	@Composable
	override operator fun invoke() {
		// The bottom padding keeps the box clear of bottomInset while it fills the rest of the
		// screen, with its content anchored at the top start.
		Box(Modifier.fillMaxSize().padding(bottom = bottomInset), contentAlignment = Alignment.TopStart) {
			// The flag is cleared before unpublishCollection is called, so the dialog closes at
			// once instead of waiting for that call.
			ConfirmDialog(title = "لغو انتشار مجموعه؟", message = "صفحه\u200cی عمومی این مجموعه حذف می\u200cشود. صفحه\u200cی هر یادداشت منتشرشده باقی می\u200cماند مگر آن را جداگانه لغو کنید.", confirmLabel = "لغو انتشار", onConfirm = {
				unpublishing.value = false
				model.unpublishCollection(collection.id, {
					// This toast runs only from the callback handed to unpublishCollection, so
					// when it appears depends on that method.
					toaster.show("انتشار مجموعه لغو شد")
				})
			}, onDismiss = {
				unpublishing.value = false
			})
		}
	}
}
