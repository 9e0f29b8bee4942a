/*
 * Enumerates the three list kinds: bullet, numbered and checklist.
 */
package ir.belrivel.notes.ui.editor

enum class ListStyle { Bullet, Numbered, Checklist }
