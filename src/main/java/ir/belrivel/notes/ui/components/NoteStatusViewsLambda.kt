/*
 * Stores fifteen values at construction and, on each invoke, passes them unchanged to
 * noteStatusViews, followed by the Composer and Int it was given, and returns that call's result.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.runtime.Composer
import java.io.File

// Restart lambda: calls noteStatusViews again with the captured arguments and the given composer.
class NoteStatusViewsLambda(
    private val flag: Boolean,
    private val text: String,
    private val file: File,
    private val firstAction: () -> Unit,
    private val secondAction: () -> Unit,
    private val thirdAction: () -> Unit,
    private val secondText: String,
    private val fourthAction: () -> Unit,
    private val secondFlag: Boolean,
    private val thirdText: String,
    private val count: Int?,
    private val value: Int,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int,
) : Function2<Composer, Int, Any?> {
    override fun invoke(p0: Composer, p1: Int): Any? {
        // The argument order must match noteStatusViews' parameters. Several share a type (three
        // Strings, four () -> Unit, three Ints), so a swap would still compile yet send values to
        // the wrong slots.
        return noteStatusViews(
            flag,
            text,
            file,
            firstAction,
            secondAction,
            thirdAction,
            secondText,
            fourthAction,
            secondFlag,
            thirdText,
            count,
            value,
            changed,
            changed1,
            defaults,
            p0,
            p1,
        )
    }
}
