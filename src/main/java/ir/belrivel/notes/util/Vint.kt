package ir.belrivel.notes.util

/** A decoded variable-length integer: its raw [value] and the [length] of its encoding in bytes. */
internal class Vint(val value: Long, val length: Int)
