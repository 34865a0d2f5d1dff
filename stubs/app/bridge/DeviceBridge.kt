// Stand-in for phones reached over a debug bridge: the device list comes from a text file, and a run plays the
// flow's steps against a plain app that shows every element a step names, with the element's name as its text.
package app.bridge

import app.mutation.Break
import app.mutation.MutationUnit
import ge.devtool.app.model.ConnectedDevice
import java.io.File

class DeviceBridge(private val list: File) {
    /** One device a line: `id|name|platform|online` or `…|offline`. */
    fun devices() = list.readLines().filter(String::isNotBlank).map {
        val (id, name, platform, state) = it.split('|').map(String::trim)
        ConnectedDevice(id, name, platform, state == "online")
    }

    /** Runs the steps in order; [brk] acts only in its own unit. Returns whether every step passed. */
    fun run(device: ConnectedDevice, parts: List<MutationUnit>, brk: Break?): Boolean {
        var stuck = false
        parts.forEachIndexed { unit, part ->
            part.steps.forEach { step ->
                val (action, element) = step.split(' ', limit = 2)
                val kind = brk?.takeIf { it.unit == unit && it.element == element }?.kind
                val visible = kind != "hide"
                val passed = when (action) {
                    "tap" -> visible && kind != "disable"
                    "see" -> visible && kind != "swap"
                    else -> false
                }
                if (stuck || !passed) return false
                if (action == "tap" && kind == "dead tap") stuck = true
            }
        }
        return true
    }
}
