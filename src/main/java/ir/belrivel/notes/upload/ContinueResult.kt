/*
 * Lists the three results a continue attempt can report to callers.
 */
package ir.belrivel.notes.upload

enum class ContinueResult { Started, NeedsPlan, NoTail }
