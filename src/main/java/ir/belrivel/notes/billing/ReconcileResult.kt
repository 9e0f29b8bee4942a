/*
 * Result of one reconcile run, which sweep reads to update its state.
 */
package ir.belrivel.notes.billing

data class ReconcileResult(
    val recovered: List<Recovered> = emptyList(),
    val queried: Boolean = false,
    val resolved: Boolean = false,
)
