package ir.belrivel.notes.ui

/** The app's one-time, fullscreen info screens. */
internal enum class OneTimeOverlay {
	/** Shown before the notification permission is requested. */
	NotifPriming,

	/** Shown when the user has run out of minutes. */
	OutOfMinutes
}
