/*
 * Builds the user-facing `too_large` text that TakeSender throws, embedding the legacy limit as
 * formatted by formatMegabytes.
 */
@file:JvmName("TakeSenderKt")

package ir.belrivel.notes.upload

import ir.belrivel.notes.util.formatMegabytes

fun tooLargeOnThisNetworkMessage(legacyMaxBytes: Long): String =
    "ارسال این فایل روی این اینترنت ممکن نیست، چون حجمش بیشتر از " +
        "${formatMegabytes(legacyMaxBytes)} مگابایت است. با اینترنت دیگری دوباره امتحان کن یا " +
        "فایل کوچک‌تری انتخاب کن."
