/*
 * Keeps the waitlist screen's fixed Persian strings in one object, so the UI reads each one by
 * name.
 */
package ir.belrivel.notes.ui.screens

// Text shown on the chat waitlist screen.
internal object ChatEarlyAccessCopy {
    const val TITLE = "گفتگو"
    const val HEADLINE = "از یادداشت‌هات سؤال بپرس"
    /**
     * A List cannot be a compile-time constant, so this is a plain val, built once when the object
     * is first used.
     */
    val EXAMPLES = listOf(
        "دوز قرص فشار خون چقدر بود؟",
        "اکبر درباره قیمت چی گفت؟",
        "این ترم چه مباحثی گفته شد؟",
    )
    const val BODY = "این بخش هنوز باز نشده. وقتی باز بشه، می‌تونی مثل یک چت از همه یادداشت‌هات بپرسی و جواب رو با ارجاع به یادداشت اصلی ببینی."
    const val EXAMPLES_LABEL = "مثلا:"
    const val JOIN = "می‌خوام زودتر امتحانش کنم"
    const val JOINED = "توی لیست هستی. وقتی باز شد خبرت می‌دیم."
    const val GENERIC_ERROR = "ثبت نشد. اتصال خود را بررسی کن و دوباره تلاش کن."
}
