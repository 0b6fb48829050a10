/*
 * Launches MainActivity through Robolectric and prints every Compose root's semantics tree to
 * standard output. It asserts nothing, so it passes whenever the launch and the dump don't throw.
 */
package com.example.melvn

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The app's start in its host here (`mvn test -Dtest=Start`, left out of the plain test run):
// Robolectric launches MainActivity as a launcher does, and this prints what its windows show.
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun launch() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Int.MAX_VALUE as the depth prints each tree in full, not cut off.
        println(rule.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
    }
}
