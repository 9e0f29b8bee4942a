package ir.belrivel.notes.util

/** Signals that an in-flight re-encode was aborted. */
internal class ReencodeAborted : Exception()
