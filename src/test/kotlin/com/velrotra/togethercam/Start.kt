package com.velrotra.togethercam

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import org.junit.Test

/**
 * The README's start command, not a test (it asserts nothing, and its name keeps it out of the
 * test run): starts the stub backend and MainActivity as Android starts it, on Robolectric, then
 * prints the stub's address and the text of the screen shown.
 */
class Start : AppHarness() {
    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[${it.text}]") }
            ?: config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()) + children.flatMap { it.texts() }

    @Test
    fun start() {
        rule.waitForIdle()
        println("Stub backend: ${server.url}")
        println("Screen:\n  " + rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().texts().joinToString("\n  "))
    }
}
