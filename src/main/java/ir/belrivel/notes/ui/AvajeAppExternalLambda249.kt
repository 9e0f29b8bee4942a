/*
 * Captures a note, its related lists, its editing callbacks and its upload status, so that
 * avajeAppSection249 can be called later as a (Composer, Int) -> Unit with exactly those inputs.
 * Nothing here reads or changes the values; the class only stores them and forwards them.
 */
package ir.belrivel.notes.ui

import androidx.compose.runtime.Composer
import ir.belrivel.notes.data.Note
import ir.belrivel.notes.upload.UploadProgress
import ir.belrivel.notes.upload.UploadQueueItem

/**
 * The callbacks take different numbers of arguments: onResize takes four, onMove three and onCopy
 * none. Swapping two of them therefore fails to compile only when their types differ.
 */
class AvajeAppExternalLambda249(val note: Note,
	val tags: List<Any?>,
	val folders: List<Any?>,
	val attachments: List<Any?>,
	val shares: List<Any?>,
	val title: String,
	val onTitle: (Any?, Any?) -> Unit,
	val onBody: (Any?, Any?, Any?) -> Unit,
	val onPin: (Any?) -> Unit,
	val onArchive: (Any?, Any?) -> Unit,
	val onDelete: (Any?, Any?) -> Unit,
	val onColor: (Any?) -> Unit,
	val onFont: (Any?) -> Unit,
	val onSize: (Any?) -> Unit,
	val onAlign: (Any?, Any?) -> Unit,
	val onIndent: (Any?) -> Unit,
	val onMove: (Any?, Any?, Any?) -> Unit,
	val onResize: (Any?, Any?, Any?, Any?) -> Unit,
	val onShare: (Any?, Any?) -> Unit,
	val onCopy: () -> Unit,
	val onCut: () -> Unit,
	val onPaste: () -> Unit,
	val onUndo: () -> Unit,
	val onRedo: (Any?, Any?) -> Unit,
	val onLink: () -> Unit,
	val onLabel: (Any?) -> Unit,
	val onReminder: () -> Unit,
	val onRemind: (Any?, Any?) -> Unit,
	val onMark: () -> Unit,
	val onAttach: (Any?, Any?, Any?) -> Unit,
	val onDetach: () -> Unit,
	val isLocked: Boolean,
	val progress: UploadProgress,
	val isQueued: Boolean,
	val onRetry: () -> Unit,
	val item: UploadQueueItem,
	val isFailed: Boolean,
	val uploadName: String,
	val onUploadDone: (Any?) -> Unit,
	val onUploadError: (Any?, Any?) -> Unit,
	val value0: Int,
	val value1: Int,
	val value2: Int,
	val value3: Int,
	val value4: Int,
	val value5: Int) : Function2<Composer, Int, Unit> {
	override fun invoke(composer: Composer, changed: Int) {
		// Each invoke passes the fields in declaration order, then the six Int values, then
		// composer and changed as the last two arguments.
		avajeAppSection249(note, tags, folders, attachments, shares, title, onTitle, onBody, onPin, onArchive, onDelete, onColor, onFont, onSize, onAlign, onIndent, onMove, onResize, onShare, onCopy, onCut, onPaste, onUndo, onRedo, onLink, onLabel, onReminder, onRemind, onMark, onAttach, onDetach, isLocked, progress, isQueued, onRetry, item, isFailed, uploadName, onUploadDone, onUploadError, value0, value1, value2, value3, value4, value5, composer, changed)
	}
}
