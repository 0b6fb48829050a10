package com.example.melvn

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun firstLaunchShowsTheTour() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        rule.onNodeWithText("Welcome to MelVN!").assertExists()
    }
}
