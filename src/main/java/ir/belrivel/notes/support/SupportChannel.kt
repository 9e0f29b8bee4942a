package ir.belrivel.notes.support

/**
 * urlFor appends the handle with no separator, so each base must end in a slash.
 */
enum class SupportChannel(val slug: String, private val base: String) {
    Telegram("telegram", "https://t.me/"),
    Bale("bale", "https://ble.ir/");

    /** The address of the given account on this messenger. */
    fun urlFor(kind: SupportKind): String = base + kind.handle
}
