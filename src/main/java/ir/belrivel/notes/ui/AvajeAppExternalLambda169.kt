/*
 * Packages the full argument list for avajeAppSection169 into one object that can be called later
 * as a (Composer, Int) -> Unit function, so the section can run again with the same inputs.
 */
package ir.belrivel.notes.ui

import androidx.compose.runtime.Composer
import ir.belrivel.notes.support.AppChannel

/**
 * Each constructor parameter is stored as given and is used only by being forwarded in invoke.
 */
class AvajeAppExternalLambda169(val items: List<Any?>,
	val labels: List<Any?>,
	val extras: Map<Any?, Any?>,
	val flagA: Boolean,
	val flagB: Boolean,
	val flagC: Boolean,
	val onAction: () -> Unit,
	val options: List<Any?>,
	val title: String,
	val onBack: () -> Unit,
	val onSelect: (Any?) -> Unit,
	val onRefresh: () -> Unit,
	val onOpen: () -> Unit,
	val onClose: () -> Unit,
	val entries: List<Any?>,
	val onChange: (Any?) -> Unit,
	val onRemove: (Any?) -> Unit,
	val onPair: (Any?, Any?) -> Unit,
	val onLeft: (Any?) -> Unit,
	val onRight: (Any?) -> Unit,
	val onTop: (Any?) -> Unit,
	val rows: List<Any?>,
	val onRow: (Any?) -> Unit,
	val onDone: () -> Unit,
	val channel: AppChannel,
	val onChannel: (Any?) -> Unit,
	val onSend: (Any?) -> Unit,
	val pair: Pair<Any?, Any?>,
	val onPick: (Any?) -> Unit,
	val onDrop: (Any?) -> Unit,
	val subtitle: String,
	val onExtra: () -> Unit,
	val value0: Int,
	val value1: Int,
	val value2: Int,
	val value3: Int,
	val value4: Int,
	val value5: Int) : Function2<Composer, Int, Unit> {
	override fun invoke(composer: Composer, changed: Int) {
		// Arguments go out in the order the constructor declares them, with composer and changed
		// appended last, so reordering either list would mismatch the section's parameters.
		avajeAppSection169(items, labels, extras, flagA, flagB, flagC, onAction, options, title, onBack, onSelect, onRefresh, onOpen, onClose, entries, onChange, onRemove, onPair, onLeft, onRight, onTop, rows, onRow, onDone, channel, onChannel, onSend, pair, onPick, onDrop, subtitle, onExtra, value0, value1, value2, value3, value4, value5, composer, changed)
	}
}
