package ir.belrivel.notes.ui.billing

// مهلت «در انتظار تأیید پرداخت» (۱۵ دقیقه).
private const val PURCHASE_TIMEOUT_MS = 15L * 60L * 1000L

// مهلت اتصال (۲ دقیقه).
private const val CONNECT_TIMEOUT_MS = 120_000L

// پیام وقتی خرید با پلن فعلی کاربر سازگار نیست.
private const val PLAN_NOT_APPLICABLE_MESSAGE =
    "این خرید با پلن فعلی شما سازگار نیست. اگر پرداختی انجام شده، بررسی و رسیدگی می‌شود."
