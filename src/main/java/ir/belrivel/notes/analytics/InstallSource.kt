package ir.belrivel.notes.analytics

import android.content.Context
import android.os.Build

/**
 * Derives the install channel (cafebazaar / myket / play / sideload / other)
 * from the package that installed this app, read once.
 *
 * Reads the installer package only. The derivation ([channelFor]) is pure so it
 * is unit-testable without Android; [resolve] is the only piece that touches
 * PackageManager, and it never throws (an unreadable installer resolves to
 * [UNKNOWN]).
 */
object InstallSource {
    /** The channel when the installer could not be read. */
    const val UNKNOWN = "unknown"

    private const val PKG_CAFEBAZAAR = "com.farsitel.bazaar"
    private const val PKG_MYKET = "ir.mservices.market"
    private const val PKG_PLAY = "com.android.vending"

    /** Installer packages that mean "sideloaded, not from a store". */
    private val SIDELOAD_PACKAGES =
        setOf(
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.miui.packageinstaller",
        )

    /**
     * Volatile but not locked. Two threads resolving at once both compute the same value, so the
     * race does no harm.
     */
    @Volatile private var cached: String? = null

    /** Maps an installer package to the channel tag. Pure — no Android. */
    fun channelFor(installer: String?): String =
        when {
            // No installer reported counts as sideloaded.
            installer.isNullOrBlank() -> "sideload"
            installer == PKG_CAFEBAZAAR -> "cafebazaar"
            installer == PKG_MYKET -> "myket"
            installer == PKG_PLAY -> "play"
            // These checks come after the store checks, so a store package can never be counted as
            // sideloaded.
            installer in SIDELOAD_PACKAGES -> "sideload"
            // An unmapped installer is passed through, truncated.
            else -> "other:${installer.take(64)}"
        }

    /** Resolves and caches the channel once. Never throws. */
    fun resolve(context: android.content.Context): String {
        cached?.let { return it }
        // Any throw from PackageManager gives UNKNOWN. That value is cached as well, so the read
        // is not attempted again this process.
        val channel = runCatching { channelFor(readInstaller(context)) }.getOrDefault(UNKNOWN)
        cached = channel
        return channel
    }

    /** The resolved channel, or [UNKNOWN] before [resolve] has run. */
    fun getChannel(): String = cached ?: UNKNOWN

    @Suppress("DEPRECATION") // getInstallerPackageName is the pre-30 fallback.
    private fun readInstaller(context: android.content.Context): String? {
        val pm = context.packageManager
        val pkg = context.packageName
        // API 30 and above use getInstallSourceInfo. Older releases fall back to the deprecated
        // per-package call.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pm.getInstallSourceInfo(pkg).installingPackageName
        } else {
            pm.getInstallerPackageName(pkg)
        }
    }
}
