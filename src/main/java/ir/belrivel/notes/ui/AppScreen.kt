package ir.belrivel.notes.ui

/** Screens of the notes app. */
internal enum class AppScreen {
    /**
     * Declaration order sets each ordinal and compareTo result, so reordering changes both.
     */
    Capture,
    Making,
    Library,
    Account,
    Tasks,
    Chat,
    CollectionDetail,
    CollectionsIndex,
    TagsIndex,
    Templates,
    Messages,
    MessageDetail,
}
