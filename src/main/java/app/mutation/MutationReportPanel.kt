/*
 * Builds the mutation screen's overlays from the view model's state flows: a start panel while a
 * spec is set, actions for the selected mutation while the report is open, a history panel, a
 * read-only past check and a report viewer. Each overlay shows only while its flow holds a
 * non-null value, so several can appear at once. Callbacks are remembered against the view model
 * or navigator so they keep their identity across recompositions. The report viewer keeps an
 * option index per title and reloads its filter when the active title or the retry count changes.
 */
package app.mutation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.ui.chrome.uiId

@Composable
fun MutationReportScreen(
    viewModel: MutationViewModel,
    devices: List<ConnectedDevice>,
    device: ConnectedDevice?,
    estimate: (String) -> Long,
) {
    val spec by viewModel.spec.collectAsState()
    val report by viewModel.selectedMutation.collectAsState()
    val open by viewModel.isReportOpen.collectAsState()
    val history by viewModel.navigator.history.collectAsState()
    val pastCheck by viewModel.navigator.pastCheck.collectAsState()
    val viewingReport by viewModel.navigator.reportTarget.collectAsState()

    // onStart is keyed on the spec too, so a new spec gets a fresh lambda that submits against
    // that spec rather than an earlier one.
    spec?.let { run ->
        MutationPanel(
            spec = run,
            devices = devices,
            device = device,
            estimateMs = estimate(run.name()),
            onStart = remember(viewModel, run) { { plan, config -> viewModel.submit(run, plan, config) } },
            onCancel = remember(viewModel) { viewModel::dismissSpec },
        )
    }

    // Needs both a selected mutation and the open flag; clearing only the flag hides the actions
    // but keeps the selection.
    report?.takeIf { open }?.let { mutation ->
        ReportActions(
            mutation = mutation,
            onConfirm = remember(viewModel) { viewModel::confirmRun },
            onSubmit = remember(viewModel) { viewModel::cancelRun },
            onCancel = remember(viewModel) { viewModel::skipRun },
            onViewHistory = remember(viewModel, mutation) {
                { viewModel.navigator.openHistory(mutation.runId(), mutation.deviceId(), HistoryTab.RUNS) }
            },
            onViewReport = remember(viewModel, mutation) { { viewModel.navigator.openReport(mutation) } },
        )
    }

    history?.let { historyState ->
        HistoryPanel(
            history = historyState,
            onSelectTab = remember(viewModel.navigator) { viewModel.navigator::selectHistoryTab },
            onOpenMutation = remember(viewModel.navigator) { viewModel.navigator::openPastCheck },
            onClose = remember(viewModel.navigator) { viewModel.navigator::closeHistory },
            onOpenRun = remember(viewModel.navigator) { { run -> viewModel.navigator.openRunCoverage(run) } },
            onClearHistory = remember(viewModel.navigator) { viewModel.navigator::clearHistory },
        )
    }

    // Reuses the action panel for an earlier check: confirm and cancel both close it, and submit
    // does nothing.
    pastCheck?.let { mutation ->
        ReportActions(
            mutation = mutation,
            onConfirm = remember(viewModel.navigator) { viewModel.navigator::closePastCheck },
            onSubmit = {},
            onCancel = remember(viewModel.navigator) { viewModel.navigator::closePastCheck },
            onViewReport = remember(viewModel, mutation) { { viewModel.navigator.openReport(mutation) } },
        )
    }

    viewingReport?.let { original ->
        val options = original.options()
        // Keyed on the title, so switching to another report resets the choice to the first
        // option.
        var index by remember(original.title()) { mutableIntStateOf(0) }
        // With zero or one option the original is shown as is; otherwise the index is clamped, so
        // index 3 with two options selects options[1].
        val active = if (options.size <= 1) original else {
            original.selectOption(options[index.coerceIn(options.indices)])
        }
        // Only a successful retry increments this, which forces the load below to run again.
        var retries by remember { mutableIntStateOf(0) }
        // Starts from an empty filter and reruns the load whenever the active title or the retry
        // count changes.
        val filter by produceState(RunFilter.empty(), active.title(), retries) { value = viewModel.runner.loadReport() }
        // retry is passed only while the runner has a pending fix, and fix only when it can apply
        // one; the option picker appears only for more than one option, and picking an entry
        // updates the index.
        ReportView(
            mutation = active,
            log = viewModel.navigator.fileFor(active.title()),
            onClose = remember(viewModel.navigator) { viewModel.navigator::closeReport },
            filter = filter,
            retry = viewModel.runner.pendingFix?.let { remember(viewModel) { { request -> viewModel.runner.execute(request).onSuccess { retries++ } } } },
            fix = if (viewModel.runner.canApplyFix()) viewModel.runner::applyFix else null,
            options = if (options.size > 1) {{ DeviceSection(optionLabels(options), index, { selected -> index = selected }, Modifier.uiId("mutation.report.platform")) }} else null,
        )
    }
}

// Uses the short labels unless two options share one; then the joined details tell them apart.
private fun optionLabels(options: List<MutationOption?>): List<String> {
    // Null options, or null labels, show as "?".
    val labels = options.map { it?.label() ?: "?" }
    // For labels ["Pixel", "Pixel"] there is only one distinct value against two entries, so each
    // entry becomes its own details joined with ", ".
    return if (labels.distinct().size == labels.size) labels
    else options.map { it?.details()?.joinToString(", ") ?: "?" }
}
