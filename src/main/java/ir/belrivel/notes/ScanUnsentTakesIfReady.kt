/*
 * Starts a scan for unsent takes only when the user is both logged in and onboarded, and does
 * nothing otherwise.
 */
package ir.belrivel.notes

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

fun scanUnsentTakesIfReady(activity: MainActivity, loggedIn: State<Boolean>, onboarded: MutableState<Boolean>) {
    if (loggedIn.value && onboarded.value) {
        activity.captureViewModel.scanForUnsentTakes()
    }
}
