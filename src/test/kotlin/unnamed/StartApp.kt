package unnamed

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start command: MainActivity on the stand-in apps, printing the texts of each tab. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule(order = 0) val apps = StandInApps()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        for (tab in listOf("Apps", "Exported", "Mine")) {
            compose.onNodeWithText(tab).performClick()
            compose.waitFor { !compose.activity.viewModel().state.value.loading }
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
                .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }
            println("== $tab tab\n" + texts.joinToString("\n"))
        }
    }
}

/** The ViewModel that MainActivity made. */
internal fun MainActivity.viewModel() = ViewModelProvider(this)[AppListViewModel::class.java]

/** Idles the main looper until [condition] holds or about five seconds pass (waitUntil doesn't idle it here). */
internal fun ComposeTestRule.waitFor(condition: () -> Boolean) = repeat(500) {
    if (condition()) return
    waitForIdle()
    Thread.sleep(10)
}
