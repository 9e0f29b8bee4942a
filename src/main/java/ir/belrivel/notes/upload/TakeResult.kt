/*
 * Holds the created record, a path string and a resumed-part count.
 */
package ir.belrivel.notes.upload

import ir.belrivel.notes.net.ApiClient

data class TakeResult(val created: ApiClient.Created, val path: String, val resumedParts: Int)
