/*
 * Builds the modal sheet for setting up a mutation run, where the user picks units to break, break
 * kinds, devices and a budget, and then hands a plan and a config to the caller. MutationPanel
 * filters the online devices and remembers one MutationState. The sections in both columns read
 * and write that shared state, so a toggle in one column at once changes the Start button, the
 * plan chip row and the estimate in the other. RunControlsContent turns the state into a RunPlan
 * and a RunConfig only when Start is clicked, and saves the settings first if asked.
 * estimateMinutes turns break count, per-run time and device count into a rough wall time.
 */
package app.mutation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.ui.chrome.GhostActionButton
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.Icon
import ge.devtool.app.ui.chrome.IconDef
import ge.devtool.app.ui.chrome.Pill
import ge.devtool.app.ui.chrome.PillTone
import ge.devtool.app.ui.chrome.PrimaryActionButton
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.ConductorIcons
import ge.devtool.app.ui.chrome.uiId

/**
 * The Run Mutation panel: pick the units and breaks, set a budget, and start
 * the run on the online devices.
 */
@Composable
fun MutationPanel(
    spec: MutationSpec,
    devices: List<ConnectedDevice>,
    device: ConnectedDevice?,
    estimateMs: Long?,
    onStart: (RunPlan, RunConfig) -> Unit,
    onCancel: () -> Unit,
) {
    // Only online devices reach the picker, the plan and the estimates, so an offline device is
    // never listed or counted.
    val online = devices.filter(ConnectedDevice::isOnline)
    // Keyed on spec.id and spec.units, so a new spec or a changed unit list resets every selection
    // and budget field. Changes such as error or isPreparing keep the state. The starting device
    // is the given device if it is online, else the first online one, else null.
    val state = remember(spec.id, spec.units) {
        MutationState(
            settings = spec.settings,
            device?.takeIf(ConnectedDevice::isOnline) ?: online.firstOrNull(),
            unitCount = spec.units.size,
        )
    }
    // The title and subtitle name the target and its kind only when the spec has units; otherwise
    // they fall back to generic flow wording.
    val title =
        if (spec.hasUnits) "Run Mutation · ${spec.targetName}" else "Run Mutation"
    ModalSheet(
        title = title,
        subtitle = if (spec.hasUnits) {
            "Runs the whole ${if (spec.isChain) "chain" else "scenario"} again with one deliberate break per run."
        } else {
            "Runs the flow again with one deliberate break per run."
        },
        width = 680.dp,
        onClose = onCancel,
        actions = { RunControlsContent(state, online, spec, onStart, onCancel) },
        modifier = Modifier.uiId("mutation.start"),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                UnitList(state, spec)
                DevicePicker(state, online)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                BreakList(state)
                BudgetSection(state, online, estimateMs)
            }
        }
    }
}

/** Upper bound for the unit list; scrolls beyond it. */
private val MaxHeight = 220.dp

