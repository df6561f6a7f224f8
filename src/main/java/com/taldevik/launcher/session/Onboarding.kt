package com.taldevik.launcher.session

import android.content.Context
import com.taldevik.launcher.R
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.LinuxRuntimeInstaller
import com.taldevik.launcher.runtime.RuntimeInstallService
import kotlinx.coroutines.flow.MutableStateFlow

/** Process-wide first-run setup state: progress, failures and met capabilities of the
 * setup steps, aggregated into one overall bar. */
object Onboarding {
    /**
     * measure counts an indeterminate percent as 0 toward the overall bar.
     */
    data class Progress(val label: String, val percent: Int)  // percent < 0 = indeterminate

    enum class Step { RUNTIME, PROTON, STEAM }

    /** Capabilities already met, per step. */
    data class Facts(val runtime: Boolean = true, val proton: Boolean = true, val steam: Boolean = true)

    enum class State { DONE, ACTIVE, WAITING, FAILED }
    data class Row(val step: Step, val state: State, val label: String?, val percent: Int)

    /** Merged displayed rows: an active report wins over a failure, a failure over a met
     * capability. */
    fun rows(
        active: Map<Step, Progress>,
        failed: Map<Step, String>,
        facts: Facts,
    ): List<Row> = Step.entries.map { step ->
        val done = when (step) {
            Step.RUNTIME -> facts.runtime
            Step.PROTON -> facts.proton
            Step.STEAM -> facts.steam
        }
        val report = active[step]
        when {
            // Precedence is active, then failed, then done, so a running retry hides an older
            // failure.
            report != null -> Row(step, State.ACTIVE, report.label, report.percent)
            failed[step] != null -> Row(step, State.FAILED, failed[step], -1)
            done -> Row(step, State.DONE, null, 100)
            else -> Row(step, State.WAITING, null, -1)
        }
    }

    /** True while some row is not done. */
    fun pending(rows: List<Row>): Boolean = rows.any { it.state != State.DONE }

    /** True during the first run while some step is active and rows are still pending. */
    fun settling(): Boolean =
        firstRun.value && active.value.isNotEmpty() && pending(rows(active.value, failed.value, facts.value))

    /** Capabilities, re-probed by [recheck]. */
    val facts = MutableStateFlow(Facts())

    private const val KEY_FIRST_RUN_DONE = "first_run_done"
    /** Progress of the steps currently running. */
    val active = MutableStateFlow<Map<Step, Progress>>(emptyMap())

    /** Failure message per failed step. */
    val failed = MutableStateFlow<Map<Step, String>>(emptyMap())

    /** Whether the first-run setup is still unfinished. */
    val firstRun = MutableStateFlow(true)

    /** Invoked when a first run in which some step reported progress ends with every
     * step done. */
    @Volatile var onFirstRunReady: (() -> Unit)? = null

    private const val PREFS = "onboarding"

    @Volatile private var appContext: Context? = null

    @Volatile private var worked = false

    /**
     * Must run before steps report. Until then appContext is null, so keepAlive and
     * markFirstRunDone do nothing.
     */
    fun attach(context: Context) {
        appContext = context.applicationContext
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var done = prefs.getBoolean(KEY_FIRST_RUN_DONE, false)
        // Installations that are already ready count as done; persist that once.
        if (!done && runCatching { installedAndReady(context) }.getOrDefault(false)) {
            prefs.edit().putBoolean(KEY_FIRST_RUN_DONE, true).apply()
            done = true
        }
        firstRun.value = !done
    }

    private fun installedAndReady(context: Context): Boolean {
        val tool = ProtonExtras.tools.first { it.id == "taldevik" }
        // Proton counts when it is installed or was declined.
        return LinuxRuntime.isInstalled(context) && !SteamClientPrefetch.pending(context) &&
            (ProtonExtras.declined(context) || ProtonExtras.installedAll(context, tool).isNotEmpty())
    }

