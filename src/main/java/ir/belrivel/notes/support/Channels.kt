package ir.belrivel.notes.support

/** The short pitch for each channel. */
fun AppChannel.line(): ChannelLine = when (this) {
    // This when has no else, so a new AppChannel entry will not compile until it gets copy here
    // and in cardCopy.
    AppChannel.Telegram -> ChannelLine(
        title = "ربات تلگرام",
        line = "ویس رو فوروارد کن، یادداشتش رو همون‌جا بگیر",
        action = "باز کردن",
    )
    AppChannel.Bale -> ChannelLine(
        title = "ربات بله",
        line = "ویس بفرست، خلاصه و کارهاش رو بگیر",
        action = "باز کردن",
    )
    // The line is the Web url's host as plain text. Keep it in step with AppChannel.Web.url.
    AppChannel.Web -> ChannelLine(
        title = "وب‌اپ روی کامپیوتر",
        line = "app.notes.example",
        action = "باز کردن",
    )
    // This is the only action that is not an open label. Its card copy uses the same label.
    AppChannel.Extension -> ChannelLine(
        title = "افزونه کروم",
        line = "ضبط جلسه‌های آنلاین روی کامپیوتر",
        action = "فرستادن لینک",
    )
}

/** The copy of the card that suggests the given channel. */
fun cardCopy(channel: AppChannel): ChannelCardCopy = when (channel) {
    // Telegram is what recommendedChannel returns for "direct", so this is the card copy that gets
    // suggested.
    AppChannel.Telegram -> ChannelCardCopy(
        title = "آواژه توی تلگرام هم هست",
        body = "ویس‌هایی که توی تلگرام داری رو به ربات آواژه فوروارد کن، یادداشتش " +
            "توی همین لیست میاد.",
        action = "باز کردن تلگرام",
    )
    AppChannel.Bale -> ChannelCardCopy(
        title = "آواژه توی بله هم هست",
        body = "ویس‌ها رو به ربات آواژه بفرست، خلاصه و کارهاش توی همین لیست میاد.",
        action = "باز کردن بله",
    )
    // The body repeats the Web host too. Change it together with AppChannel.Web.url.
    AppChannel.Web -> ChannelCardCopy(
        title = "آواژه روی کامپیوتر هم هست",
        body = "همین یادداشت‌ها توی app.notes.example هم هست.",
        action = "باز کردن",
    )
    AppChannel.Extension -> ChannelCardCopy(
        title = "جلسه‌های آنلاین رو مستقیم ضبط کن",
        body = "با افزونه‌ی کروم آواژه روی کامپیوتر، صدای جلسه ضبط می‌شه و یادداشتش " +
            "اینجا میاد.",
        action = "فرستادن لینک",
    )
}

/** Only the "direct" billing provider offers the other channels; any other gets none. */
fun channelsFor(billingProvider: String): List<AppChannel> = when (billingProvider) {
    "direct" -> listOf(AppChannel.Telegram, AppChannel.Bale, AppChannel.Web, AppChannel.Extension)
    else -> emptyList()
}

/** The one channel to suggest, derived from the provider. */
fun recommendedChannel(billingProvider: String): AppChannel? =
    channelsFor(billingProvider).firstOrNull()

/** How many ready notes are needed before the channel card is shown. */
const val CHANNEL_CARD_MIN_READY = 3

/**
 * The channel card shows only when it isn't done yet, there is a channel to
 * suggest, enough notes are ready, and the user isn't searching, filtering
 * or selecting.
 */
fun shouldShowChannelCard(
    done: Boolean,
    channel: AppChannel?,
    readyCount: Int,
    searching: Boolean,
    filtered: Boolean,
    selecting: Boolean,
): Boolean =
    !done && channel != null && readyCount >= CHANNEL_CARD_MIN_READY &&
        !searching && !filtered && !selecting
