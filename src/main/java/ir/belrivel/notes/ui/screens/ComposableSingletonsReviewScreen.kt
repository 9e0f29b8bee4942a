/*
 * Keeps composable lambdas in top-level vals, so each read returns the same lambda object. Two
 * forward leave and stay callbacks to LeaveReviewDialog, and one draws UploadReviewScreen with
 * fixed arguments.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.runtime.Composable
import ir.belrivel.notes.ui.capture.Shortfall
import java.io.File

/**
 * `lambda-1` and `lambda-2` have identical bodies. Both pass onLeave and then onStay by position,
 * so LeaveReviewDialog's parameter order must stay the same.
 */
internal val `lambda-1`: @Composable (onLeave: () -> Unit, onStay: () -> Unit) -> Unit = { onLeave, onStay ->
    LeaveReviewDialog(onLeave, onStay)
}

internal val `lambda-2`: @Composable (onLeave: () -> Unit, onStay: () -> Unit) -> Unit = { onLeave, onStay ->
    LeaveReviewDialog(onLeave, onStay)
}

/**
 * All callbacks here are empty, and transcribing is true, so the screen stays in one fixed state.
 */
internal val `lambda-3`: @Composable () -> Unit = {
    UploadReviewScreen(
        audioFile = File("/dev/null"),
        title = "بازبینی ضبط",
        links = ReviewLinks.Record(
            onRerecord = {  },
            onChangeTitle = {  }
        ),
        dots = 2,
        words = 4,
        safetyOn = false,
        punctCount = 10,
        shortfall = Shortfall(deficit = 48, floor = 10),
        pool = 10,
        celebrate = false,
        transcribing = true,
        spaceFully = false,
        backStep = null,
        onSpaceChange = {  },
        onDeleteAsk = {  },
        onSubmit = {  },
        onBack = {  }
    )
}
