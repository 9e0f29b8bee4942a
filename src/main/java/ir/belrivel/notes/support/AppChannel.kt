package ir.belrivel.notes.support

/** An alternative way into the notes besides the app. */
enum class AppChannel(val slug: String, val url: String) {
    /**
     * Telegram is first in channelsFor's "direct" list, so recommendedChannel picks it.
     */
    Telegram("telegram", "https://t.me/notesbot"),
    Bale("bale", "https://ble.ir/notesbot"),
    /**
     * The Web host is repeated as text in its line and card copy.
     */
    Web("web", "https://app.notes.example"),
    Extension("extension", "https://chromewebstore.google.com/detail/EXTENSION_ID"),
}
