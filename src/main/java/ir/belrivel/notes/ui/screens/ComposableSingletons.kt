/*
 * Holds ready-made composable lambdas, grouped under one nested object per screen, so content
 * blocks that capture no state are built once and reused on every recomposition. Each lambda
 * follows the same shape. It decides whether the composer may skip the group, opens a trace
 * section only while tracing is active, emits its content, and then closes the trace section.
 * CaptureScreensKt supplies icons, a fixed-progress ring, a sync status row, a progress bar and a
 * CaptureScreen call. ChatEarlyAccessScreenKt supplies the body of an early-access notice and a
 * list of example questions. The Suppress annotation lets the file reach Compose runtime members
 * that are normally invisible, and it allows the unchecked lambda casts.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package ir.belrivel.notes.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.ui.components.AppIcon
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD

/**
 * The JVM initializes nested Kotlin objects on first access, so each screen's group of lambdas is
 * built only when that group is first read.
 */
object ComposableSingletons {
    /**
     * These lambdas take no parameters from the screen, which is what allows them to live in a
     * static holder instead of being recreated inside each composition.
     */
    object CaptureScreensKt {
        /**
         * Icon slot showing the keep icon at 20 dp. With nothing captured, the lambda ignores the
         * changed flags in int for skipping and jumps to the group end whenever the composer
         * reports skipping.
         */
        internal val lambda_1: (Composer, Int) -> Unit = composableLambdaInstance(
            -1350164567,
            false
        ) { composer: Composer, int: Int ->
            if (composer.skipping) composer.skipToGroupEnd()
            else {
                // The trace calls sit behind isTraceInProgress so they cost nothing when no trace
                // is recording. traceEventStart and traceEventEnd must stay paired in the same
                // branch, or the trace sections become unbalanced.
                if (isTraceInProgress()) {
                    traceEventStart(
                        -1350164567,
                        int,
                        -1,
                        "ir.belrivel.notes.ui.screens.ComposableSingletons\$CaptureScreensKt.lambda-1.<anonymous> (CaptureScreens.kt:93)"
                    )
                }
                AppIcon(AppIcons.keep, 20.dp, null, composer, 48)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        } as (Composer, Int) -> Unit
        /**
         * Icon slot showing the mic icon at 20 dp, with the same skip and trace pattern as
         * lambda_1.
         */
        internal val lambda_2: (Composer, Int) -> Unit = composableLambdaInstance(
            -830540738,
            false
        ) { composer: Composer, int: Int ->
            if (composer.skipping) composer.skipToGroupEnd()
            else {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -830540738,
                        int,
                        -1,
                        "ir.belrivel.notes.ui.screens.ComposableSingletons\$CaptureScreensKt.lambda-2.<anonymous> (CaptureScreens.kt:94)"
                    )
                }
                AppIcon(AppIcons.mic, 20.dp, null, composer, 48)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        } as (Composer, Int) -> Unit
        /**
         * Icon slot showing the retry icon at 18 dp, two dp smaller than the keep and mic icons.
         */
        internal val lambda_3: (Composer, Int) -> Unit = composableLambdaInstance(
            -1685080196,
            false
        ) { composer: Composer, int: Int ->
            if (composer.skipping) composer.skipToGroupEnd()
            else {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -1685080196,
                        int,
                        -1,
                        "ir.belrivel.notes.ui.screens.ComposableSingletons\$CaptureScreensKt.lambda-3.<anonymous> (CaptureScreens.kt:95)"
                    )
                }
                AppIcon(AppIcons.retry, 18.dp, null, composer, 48)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        } as (Composer, Int) -> Unit
        /**
         * Content for a ColumnScope receiver. Unlike the parameterless lambdas, it folds whether
         * the scope instance changed into its own flags before deciding to skip.
         */
        internal val lambda_4: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
            124725852,
            false
        ) { composableSingleton_columnScope: ColumnScope, composer: Composer, int: Int ->
            var changed: Int =
                (if (composer.changed(composableSingleton_columnScope)) 4 else 2) or (int and 8.inv())
            // Worked example: an unchanged scope gives 2, and 2 or (int and 8.inv()) still has low
            // bits 2 when int's bits 0 and 1 are clear, so a skipping composer skips the body. A
            // changed scope gives 4, and 4 and 3 is 0, so the body runs.
            if ((changed and 3) == 2 && composer.skipping) composer.skipToGroupEnd()
            else {
                if (isTraceInProgress()) {
                    // The trace receives the recomputed changed value rather than the raw int.
                    traceEventStart(
                        124725852,
                        changed,
                        -1,
                        "ir.belrivel.notes.ui.screens.ComposableSingletons\$CaptureScreensKt.lambda-4.<anonymous> (CaptureScreens.kt:98)"
                    )
                }
                // Draws the progress ring at a constant two-thirds fill, 40 dp across. All
                // arguments are fixed, so the output never varies between recompositions.
                CircularProgressStroke(
                    progress = 0.6666667f,
                    size = 40.dp,
                    modifier = Modifier,
                    composer = composer,
                    changed = 432,
                    default = 0
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        } as Function3<ColumnScope, Composer, Int, Unit>
        /**
         * Sync row content: a one-line status text in a muted style. Its style is remembered so
         * the colored copy is not rebuilt on every pass.
         */
        internal val lambda_5: (Composer, Int) -> Unit = composableLambdaInstance(
            -926873846,
            false
        ) { composer: Composer, int: Int ->
            if (composer.skipping) composer.skipToGroupEnd()
            else {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -926873846,
                        int,
                        -1,
                        "ir.belrivel.notes.ui.screens.ComposableSingletons\$CaptureScreensKt.lambda-5.<anonymous> (CaptureScreens.kt:214)"
                    )
                }
                // Base style taken from the extra-small type with normal weight and a 20 sp line
                // height. BasicText later receives this uncolored style, and the color arrives
                // separately.
                val tertiary_ = AppType.xs.copy(
                    fontWeight = FontWeight.Normal,
                    lineHeight = 20.sp
                )
                val ink2_ = DirD.ink2
                // The start and end markers bracket exactly the slot read and write below. They
                // must stay balanced around that remembered slot.
                sourceInformationMarkerStart(
                    composer,
                    1157296644,
                    "CC(remember)P(1):Composables.kt#9igjgp"
                )
                val changed_ = composer.changed(tertiary_)
                var rememberedValue = composer.rememberedValue()
                // The colored copy is rebuilt only on first composition, when the slot still holds
                // Composer.Empty, or when composer.changed reports a different tertiary_.
                // Otherwise the stored TextStyle is reused as is.
                if (changed_ || rememberedValue === Composer.Empty) {
                    val value = tertiary_.copy(color = ink2_)
                    composer.updateRememberedValue(value)
                    rememberedValue = value
                }
                sourceInformationMarkerEnd(composer)
                // Publishes the remembered colored style as LocalTextStyle for the nested content.
                // The inner lambda is remembered under key 3024139, so the same instance is handed
                // back across recompositions.
                CompositionLocalProvider(
                    LocalTextStyle provides rememberedValue as TextStyle,
                    rememberComposableLambda(
                        3024139,
                        true,
                        { composer: Composer, int: Int ->
                            if (composer.skipping) composer.skipToGroupEnd()
                            else {
                                if (isTraceInProgress()) {
                                    traceEventStart(
                                        3024139,
                                        int,
                                        -1,
                                        "ir.belrivel.notes.ui.screens.ComposableSingletons\$CaptureScreensKt.lambda-5.<anonymous>.<anonymous> (CaptureScreens.kt:216)"
                                    )
                                }
                                // Renders the literal string on a single line, cut with an
                                // ellipsis when it overflows. The color comes from a ColorProducer
                                // returning ink2_, not from the style passed here.
                                BasicText(
                                    text = "\u0647\u0645\u200c\u06af\u0627\u0645\u200c\u0633\u0627\u0632\u06cc \u067e\u0633 \u0627\u0632 \u0627\u062a\u0635\u0627\u0644",
                                    modifier = Modifier,
                                    onTextLayout = null,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    autoSize = null,
                                    style = tertiary_,
                                    color = ColorProducer { ink2_ },
                                    composer = composer,
                                    changed = 24576,
                                    default = 0
                                )
                                if (isTraceInProgress()) {
                                    traceEventEnd()
                                }
                            }
                        },
                        composer,
                        54
                    ),
                    composer,
                    56
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        } as (Composer, Int) -> Unit
        /**
         * Sync row trailing slot showing a SyncDot fixed to the Pending state.
         */
        internal val lambda_6: (Composer, Int) -> Unit = composableLambdaInstance(
            1643251212,
            false
        ) { composer: Composer, int: Int ->
            if (composer.skipping) composer.skipToGroupEnd()
            else {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1643251212,
                        int,
                        -1,
                        "ir.belrivel.notes.ui.screens.ComposableSingletons\$CaptureScreensKt.lambda-6.<anonymous> (CaptureScreens.kt:219)"
                    )
                }
                SyncDot(SyncState.Pending, composer, 6)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        } as (Composer, Int) -> Unit
        /**
         * A ColumnScope lambda using the same scope-change check as lambda_4, wrapped around a
         * linear bar.
         */
        internal val lambda_7: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
            -960768212,
            false
        ) { composableSingleton_columnScope: ColumnScope, composer: Composer, int: Int ->
            var changed: Int =
                (if (composer.changed(composableSingleton_columnScope)) 4 else 2) or (int and 8.inv())
            if ((changed and 3) == 2 && composer.skipping) composer.skipToGroupEnd()
            else {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -960768212,
                        changed,
                        -1,
                        "ir.belrivel.notes.ui.screens.ComposableSingletons\$CaptureScreensKt.lambda-7.<anonymous> (CaptureScreens.kt:330)"
                    )
                }
                // The progress is a constant 0.7, so the bar always shows the same fill.
                LinearProgressBar(progress = 0.7f, composer = composer, changed = 54)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        } as Function3<ColumnScope, Composer, Int, Unit>
        /**
         * Preview-style entry that renders a whole CaptureScreen. It skips only when int's low two
         * bits equal 2 and the composer is skipping.
         */
        internal val lambda_8: (Composer, Int) -> Unit = composableLambdaInstance(
            614912056,
            false
        ) { obj: Composer, int: Int ->
            val composer: Composer = obj
            // Worked example: with int = 2, 2 and 3 equals 2, so a skipping composer skips the
            // screen. With int = 0 or 3 the comparison fails and the screen is recomposed.
            if ((int and 3) == 2 && composer.skipping) composer.skipToGroupEnd()
            else {
                if (isTraceInProgress()) {
                    traceEventStart(
                        614912056,
                        int,
                        -1,
                        "ir.belrivel.notes.ui.screens.ComposableSingletons\$CaptureScreensKt.lambda-8.<anonymous> (CaptureScreens.kt:347)"
                    )
                }
                // Passes null for every nullable argument, 0 as the second argument and false for
                // the flag.
                CaptureScreen(null, 0, null, null, null, null, null, null, null, false, composer, 0, 1023)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        } as (Composer, Int) -> Unit
    }
    /**
     * Holds the lambdas for the notice column and the examples column of the chat early-access
     * screen.
     */
    object ChatEarlyAccessScreenKt {
        /**
         * Notice body: a circular chat badge followed by a centered title and a longer explanation
         * text.
         */
        internal val lambda_1: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
            748315239,
            false
        ) { columnScope: ColumnScope, composer: Composer, int: Int ->
            var changed: Int = int
            // The scope-change bits are computed only when the caller left bits 1 and 2 of int
            // clear. Otherwise the caller's value is trusted as is.
            if ((changed and 6) == 0) {
                changed = changed or (if (composer.changed(columnScope)) 4 else 2)
            }
            // Worked example: int = 16 with an unchanged scope gives 16 or 2 = 18, and 18 and 19
            // is 18, so a skipping composer skips the body. With int = 0 the value is 2, which
            // never equals 18, so the body always runs.
            if ((changed and 19) == 18 && composer.skipping) composer.skipToGroupEnd()
            else {
                if (isTraceInProgress()) {
                    traceEventStart(
                        748315239,
                        changed,
                        -1,
                        "ir.belrivel.notes.ui.screens.ComposableSingletons\$ChatEarlyAccessScreenKt.lambda-1.<anonymous> (ChatEarlyAccessScreen.kt:116)"
                    )
                }
                // The alignment comes from the ColumnScope, so it only takes effect inside that
                // column. size fixes a 48 dp square before clip and background, so both the circle
                // clip and the weak-accent fill apply to that square.
                val modifier = with(columnScope) { Modifier.align(Alignment.CenterHorizontally) }
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(DirD.accentWeak, CircleShape)
                val center = Alignment.Center
                // Box layout node with the chat icon centered inside
                sourceInformationMarkerStart(composer, 733328855, "CC(Box)P(2,1,3)72@3384L130:Box.kt#2w3rfo")
                // Measure policy that centers its children, with propagateMinConstraints false so
                // the children are not forced to the box's minimum size.
                val policy = maybeCachedBoxMeasurePolicy(center, false)
                sourceInformationMarkerStart(
                    composer,
                    -1323940314,
                    "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh"
                )
                // The key hash, composition locals and materialized modifier are read from the
                // enclosing context before the node starts, because the node's setters below need
                // them.
                val currentCompositeKeyHash = composer.compoundKeyHash
                val currentCompositionLocalMap = composer.currentCompositionLocalMap
                val modifier1 = composer.materializeModifier(modifier)
                val constructor = ComposeUiNode.Constructor
                sourceInformationMarkerStart(
                    composer,
                    -692256719,
                    "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp"
                )
                // invalidApplier is reached only when the composer's applier fails this type
                // check, before any node operation is attempted.
                if (composer.applier !is Applier<*>) {
                    invalidApplier()
                }
                // On first composition a new layout node is created, and on recomposition the
                // existing node is reused. The setters below run in both cases.
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(constructor)
                } else {
                    composer.useNode()
                }
                val updater = Updater<ComposeUiNode>(composer)
                // Updater.set writes a value to the node only when inserting or when the value
                // differs from the last one stored for that slot.
                updater.set(policy, ComposeUiNode.SetMeasurePolicy)
                updater.set(currentCompositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
                val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
                // The key hash is compared by hand against the remembered slot instead of through
                // updater.set. It is pushed to the node only when inserting or when the hash
                // changed.
                if (composer.inserting || composer.rememberedValue() != currentCompositeKeyHash) {
                    composer.updateRememberedValue(currentCompositeKeyHash)
                    composer.apply(currentCompositeKeyHash, setCompositeKeyHash)
                }
                updater.set(modifier1, ComposeUiNode.SetModifier)
                sourceInformationMarkerStart(composer, -2146769399, "C73@3429L9:Box.kt#2w3rfo")
                val scope: BoxScope = BoxScopeInstance
                // The only child of the box: the chat icon at 22 dp in the accent color, centered
                // on the weak-accent circle.
                AppIcon(AppIcons.chat, 22.dp, DirD.accent, null, composer, 438, 8)
                // Closes the content marker, then the node, then the ReusableComposeNode, Layout
                // and Box markers, in reverse order of opening. Reordering endNode or dropping a
                // marker would leave the groups unbalanced.
                sourceInformationMarkerEnd(composer)
                composer.endNode()
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                // Title text: full width, centered, 12 dp below the badge, in the large type
                // raised to 18 sp extra-bold with a 32 sp line height.
                Text(
                    text = "\u0627\u0632 \u06cc\u0627\u062f\u062f\u0627\u0634\u062a\u200c\u0647\u0627\u062a \u0633\u0624\u0627\u0644 \u0628\u067e\u0631\u0633",
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    color = DirD.ink,
                    textAlign = TextAlign.Center,
                    style = AppType.lg.copy(
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Companion.ExtraBold,
                        lineHeight = 32.sp
                    ),
                    composer = composer,
                    changed = 438,
                    changedI = 0,
                    default = 65016
                )
                // Explanation text: full width, centered, 8 dp below the title, in the secondary
                // ink color using small normal-weight type with a roomy 28 sp line height.
                Text(
                    text = "\u0627\u06cc\u0646 \u0628\u062e\u0634 \u0647\u0646\u0648\u0632 \u0628\u0627\u0632 \u0646\u0634\u062f\u0647. \u0648\u0642\u062a\u06cc \u0628\u0627\u0632 \u0628\u0634\u0647\u060c \u0645\u06cc\u200c\u062a\u0648\u0646\u06cc \u0645\u062b\u0644 \u06cc\u06a9 \u0686\u062a \u0627\u0632 \u0647\u0645\u0647 \u06cc\u0627\u062f\u062f\u0627\u0634\u062a\u200c\u0647\u0627\u062a \u0628\u067e\u0631\u0633\u06cc \u0648 \u062c\u0648\u0627\u0628 \u0631\u0648 \u0628\u0627 \u0627\u0631\u062c\u0627\u0639 \u0628\u0647 \u06cc\u0627\u062f\u062f\u0627\u0634\u062a \u0627\u0635\u0644\u06cc \u0628\u0628\u06cc\u0646\u06cc.",
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    color = DirD.ink2,
                    textAlign = TextAlign.Center,
                    style = AppType.sm.copy(
                        fontWeight = FontWeight.Companion.Normal,
                        lineHeight = 28.sp
                    ),
                    composer = composer,
                    changed = 438,
                    changedI = 0,
                    default = 65016
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        } as Function3<ColumnScope, Composer, Int, Unit>
        /**
         * Examples block for a ColumnScope. It never calls composer.changed on the scope and
         * relies only on the caller's flags in int.
         */
        internal val lambda_2: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
            -2069469346,
            false
        ) { columnScope: ColumnScope, composer: Composer, int: Int ->
            if ((int and 17) == 16 && composer.skipping)  composer.skipToGroupEnd()
            else {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -2069469346,
                        int,
                        -1,
                        "ir.belrivel.notes.ui.screens.ComposableSingletons\$ChatEarlyAccessScreenKt.lambda-2.<anonymous> (ChatEarlyAccessScreen.kt:142)"
                    )
                }
                // A semibold label with 4 dp of bottom padding, placed above the list of examples.
                Text(
                    text = "\u0645\u062b\u0644\u0627:",
                    modifier = Modifier.padding(bottom = 4.dp),
                    color = DirD.ink,
                    style = AppType.sm.copy(
                        fontWeight = FontWeight.Companion.SemiBold
                    ),
                    composer = composer,
                    changed = 438,
                    changedI = 0,
                    default = 65528
                )
                // Emits one QuestionBubble per entry of ChatEarlyAccessCopy.EXAMPLES in iteration
                // order. An empty collection leaves only the label.
                for (s in ChatEarlyAccessCopy.EXAMPLES) {
                    QuestionBubble(s, composer, 0)
                }
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        } as Function3<ColumnScope, Composer, Int, Unit>
    }
}
