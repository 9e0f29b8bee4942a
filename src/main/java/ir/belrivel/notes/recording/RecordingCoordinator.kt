package ir.belrivel.notes.recording

/**
 * Set while [RecordingService] owns a take, from the start command until the take ends, so a
 * second start can't race in before [RecordingSession.active] turns true.
 */
object RecordingCoordinator {
    @Volatile
    var isActive: Boolean = false
        internal set
}
