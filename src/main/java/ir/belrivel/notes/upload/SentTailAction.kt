/*
 * Enum naming three outcomes; it carries no data or logic.
 */
package ir.belrivel.notes.upload

enum class SentTailAction {
    Keep,

    Remove,

    Rearm,
}
