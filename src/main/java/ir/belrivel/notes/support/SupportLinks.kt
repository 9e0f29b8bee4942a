package ir.belrivel.notes.support

/** Telegram first, Bale second. */
val supportChannelOrder: List<SupportChannel> = listOf(SupportChannel.Telegram, SupportChannel.Bale)

/** The account's handle with a leading `@`. */
fun supportHandle(kind: SupportKind): String = "@${kind.handle}"
