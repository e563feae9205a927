/*
 * Collects every static field typed `Function2` from the holder classes named in HOLDERS by
 * reflection, casts each one to a no-argument composable, and adds the four named previews. One
 * plain activity is set up once, and each preview is shown in turn by assigning it to a state
 * variable that the content reads. The test then waits for idle, so any failure while composing
 * surfaces with the preview's name.
 */
package com.normeno.finance

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.normeno.finance.ui.theme.NormenoTheme
import java.lang.reflect.Modifier
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Every preview of the tree composes in a plain activity: MainActivityPreviews.kt's four and each
 * composable without a receiver that the ComposableSingletons* holders keep (the parts with a receiver, such as button
 * texts, are composed by the previews and pages that take them).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp")
class PreviewsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun everyPreviewComposes() {
        val held = HOLDERS.flatMap { name ->
            Class.forName("com.normeno.finance.$name").declaredFields
                .filter { Modifier.isStatic(it.modifiers) && it.type == Function2::class.java }
                .map { field -> "$name.${field.name}" to field.apply { isAccessible = true }.get(null) as @Composable () -> Unit }
        }
        // Guards against the lookup finding nothing, which would let the test pass without
        // composing anything.
        assertTrue(held.size > 30)
        val previews = held + listOf<Pair<String, @Composable () -> Unit>>(
            "LoadingStatePreview" to { LoadingStatePreview() },
            "ErrorStatePreview" to { ErrorStatePreview() },
            "SuccessFeedbackPreview" to { SuccessFeedbackPreview() },
            "MainActivityPreview" to { MainActivityPreview() },
        )
        // Held in Compose state, so each assignment recomposes the same content rather than
        // setting up a new activity.
        var shown by mutableStateOf<(@Composable () -> Unit)?>(null)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            // Dynamic color is off, so the theme does not depend on the device's wallpaper colors.
            NormenoTheme(dynamicColor = false) { shown?.invoke() }
        }
        previews.forEach { (name, preview) ->
            shown = preview
            // A failure while composing is rethrown from `waitForIdle` and wrapped with the
            // preview's name.
            runCatching { compose.waitForIdle() }.onFailure { throw AssertionError("$name failed to compose", it) }
        }
    }

    private companion object {
        /**
         * `Class.forName` gets each name after the package prefix; a name with "$" is the binary
         * name of a nested class.
         */
        val HOLDERS = listOf(
            "ComposableSingletons",
            "ui.ComposableSingletons\$EntryEditorKt",
            "ui.ComposableSingletonsComponents",
            "ui.ComposableSingletons\$ChartsKt",
            "ui.ComposableSingletons\$DailyOperationsKt",
            "ui.ComposableSingletonsRetailPageKt",
            "ui.MonthlyRecapPageSingletons",
        )
    }
}
