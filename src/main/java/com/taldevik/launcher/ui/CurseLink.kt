package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.runtime.CurseForgeApp
import com.taldevik.launcher.runtime.UserApps
import com.taldevik.launcher.runtime.WowAddons
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// One live CurseForge client shared by every addon call made through this link, started on first
// use and retired by close().
class CurseLink(val app: UserApps.App) {
    // The running client's inspector, published once its start reports READY.
    @Volatile private var inspector: String? = null
    // The holder handed to the client's start, passed back to stop() by close().
    @Volatile private var hold: AtomicBoolean? = null
    // Guid per addons path, resolved once while the client is up.
    private val guids = HashMap<String, String>()
    /**
     * Serializes installed() as a whole, client call included, so two reads of one path never both
     * go to the client. It is taken before lock, never inside it.
     */
    private val scanLock = Any()
    // Last read per addons path, tagged with the key it was read for.
    private val scans = HashMap<String, Pair<Any, List<CurseForgeApp.Project>>>()
    // The last answer a change produced per addons path, tagged with the generation it was
    // published under. Taken at most once by the next read.
    private val settled = HashMap<String, Pair<Int, List<CurseForgeApp.Project>>>()
    // A change counter per addons path: only the latest change on a path publishes its answer.
    private val turns = HashMap<String, Int>()
    /**
     * Guards settled and turns together, so the turn check and the publish in change() are one
     * step.
     */
    private val settleLock = Any()
    // Bumped by refresh(); settled answers from an older generation are not handed out.
    var generation by mutableIntStateOf(0)
        private set
    /**
     * Guards establishing the client, guids, and forgetting a gone client.
     */
    private val lock = Any()
    private val work = SupervisorJob()
    @Volatile private var closed = false

    // Invalidate settled answers published before this call.
    fun refresh() { generation += 1 }

    // The projects on disk for the target, read through the link once per key and then filtered
    // to what is actually in the addons folder.
    @Throws(CurseForgeApp.Failure::class, CurseState::class, InterruptedException::class)
    fun installed(context: Context, target: WowAddons.Target, key: Any): List<CurseForgeApp.Project> =
        synchronized(scanLock) {
            // A cached read for the same key wins; a settled answer stays untouched until a read
            // with a different key takes it.
            val projects = scans[target.addOns.path]
                ?.takeIf { it.first == key }?.second
                ?: (settledFor(target) ?: call(context, target) { link ->
                    CurseForgeApp.projects(context, link.inspector, link.guid, rescan = true)
                }).also { scans[target.addOns.path] = key to it; report(target, it) }
            // Filtered on every return, cached or not, so folders deleted since the read drop out.
            CurseForgeApp.onDisk(projects, target.addOns)
        }

    // Curse mark per installed project id, or the last reported ids when the read fails.
    fun marks(context: Context, target: WowAddons.Target, key: Any): Map<String, String?> =
        runCatching { installed(context, target, key).associate { it.id to curseMark(it) } }
            .getOrElse { lastReported(target) }

    // A project's Curse mark: the id of its installed file, by which an update is told apart.
    private fun curseMark(project: CurseForgeApp.Project): String? = project.installedModId.ifEmpty { null }

    // Takes the answer a change published for this target, if it is from the current generation.
    private fun settledFor(target: WowAddons.Target): List<CurseForgeApp.Project>? =
        synchronized(settleLock) {
            // Removed even when stale, so an old generation's answer is dropped rather than kept.
            settled.remove(target.addOns.path)?.takeIf { it.first == generation }?.second
        }

    // Runs one write through the link. Returns false when the block produced no answer; otherwise
    // the answer is published for the next read if no later change on the same path began meanwhile.
    @Throws(CurseForgeApp.Failure::class, CurseState::class, InterruptedException::class)
    fun change(context: Context, target: WowAddons.Target, launch: Boolean = true,
        block: (Linked) -> List<CurseForgeApp.Project>?): Boolean {
        val path = target.addOns.path
        // Clearing first keeps a read during this change from taking an older change's answer.
        val turn = synchronized(settleLock) {
            settled.remove(path)
            ((turns[path] ?: 0) + 1).also { turns[path] = it }
        }
        // A null answer publishes nothing, and the settled answer cleared above stays cleared.
        val projects = call(context, target, launch, block) ?: return false
        synchronized(settleLock) {
            // Changes A (turn 1) and B (turn 2) overlap; if A ends last, turns is 2, so A's answer
            // is dropped.
            if (turns[path] == turn) {
                // Tagged at publish time, so only a refresh() after this point makes it stale.
                settled[path] = generation to projects
                report(target, projects)
            }
        }
        return true
    }

