package ir.belrivel.notes.analytics

/**
 * Properties of a balance warning event.
 */
data class BalanceWarningProps(
    val surface: String,
    val fileMin: Int,
    val remaining: Int,
    val shortfall: Int,
    val grantMinutes: Int,
    val onGrantOnly: Boolean,
    val copyVariant: String = "default",
)
