package app.mutation

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MutationViewModel(val runner: MutationRunner, val navigator: MutationNavigator, private val scope: CoroutineScope) {
    val spec = MutableStateFlow<MutationSpec?>(null)
    val selectedMutation = MutableStateFlow<Mutation?>(null)
    val isReportOpen = MutableStateFlow(false)
    private var running = false

    /** Shows the panel with the saved settings; busy while a run goes on. */
    fun open() { spec.value = runner.spec(SettingsSaver.load(), running) }

    fun submit(spec: MutationSpec, plan: RunPlan, config: RunConfig) {
        this.spec.value = spec.copy(isPreparing = true, error = null)
        running = true
        scope.launch {
            val result = runCatching { withContext(Dispatchers.IO) { runner.run(spec, plan, config) } }
            running = false
            result.onSuccess {
                this@MutationViewModel.spec.value = null
                selectedMutation.value = it
                isReportOpen.value = true
            }.onFailure { this@MutationViewModel.spec.value = spec.copy(error = it.message) }
        }
    }

    fun dismissSpec() { spec.value = null }

    fun confirmRun() {
        selectedMutation.value?.let(navigator::keep)
        cancelRun()
    }

    fun cancelRun() {
        selectedMutation.value = null
        skipRun()
    }

    fun skipRun() { isReportOpen.value = false }
}

class MutationNavigator(private val logDir: File) {
    private val kept = mutableListOf<Mutation>()
    val history = MutableStateFlow<HistoryState?>(null)
    val pastCheck = MutableStateFlow<Mutation?>(null)
    val reportTarget = MutableStateFlow<Mutation?>(null)

    fun keep(mutation: Mutation) { kept += mutation }

    /** Opens the kept results of that device. */
    fun openHistory(runId: String, deviceId: String, tab: HistoryTab) {
        history.value = HistoryState(runId, tab, kept.filter { it.deviceId() == deviceId })
    }

    fun selectHistoryTab(tab: HistoryTab) = history.update { it?.copy(tab = tab) }

    fun closeHistory() { history.value = null }

    fun clearHistory() {
        kept.clear()
        history.update { it?.copy(runs = emptyList()) }
    }

    fun openPastCheck(mutation: Mutation) { pastCheck.value = mutation }

    fun closePastCheck() { pastCheck.value = null }

    fun openReport(mutation: Mutation) { reportTarget.value = mutation }

    fun openRunCoverage(run: Mutation) = openReport(run)

    fun closeReport() { reportTarget.value = null }

    fun fileFor(title: String) = File(logDir, "$title.log")
}
