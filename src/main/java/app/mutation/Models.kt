package app.mutation

import androidx.compose.runtime.staticCompositionLocalOf
import ge.devtool.app.model.ConnectedDevice

data class MutationUnit(val title: String, val steps: MutableList<String>) {
    val stepCount get() = steps.size
}

data class MutationSpec(
    val id: Int,
    val targetName: String,
    val isChain: Boolean,
    val units: List<MutationUnit>,
    val settings: RunSettings,
    val isDeviceBusy: Boolean = false,
    val error: String? = null,
    val isPreparing: Boolean = false,
) {
    val hasUnits get() = units.isNotEmpty()

    fun name() = targetName
}

data class RunSettings(
    val rememberSettings: Boolean = false,
    val breakElements: Boolean = true,
    val breakTexts: Boolean = true,
    val maxBreaks: Int = 10,
    val timeLimitMinutes: Int = 0,
)

data class RunConfig(val maxBreaks: Int, val wallClockLimitMs: Long?, val tags: Set<Tag>, val selectedUnits: Set<Int>? = null)

enum class Tag { Elements, Texts }

data class RunPlan(val devices: List<ConnectedDevice>) {
    val canStart get() = devices.size > 1
}

/** One deliberate break: [kind] is hide, dead tap, disable or swap, acting on [element] in unit [unit]. */
data class Break(val unit: Int, val kind: String, val element: String) {
    override fun toString() = "$kind $element"
}

data class RunFilter(val open: List<Break>) {
    companion object {
        fun empty() = RunFilter(emptyList())
    }
}

enum class HistoryTab { RUNS, CHECKS }

data class HistoryState(val runId: String, val tab: HistoryTab, val runs: List<Mutation>)

enum class LabelKey { PlanChip }

val LocalStringResolver = staticCompositionLocalOf<(LabelKey) -> String?> { { null } }