    /** Persists the first-run flag; the hook runs only if this first run reported
     * progress (see [worked]). */
    private fun markFirstRunDone() {
        val context = appContext ?: return
        val wasOnboarding = firstRun.value && worked
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_FIRST_RUN_DONE, true).apply()
        firstRun.value = false
        if (wasOnboarding) onFirstRunReady?.invoke()
    }

    /** Release callback of the install service's hold while steps are active. */
    private var hold: (() -> Unit)? = null

    @Synchronized
    private fun keepAlive() {
        val context = appContext ?: return
        val now = active.value
        // Yield to the runtime installer while it is busy; otherwise hold the service and
        // push the aggregate progress.
        val should = now.isNotEmpty() && !LinuxRuntimeInstaller.isBusy()
        // Releases the hold at most once, then clears it, so the next active step takes a new
        // hold.
        if (!should) { hold?.invoke(); hold = null; return }
        if (hold == null) {
            hold = RuntimeInstallService.holdForPackage(
                context, context.getString(R.string.onboarding_title),
            )
        }
        val model = rows(now, failed.value, facts.value)
        RuntimeInstallService.packageProgress(now.values.first().label, overall(model))
    }

    /** Re-probes the capabilities and settles. */
    @Synchronized
    fun recheck(context: Context) {
        val runtime = LinuxRuntime.isInstalled(context)
        // Unlike attach, nothing catches here, so a missing tool id makes recheck throw.
        val mine = ProtonExtras.tools.first { it.id == "taldevik" }
        facts.value = Facts(
            runtime = runtime,
            proton = ProtonExtras.declined(context) ||
                ProtonExtras.installedAll(context, mine).isNotEmpty(),
            steam = runtime && !SteamClientPrefetch.pending(context),
        )
        settle()
    }

    /** Ends the setup once every row is done. */
    @Synchronized
    fun settle() {
        val shown = rows(active.value, failed.value, facts.value)
        if (pending(shown).not()) {
            // Resets the high-water mark so a later round of pending rows starts from its natural
            // value.
            resetProgress()
            markFirstRunDone()
        }
    }

    /** Records progress of a step. */
    @Synchronized
    fun report(step: Step, label: String, percent: Int) {
        // Marks that this process did setup work. Without it, an install that was already complete
        // would fire onFirstRunReady.
        worked = true
        failed.value = failed.value - step  // a retry clears the previous red
        active.value = active.value + (step to Progress(label, percent))
        keepAlive()
    }

    /** Clears a step's progress and failure. */
    @Synchronized
    fun finish(step: Step) {
        active.value = active.value - step
        failed.value = failed.value - step
        keepAlive()
    }

    @Synchronized
    fun fail(step: Step, message: String) {
        active.value = active.value - step
        failed.value = failed.value + (step to message)
        keepAlive()
    }

    /** High-water mark of the aggregate bar while rows are pending. */
    @Volatile private var highWater = 0

    @Synchronized
    internal fun resetProgress() { highWater = 0 }

    /** Aggregate progress, never decreasing while rows are pending; reset once all are done. */
    @Synchronized
    fun overall(rows: List<Row>): Int {
        val natural = measure(rows)
        if (pending(rows).not()) { highWater = 0; return natural }
        // The bar never moves backwards while rows are pending, even if a step falls back from
        // ACTIVE to WAITING or FAILED.
        highWater = maxOf(highWater, natural)
        return highWater
    }

    /** Weighted completion of the rows in percent: runtime 20, Proton 30, Steam 50. */
    internal fun measure(rows: List<Row>): Int {
        val weight = mapOf(Step.RUNTIME to 20, Step.PROTON to 30, Step.STEAM to 50)
        val total = weight.values.sum()
        val full = rows.sumOf { row ->
            val w = weight.getValue(row.step)
            when (row.state) {
                State.DONE -> w
                // For example, runtime done (20), Proton active at 50% (15) and Steam waiting give
                // 35 * 100 / 100 = 35. A negative (indeterminate) percent adds nothing.
                State.ACTIVE -> if (row.percent >= 0) w * row.percent / 100 else 0
                else -> 0
            }
        }
        return full * 100 / total
    }
}
