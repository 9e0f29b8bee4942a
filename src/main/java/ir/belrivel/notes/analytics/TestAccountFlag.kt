/*
 * Decides the test-account flag: an emulator always yields true, otherwise the server's flag
 * passes through, null included. Emulator detection reads android.os.Build in a no-argument
 * overload that forwards to a pure overload, so the checks can run without a device.
 */
package ir.belrivel.notes.analytics

import android.os.Build

/**
 * Resolves is_test_account. Emulators are pinned to true regardless of the
 * server's flag.
 */
object TestAccountFlag {
    /** Emulator → true; otherwise the server's login flag. */
    fun resolve(
        serverFlag: Boolean?,
        isEmulator: Boolean,
    ): Boolean? = if (isEmulator) true else serverFlag

    /**
     * Reads the live Build values and passes them unchanged to the string overload below.
     */
    fun isEmulator(): Boolean =
        isEmulator(
            fingerprint = Build.FINGERPRINT,
            model = Build.MODEL,
            brand = Build.BRAND,
            device = Build.DEVICE,
            product = Build.PRODUCT,
            hardware = Build.HARDWARE,
        )

    /**
     * The well-known emulator build signatures. Returns true only on positive
     * evidence.
     */
    fun isEmulator(
        fingerprint: String,
        model: String,
        brand: String,
        device: String,
        product: String,
        hardware: String,
    ): Boolean {
        // These fingerprint prefix checks are case-sensitive, unlike the emulator substring check
        // beside them.
        if (fingerprint.startsWith("generic") ||
            fingerprint.startsWith("unknown") ||
            fingerprint.contains("emulator", ignoreCase = true)
        ) {
            return true
        }
        // One match is enough; a generic brand counts only if the device is also generic, so brand
        // "generic" with device "herolte" falls through.
        if (model.contains("google_sdk", ignoreCase = true) ||
            model.contains("emulator", ignoreCase = true) ||
            model.contains("Android SDK built for", ignoreCase = true) ||
            model.startsWith("sdk_gphone", ignoreCase = true) ||
            product.startsWith("sdk", ignoreCase = true) ||
            product.contains("google_sdk", ignoreCase = true) ||
            hardware.equals("goldfish", ignoreCase = true) ||
            hardware.equals("ranchu", ignoreCase = true) ||
            (brand.startsWith("generic") && device.startsWith("generic"))
        ) {
            return true
        }

        // No match means the device is treated as real hardware.
        return false
    }
}
