/*
 * Immutable pair of slug and url strings, compared by value.
 */
package ir.belrivel.notes.data

data class RenamedLink(
    val slug: String,
    val url: String,
)
