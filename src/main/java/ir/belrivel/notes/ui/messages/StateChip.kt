package ir.belrivel.notes.ui.messages

/** چیپ وضعیت نظرسنجی. */
data class StateChip(val text: String, val tone: ChipTone)
