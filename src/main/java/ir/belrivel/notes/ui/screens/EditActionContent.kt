package ir.belrivel.notes.ui.screens

import androidx.compose.runtime.Composable
import ir.belrivel.notes.ui.components.AppIcons

/**
 * Edit action of the note's document section; tapping it runs [onEditDocument].
 */
internal class EditActionContent(private val onEditDocument: () -> Unit) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Reuses the pencil icon shown beside the title. The tap goes straight to onEditDocument.
        SectionAction(text = "ویرایش", icon = AppIcons.edit, onClick = onEditDocument)
    }
}