@Composable
private fun RunControlsContent(
    state: MutationState,
    online: List<ConnectedDevice>,
    spec: MutationSpec,
    onStart: (RunPlan, RunConfig) -> Unit,
    onCancel: () -> Unit,
) {
    // The plan is rebuilt from the current state on each recomposition, and the Start click uses
    // the plan from the same pass as its label.
    val plan = state.plan(online)
    val busy = spec.isDeviceBusy
    // An error message wins over the busy notice. The Remember settings checkbox shows only when
    // neither applies.
    val blocked = spec.error
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (blocked != null) {
            Text(
                blocked,
                color = ConductorChromeTokens.fail,
                fontSize = 11.5.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
        } else if (busy) {
            Text(
                "Another run is using the device. Start when it ends.",
                color = ConductorChromeTokens.warn,
                fontSize = 11.5.sp,
                modifier = Modifier.weight(1f),
            )
        } else {
            // The whole row is the checkbox target. A toggle stores a new settings copy in state
            // rather than changing the old one.
            Row(
                modifier = Modifier.weight(1f).toggleable(
                    value = state.settings.rememberSettings,
                    role = Role.Checkbox,
                ) { state.settings = state.settings.copy(rememberSettings = it) },
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkmark(on = state.settings.rememberSettings)
                Text("Remember settings", color = ConductorChromeTokens.textMuted, fontSize = 12.sp)
            }
        }
        // The chip shows only when the resolver returns text for PlanChip; a null result leaves no
        // chip.
        LocalStringResolver.current(LabelKey.PlanChip)?.let { chip ->
            Pill(chip, PillTone.Indigo, Modifier.uiId("mutation.planChip"))
        }
        GhostActionButton("Cancel", onClick = onCancel)
        Box(Modifier.uiId("mutation.start.go")) {
            // Preparing wins over the device count in the label. On click, selectedUnits is null
            // when every unit is ticked or the spec has none, and holds the ticked indices
            // otherwise.
            PrimaryActionButton(
                label = when {
                    spec.isPreparing -> "Preparing…"
                    plan.canStart -> "Start on ${plan.devices.size} devices"
                    else -> "Start check"
                },
                enabled = state.hasDevices(online) && !busy && !spec.isPreparing,
                onClick = {
                    val settings = state.resolvedSettings()
                    if (settings.rememberSettings) SettingsSaver.save(settings)
                    onStart(
                        plan,
                        settings.toRunConfig(state.selectedTags()).copy(
                            selectedUnits = if (spec.hasUnits && !state.allSelected) state.selectedUnits else null,
                        ),
                    )
                },
            )
        }
    }
}

@Composable
private fun UnitList(state: MutationState, spec: MutationSpec) {
    // The header action flips between selecting and clearing all units, driven by
    // state.allSelected.
    Section(
        title = if (spec.hasUnits) "Units to break" else "Flow",
        actions = {
            Box(
                modifier = Modifier.clickable(role = Role.Button) { state.toggleAll() },
            ) {
                Pill(if (state.allSelected) "Deselect all" else "Select all", PillTone.Neutral)
            }
        },
    )
    SectionCard {
        Column(Modifier.heightIn(max = MaxHeight).verticalScroll(rememberScrollState())) {
            // Units are tracked by list index, not identity, so reordering spec.units changes
            // which units are ticked. The step detail is dropped when stepCount is zero or less.
            spec.units.forEachIndexed { i, unit ->
                if (i > 0) HDivider()
                ToggleRow(
                    label = unit.title,
                    detail = unit.stepCount.takeIf { it > 0 }?.let { "$it steps" },
                    checked = i in state.selectedUnits,
                    onChange = { state.toggleUnit(i) },
                )
            }
        }
    }
    if (spec.hasUnits) {
        // Shown only for specs with units, since a plain flow has nothing left unticked.
        HintRow(ConductorIcons.Info, "Unticked units still run, without breaks")
    }
}

@Composable
private fun BreakList(state: MutationState) {
    SectionLabel("Breaks to try")
    SectionCard {
        // Each toggle flips one flag on a copy of the settings and assigns the copy back, so
        // resolvedSettings and the estimate see the change.
        ToggleRow(
            "Elements", hint = "Hide, dead tap, disable",
            checked = state.settings.breakElements,
            onChange = { state.settings = state.settings.copy(breakElements = !state.settings.breakElements) },
        )
        HDivider()
        ToggleRow(
            "Texts", hint = "Swap app strings",
            checked = state.settings.breakTexts,
            onChange = { state.settings = state.settings.copy(breakTexts = !state.settings.breakTexts) },
        )
        HDivider()
        // Network breaks cannot be chosen yet: the row is fixed unchecked, its onChange does
        // nothing, and it carries a Soon badge.
        ToggleRow(
            "Network", hint = "Errors, wrong values, slow calls",
            checked = false, onChange = {}, badge = "Soon",
        )
    }
}

