/*
 * Immutable record of slug, url and publishedAt strings; publisherName defaults to null.
 */
package ir.belrivel.notes.data

data class Published(
    val slug: String,
    val url: String,
    val publishedAt: String,
    val publisherName: String? = null,
)
