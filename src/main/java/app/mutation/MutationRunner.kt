package app.mutation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.bridge.DeviceBridge
import ge.devtool.app.model.ConnectedDevice
import java.io.File

/** Runs a flow file on devices: once as it is, then once per break, and tells caught breaks from survivors. */
class MutationRunner(private val flowFile: File, private val bridge: DeviceBridge, private val log: (String) -> File) {
    private var name = ""
    private var isChain = false
    private var parts by mutableStateOf(emptyList<MutationUnit>())
    private var specs = 0
    private val times = mutableMapOf<String, Pair<Long, Int>>()

    /** The latest result that has survivors. */
    var pendingFix by mutableStateOf<Mutation?>(null)
        private set

    init {
        read()
    }

    private fun read() {
        val lines = flowFile.readLines().map(String::trim).filter(String::isNotEmpty)
        val head = lines.first().split(' ', limit = 2)
        isChain = head[0] == "chain"
        name = head.getOrElse(1) { flowFile.nameWithoutExtension }
        val read = mutableListOf(MutationUnit("", mutableListOf()))
        lines.drop(1).forEach {
            if (it.startsWith("#")) read += MutationUnit(it.removePrefix("#").trim(), mutableListOf()) else read.last().steps += it
        }
        if (read.size > 1 && read[0].steps.isEmpty()) read.removeAt(0)
        parts = read
    }

    fun spec(settings: RunSettings, busy: Boolean): MutationSpec {
        read()
        val units = if (parts.any { it.title.isNotEmpty() }) parts else emptyList()
        return MutationSpec(++specs, name, isChain, units, settings, busy)
    }

    fun estimateMs(name: String) = times[name]?.let { (total, runs) -> total / runs } ?: 0L

    fun run(spec: MutationSpec, plan: RunPlan, config: RunConfig): Mutation {
        val start = System.currentTimeMillis()
        val kinds = listOf("hide", "dead tap", "disable").filter { Tag.Elements in config.tags } +
            listOf("swap").filter { Tag.Texts in config.tags }
        val breaks = parts.flatMapIndexed { u, part ->
            if (config.selectedUnits?.contains(u) == false) return@flatMapIndexed emptyList()
            part.steps.map { it.substringAfter(' ') }.distinct().flatMap { el -> kinds.map { Break(u, it, el) } }
        }.take(config.maxBreaks)
        val runId = start.toString()
        val results = plan.devices.map { d ->
            runOn(d, runId, breaks) { config.wallClockLimitMs?.let { System.currentTimeMillis() - start >= it } == true }
        }
        val first = results.first()
        if (results.size == 1) return keep(first)
        val options = plan.devices.zip(results) { d, m -> MutationOption(d.platform, listOf(d.name, d.id), m) }
        return keep(Mutation(runId, first.deviceId(), first.title(), options, first.caught(), first.survived()))
    }

    /** Runs the baseline and then each break until [over]; one log line a run. */
    private fun runOn(d: ConnectedDevice, runId: String, breaks: List<Break>, over: () -> Boolean): Mutation {
        val title = "$name · ${d.name}"
        val file = log(title).apply { parentFile?.mkdirs() }
        fun once(brk: Break?): Boolean {
            val t = System.currentTimeMillis()
            val passed = bridge.run(d, parts, brk)
            val (total, runs) = times[name] ?: (0L to 0)
            times[name] = total + System.currentTimeMillis() - t to runs + 1
            val outcome = if (brk == null) (if (passed) "passed" else "failed") else if (passed) "survived" else "caught"
            file.appendText("${brk ?: "baseline"}: $outcome\n")
            return passed
        }
        check(once(null)) { "The flow fails on ${d.name} before any break." }
        val (caught, survived) = breaks.asSequence().takeWhile { !over() }.partition { !once(it) }
        return Mutation(runId, d.id, title, emptyList(), caught, survived)
    }

    private fun keep(result: Mutation) = result.also { pendingFix = it.takeIf { m -> m.survived().isNotEmpty() } }

    fun loadReport() = RunFilter(pendingFix?.survived().orEmpty())

    fun canApplyFix() = pendingFix?.survived().orEmpty().any { "see ${it.element}" !in parts[it.unit].steps }

    /** Adds a `see` check of each survivor's element at the end of its unit and writes the flow file back. */
    fun applyFix() {
        val fixed = parts.map { it.copy(steps = it.steps.toMutableList()) }
        pendingFix?.survived()?.forEach { "see ${it.element}".let { check -> fixed[it.unit].steps.run { if (check !in this) add(check) } } }
        val head = "${if (isChain) "chain" else "scenario"} $name"
        flowFile.writeText((listOf(head) + fixed.flatMap { listOfNotNull(it.title.takeIf(String::isNotEmpty)?.let { t -> "# $t" }) + it.steps }).joinToString("\n", postfix = "\n"))
        read()
    }

    /** Runs the request's breaks again on its device. */
    fun execute(request: Mutation): Result<Mutation> = runCatching {
        val d = bridge.devices().first { it.id == request.deviceId() }
        keep(runOn(d, request.runId(), request.caught() + request.survived()) { false })
    }
}
