/*
 * Eight style kinds, chosen by name; ordinals follow this declaration order.
 */
package ir.belrivel.notes.ui.components

enum class BtnKind { Primary, Ink, Ghost, Outline, Default, Danger, GhostDanger, DangerSolid }