    // Run one call through the link, establishing the client first if needed. Only the
    // establishing is held under the lock.
    @Throws(CurseForgeApp.Failure::class, CurseState::class, InterruptedException::class)
    fun <T> call(context: Context, target: WowAddons.Target, launch: Boolean = true,
        block: (Linked) -> T): T {
        // The block runs outside the lock, so a long call does not hold up others joining.
        val linked = synchronized(lock) { link(context, target, launch) }
        try { return block(linked) } catch (failure: CurseForgeApp.Failure) {
            // A client reported gone is forgotten, but only if it is still the one this call used.
            if (failure.gone) synchronized(lock) {
                // Another call may already have started a fresh client; that one is left alone.
                if (this.inspector == linked.inspector) {
                    this.inspector = null
                    guids.clear()
                    current.compareAndSet(this, null)
                }
            }
            throw failure
        }
    }

    // The running client's inspector and the guid of the target's install in it.
    class Linked(val inspector: String, val guid: String)

    // Join the client that is already up, else start one (only when launch is set).
    @Throws(CurseForgeApp.Failure::class, CurseState::class, InterruptedException::class)
    private fun link(context: Context, target: WowAddons.Target, launch: Boolean): Linked {
        /**
         * Checked again after each step because close() can land at any point.
         */
        if (closed) throw CurseState()
        val joined = inspector
        val join = if (joined != null) joined else {
            if (!launch) throw CurseState()
            // Published before starting so a close() landing during the start can stop it.
            val startHold = AtomicBoolean()
            hold = startHold
            if (closed) throw CurseState()
            val started = CurseForgeApp.start(context, app, startHold)
            when (started.state) {
                CurseForgeApp.Start.READY -> {
                    inspector = started.inspector
                    // A link already closed is not registered as the live one.
                    if (!closed) current.set(this)
                    // READY without an inspector is refused here, leaving inspector null so the
                    // next call starts again.
                    started.inspector ?: throw CurseState()
                }
                CurseForgeApp.Start.BUSY -> throw CurseState(R.string.addons_curse_busy)
                else -> throw CurseState()
            }
        }
        if (closed) throw CurseState()
        /**
         * A failed lookup throws out of getOrPut, so nothing is cached for the path.
         */
        val guid = guids.getOrPut(target.addOns.path) {
            val root = WowAddons.root(target)?.let { AddedGames.guestPath(context, it) }
                ?: throw CurseState()
            val flavor = WowAddons.flavorDir(target)?.let { AddedGames.guestPath(context, it) }
                ?: throw CurseState()
            CurseForgeApp.instance(context, join, root, flavor)
        }
        return Linked(join, guid)
    }

    // Remove the project owning the given folder, as found in a fresh read. Only an already
    // running client is used; no project owning the folder means nothing changes.
    @Throws(CurseForgeApp.Failure::class, CurseState::class, InterruptedException::class)
    fun uninstall(context: Context, target: WowAddons.Target, folder: String): Boolean =
        change(context, target, launch = false) { link ->
            val project = CurseForgeApp.owner(
                CurseForgeApp.onDisk(
                    CurseForgeApp.projects(context, link.inspector, link.guid),
                    target.addOns),
                folder)
            project?.let {
                // A missing project makes the block return null, so change() returns false; a
                // failed uninstall throws.
                CurseForgeApp.uninstall(context, link.inspector, link.guid, it) ?: throw CurseState()
            }
        }

    /**
     * Completes only after the stop launched by close() finishes.
     */
    internal val stopped: Job
        get() = work

    // Retire the client on the link's own scope so it runs to completion after the caller returns.
    fun close(context: Context): Job {
        // Set first so calls racing the close refuse instead of using a client being retired.
        closed = true
        current.compareAndSet(this, null)
        // Read once, so the stop uses the holder present when close() began.
        val hold = hold
        val pass = CoroutineScope(work + Dispatchers.IO).launch {
            if (hold != null) CurseForgeApp.stop(context, app, inspector, hold)
            synchronized(lock) { this@CurseLink.hold = null; inspector = null }
        }
        // The job completes once the stop pass finishes; it accepts no further work.
        work.complete()
        return pass
    }

    companion object {
        // The live link, for screens that do not hold it themselves.
        private val current = AtomicReference<CurseLink>()
        // The last report per addons path, kept beyond the link that read it.
        private val reported = ConcurrentHashMap<String, List<CurseForgeApp.Project>>()

        // Ids of the last reported projects still on disk, or the Curse ids found on disk when
        // nothing was reported for the path.
        fun lastReported(target: WowAddons.Target,
            disk: () -> List<WowAddons.Installed> = { WowAddons.details(target) }): Map<String, String?> =
            reported[target.addOns.path]?.let { CurseForgeApp.onDisk(it, target.addOns).associate { p -> p.id to null } }
                ?: disk().mapNotNull { it.curseId }.associateWith { null }

        // Record a report for the target's addons path.
        internal fun report(target: WowAddons.Target, projects: List<CurseForgeApp.Project>) {
            // Replaces any earlier report for the path.
            reported[target.addOns.path] = projects
        }

        // The live link, or null.
        fun live(): CurseLink? = current.get()
    }

}
