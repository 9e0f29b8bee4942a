package ir.belrivel.notes.data

/** Outcome of [moveNote]; [Failed] and [AddedNotRemoved] carry the [error] that stopped it. */
sealed class MoveResult {
    object Moved : MoveResult()
    data class Failed(val error: Exception) : MoveResult()
    data class AddedNotRemoved(val error: Exception) : MoveResult()
}