@Composable
private fun BudgetSection(state: MutationState, online: List<ConnectedDevice>, estimateMs: Long?) {
    SectionLabel("Budget")
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The fields show the raw text kept in state. Parsing it into a count or minutes is left
        // to the update methods, and breakCount returns null when there is no usable value.
        LabeledField(
            label = "Max breaks", value = state.maxBreaksText,
            onChange = state::updateMaxBreaks, suffix = "per flow", modifier = Modifier.weight(1f),
        )
        LabeledField(
            label = "Time limit", value = state.timeLimitText,
            onChange = state::updateTimeLimit, suffix = "min", modifier = Modifier.weight(1f),
        )
    }
    // A startable plan gets the device section with the estimate; otherwise
    // only the single estimate line.
    if (state.plan(online).canStart) {
        DeviceSection(state, online, estimateMs)
    } else {
        EstimateLabel(state.breakCount(), estimateMs)
    }
    HintRow(ConductorIcons.Refresh, "Each run starts from a fresh app launch")
}

@Composable
private fun EstimateLabel(breaks: Int?, estimateMs: Long?) {
    // The run count adds one baseline run to the breaks. For example, 5 breaks and 60_000 ms per
    // run give "About 6 min · up to 6 runs".
    val text = when {
        breaks == null -> "Set how many breaks to try."
        estimateMs == null -> "Up to ${breaks + 1} runs (baseline + breaks)"
        else ->
            "About ${estimateMinutes(breaks, estimateMs)} min · up to ${breaks + 1} runs"
    }
    HintRow(ConductorIcons.Clock, text)
}

/** A small muted icon followed by a one-line hint. */
@Composable
private fun HintRow(icon: IconDef, text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, size = 11.dp, tint = ConductorChromeTokens.textMuted)
        Text(
            text,
            color = ConductorChromeTokens.textMuted,
            fontSize = 11.5.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A toggle row per online device; the ticked ones make the plan. */
@Composable
private fun DevicePicker(state: MutationState, online: List<ConnectedDevice>) {
    SectionLabel("Devices")
    SectionCard {
        online.forEachIndexed { i, d ->
            if (i > 0) HDivider()
            // Devices are matched by id, so a device that reconnects as a new object keeps its
            // tick.
            ToggleRow(d.name, detail = d.platform, checked = d.id in state.deviceIds, onChange = { state.toggleDevice(d) })
        }
    }
}

/** The estimate for a plan over several devices, which share the breaks. */
@Composable
private fun DeviceSection(state: MutationState, online: List<ConnectedDevice>, estimateMs: Long?) {
    // A missing per-run estimate is passed as 0 ms, which the floor in estimateMinutes turns into
    // "About 1 min".
    val devices = state.plan(online).devices.size
    val breaks = state.breakCount()
    val text = when {
        breaks == null -> "Set how many breaks to try."
        else -> "About ${estimateMinutes(breaks, estimateMs ?: 0, devices)} min on $devices devices"
    }
    HintRow(ConductorIcons.Clock, text)
}

/** Rough wall time in minutes: the breaks split into waves of [concurrency]
 *  runs, plus one baseline wave, each [msPerRun] long; at least 1. */
fun estimateMinutes(breaks: Int, msPerRun: Long, concurrency: Int = 1): Long {
    // Ceiling division spreads the breaks over waves of concurrency runs. With 5 breaks on 2
    // devices, (5 + 1) / 2 gives 3 waves.
    val waves = (breaks + concurrency - 1) / concurrency.coerceAtLeast(1)
    // One baseline wave is added, then milliseconds are truncated to whole minutes with a floor of
    // 1. With 3 waves at 90_000 ms, 4 × 90_000 / 60_000 gives 6 minutes.
    return ((waves + 1) * msPerRun / 60_000).coerceAtLeast(1L)
}

/** Builds the run config from the settings and the chosen tags. */
private fun RunSettings.toRunConfig(tags: Set<Tag>): RunConfig = RunConfig(
    maxBreaks = maxBreaks,
    wallClockLimitMs = timeLimitMinutes.takeIf { it > 0 }?.let { it * 60_000L },
    tags = tags,
)
