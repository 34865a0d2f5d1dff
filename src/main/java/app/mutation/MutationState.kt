package app.mutation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ge.devtool.app.model.ConnectedDevice
import java.util.prefs.Preferences

/** The panel's choices: units, break flags, devices and the two typed budget fields. */
class MutationState(settings: RunSettings, device: ConnectedDevice?, private val unitCount: Int) {
    var settings by mutableStateOf(settings)
    var selectedUnits by mutableStateOf(allUnits())
        private set
    var deviceIds by mutableStateOf(setOfNotNull(device?.id))
        private set
    var maxBreaksText by mutableStateOf(settings.maxBreaks.toString())
        private set
    var timeLimitText by mutableStateOf(settings.timeLimitMinutes.takeIf { it > 0 }?.toString().orEmpty())
        private set

    val allSelected get() = selectedUnits.size == unitCount

    private fun allUnits() = (0 until unitCount).toSet()

    fun toggleAll() {
        selectedUnits = if (allSelected) emptySet() else allUnits()
    }

    fun toggleUnit(i: Int) {
        selectedUnits = if (i in selectedUnits) selectedUnits - i else selectedUnits + i
    }

    fun toggleDevice(d: ConnectedDevice) {
        deviceIds = if (d.id in deviceIds) deviceIds - d.id else deviceIds + d.id
    }

    fun updateMaxBreaks(text: String) {
        maxBreaksText = text.filter(Char::isDigit)
    }

    fun updateTimeLimit(text: String) {
        timeLimitText = text.filter(Char::isDigit)
    }

    fun breakCount() = maxBreaksText.toIntOrNull()?.takeIf { it > 0 }

    fun resolvedSettings() = settings.copy(
        maxBreaks = breakCount() ?: settings.maxBreaks,
        timeLimitMinutes = timeLimitText.toIntOrNull() ?: 0,
    )

    fun selectedTags() = buildSet {
        if (settings.breakElements) add(Tag.Elements)
        if (settings.breakTexts) add(Tag.Texts)
    }

    fun plan(online: List<ConnectedDevice>) = RunPlan(online.filter { it.id in deviceIds })

    fun hasDevices(online: List<ConnectedDevice>) = plan(online).devices.isNotEmpty()
}

object SettingsSaver {
    private val prefs get() = Preferences.userNodeForPackage(RunSettings::class.java)

    fun save(settings: RunSettings) = with(prefs) {
        putBoolean("remember", settings.rememberSettings)
        putBoolean("elements", settings.breakElements)
        putBoolean("texts", settings.breakTexts)
        putInt("maxBreaks", settings.maxBreaks)
        putInt("timeLimit", settings.timeLimitMinutes)
        flush()
    }

    fun load() = with(prefs) {
        val d = RunSettings()
        RunSettings(
            getBoolean("remember", d.rememberSettings),
            getBoolean("elements", d.breakElements),
            getBoolean("texts", d.breakTexts),
            getInt("maxBreaks", d.maxBreaks),
            getInt("timeLimit", d.timeLimitMinutes),
        )
    }
}
