/*
 * Lists three block styles, each carrying a display label string.
 */
package ir.belrivel.notes.ui.editor

enum class BlockStyle(val label: String) {
    Text("متن"),
    Section("عنوان بخش"),
    Sub("زیرعنوان")
}
