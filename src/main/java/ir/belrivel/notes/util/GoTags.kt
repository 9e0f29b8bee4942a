package ir.belrivel.notes.util

/** Prefix that marks a system action masquerading as a tag - `go:` marks an
 *  in-app route. */
const val GO_TAG_PREFIX = "go:"

/** The `go:` action target a tag list encodes, or null. `record` and
 *  `upload` both map to [onRecord]; `account` maps to [onAccount].
 *  Unrecognized targets return null. */
fun routeAction(
  tags: List<String>,
  onRecord: () -> Unit,
  onAccount: () -> Unit,
): (() -> Unit)? = when (tags.firstOrNull { it.startsWith(GO_TAG_PREFIX) }
  ?.removePrefix(GO_TAG_PREFIX)) {
  "record", "upload" -> onRecord
  "account" -> onAccount
  else -> null
}

/** Tags shown to the user - `go:` actions are hidden from the tag list. */
fun visibleTags(tags: List<String>): List<String> =
  tags.filterNot { it.startsWith(GO_TAG_PREFIX) }

/**
 * The tag list to save for an edit session: [edited] as is, plus the first
 * `go:` tag of [original] if [edited] doesn't already hold it.
 */
fun mergeGoTags(edited: List<String>, original: List<String>): List<String> {
  // Only the first go: tag of original is carried over. Any later ones are dropped.
  val go = original.firstOrNull { it.startsWith(GO_TAG_PREFIX) } ?: return edited
  // Appended at the end. If edited already holds a different go: tag, that one comes first and is
  // the one routeAction reads.
  return if (go in edited) edited else edited + go
}
