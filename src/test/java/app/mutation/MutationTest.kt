package app.mutation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import app.bridge.DeviceBridge
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class MutationTest {
    private val dir = File("target/flows").apply { deleteRecursively(); mkdirs() }
    private val flow = File(dir, "login.flow").apply { writeText("scenario Login\n# Sign in\ntap email\n# Home\nsee welcome\n") }
    private val bridge = DeviceBridge(File(dir, "devices").apply { writeText("a|Pixel|Android|online\nb|iPhone|iOS|online\nc|Old|Android|offline") })
    private val devices = bridge.devices()
    private val navigator = MutationNavigator(dir)
    private val runner = MutationRunner(flow, bridge, navigator::fileFor)
    private val vm = MutationViewModel(runner, navigator, CoroutineScope(Dispatchers.Default))

    init {
        SettingsSaver.save(RunSettings())
    }

    private fun ComposeUiTest.click(text: String) = onAllNodesWithText(text).onLast().performClick()

    private fun ComposeUiTest.see(text: String) = onNodeWithText(text).assertExists()

    private fun ComposeUiTest.type(field: String, text: String) = onNode(hasSetTextAction() and hasText(field)).performTextReplacement(text)

    private fun ComposeUiTest.await(text: String) =
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.screen() {
        vm.open()
        setContent { MutationReportScreen(vm, devices, devices[0], runner::estimateMs) }
    }

    private fun run(config: RunConfig) = runner.run(runner.spec(RunSettings(), false), RunPlan(devices.take(1)), config)
        .let { it.caught().size to it.survived().size }

    @Test
    fun estimateRoundsWavesUpAddsBaselineAndIsAtLeastOne() {
        assertEquals(6L, estimateMinutes(5, 90_000, 2))
        assertEquals(5L, estimateMinutes(4, 60_000))
        assertEquals(1L, estimateMinutes(0, 1_000))
    }

    @Test
    fun runnerHonoursMaxBreaksTimeLimitTagsAndUnits() {
        val all = setOf(Tag.Elements, Tag.Texts)
        assertEquals(5 to 3, run(RunConfig(10, null, all)))
        assertEquals(3 to 0, run(RunConfig(3, null, all)))
        assertEquals(0 to 0, run(RunConfig(10, 0L, all)))
        assertEquals(4 to 2, run(RunConfig(10, null, setOf(Tag.Elements))))
        assertEquals(1 to 0, run(RunConfig(10, null, setOf(Tag.Texts), setOf(1))))
    }

    @Test
    fun panelPassesUnitsTagsAndBudgetAndSavesSettings() = runComposeUiTest {
        var config: RunConfig? = null
        var cancels = 0
        setContent { MutationPanel(runner.spec(RunSettings(), false), devices, devices[0], 60_000L, { _, c -> config = c }, { cancels++ }) }
        click("Sign in")
        click("Texts")
        click("Network")
        type("Max breaks", "")
        see("Set how many breaks to try.")
        type("Max breaks", "3a")
        see("About 4 min · up to 4 runs")
        type("Time limit", "2")
        click("Remember settings")
        click("Start check")
        assertEquals(RunConfig(3, 120_000L, setOf(Tag.Elements), setOf(1)), config)
        assertEquals(RunSettings(true, true, false, 3, 2), SettingsSaver.load())
        click("Select all")
        click("Start check")
        assertNull(config!!.selectedUnits)
        click("Cancel")
        onNodeWithTag("sheet.close").performClick()
        assertEquals(2, cancels)
    }

    @Test
    fun panelShowsDevicePlanAndStates() = runComposeUiTest {
        var spec by mutableStateOf(runner.spec(RunSettings(), false))
        setContent { MutationPanel(spec, devices, devices[0], 60_000L, { _, _ -> }, {}) }
        onNodeWithText("Old").assertDoesNotExist()
        click("iPhone")
        see("About 6 min on 2 devices")
        see("Start on 2 devices")
        click("iPhone")
        click("Pixel")
        onNodeWithText("Start check").assertIsNotEnabled()
        spec = spec.copy(isDeviceBusy = true)
        see("Another run is using the device. Start when it ends.")
        spec = spec.copy(error = "boom", isPreparing = true)
        see("boom")
        onNodeWithText("Preparing…").assertIsNotEnabled()
    }

    @Test
    fun reportShowsBreaksAndLogThenFixAndRetry() = runComposeUiTest {
        screen()
        click("Start check")
        await("caught 5 of 8")
        click("Report")
        see("survived · swap email")
        onNodeWithText("swap email: survived", substring = true).assertExists()
        await("Still open: swap email, dead tap welcome, disable welcome")
        click("Apply fix")
        assertEquals("scenario Login\n# Sign in\ntap email\nsee email\n# Home\nsee welcome\n", flow.readText())
        onNodeWithText("Apply fix").assertDoesNotExist()
        click("Retry")
        await("Still open: dead tap welcome, disable welcome")
        click("Close")
        assertNull(navigator.reportTarget.value)
        click("Close")
        assertEquals(false, vm.isReportOpen.value)
        assertEquals(5, vm.selectedMutation.value!!.caught().size)
    }

    @Test
    fun historyKeepsConfirmedRunsOfTheDevice() = runComposeUiTest {
        screen()
        click("Start check")
        await("caught 5 of 8")
        val kept = vm.selectedMutation.value!!
        click("Confirm")
        vm.open()
        click("Start check")
        await("caught 5 of 8")
        click("History")
        click("CHECKS")
        click("Login · Pixel · caught 5 of 8")
        click("Discard")
        click("Confirm")
        assertNull(navigator.pastCheck.value)
        click("RUNS")
        click("Run ${kept.runId()} · Login · Pixel")
        assertEquals(kept, navigator.reportTarget.value)
        navigator.closeReport()
        click("Clear")
        onNodeWithText("Run ${kept.runId()} · Login · Pixel").assertDoesNotExist()
        click("Close")
        assertNull(navigator.history.value)
        click("Discard")
        assertNull(vm.selectedMutation.value)
    }

    @Test
    fun twoDevicesGiveOneOptionEach() = runComposeUiTest {
        screen()
        click("iPhone")
        click("Start on 2 devices")
        await("caught 5 of 8")
        click("Report")
        click("iOS")
        see("Report · Login · iPhone")
    }

    @Test
    fun failingBaselineShowsItsMessage() = runComposeUiTest {
        flow.appendText("swipe left\n")
        screen()
        click("Start check")
        await("The flow fails on Pixel before any break.")
    }
}
