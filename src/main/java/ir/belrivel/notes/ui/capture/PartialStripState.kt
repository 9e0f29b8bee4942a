/*
 * Chosen by partialStripState: a missing tail wins over PlanActive, otherwise Idle.
 */
package ir.belrivel.notes.ui.capture

enum class PartialStripState { Idle, PlanActive, NoTail }
