package ir.belrivel.notes.upload

/** Minutes the server refused: how many were needed and how many remain. */
data class RefusedMinutes(val need: Int, val remaining: Int)
