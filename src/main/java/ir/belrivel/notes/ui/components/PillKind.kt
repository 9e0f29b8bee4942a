package ir.belrivel.notes.ui.components

/** Status pill kinds: running, done, failed and muted. Code branching on these covers each value. */
enum class PillKind { Run, Ok, Bad, Muted }
