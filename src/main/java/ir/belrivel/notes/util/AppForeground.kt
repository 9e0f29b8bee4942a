package ir.belrivel.notes.util

/**
 * Process-wide "is the app in the foreground?" flag, updated through [onStarted] and [onStopped].
 * Kept as a `@Volatile` static so it can be read cheaply from any thread at decision time.
 */
object AppForeground {
    @Volatile
    var isForeground: Boolean = false
        /**
         * Writes go only through onStarted and onStopped; everything else can only read.
         */
        private set

    fun onStarted() {
        isForeground = true
    }

    fun onStopped() {
        isForeground = false
    }
}
