package com.taldevik.launcher.agent

import java.io.File

import org.json.JSONObject

/**
 * Build Lab's progress, as the helper writes it to rootfs/root/.cache/dd-lab-build.json.
 * The recorded pid is checked against the live process table, so a build whose runner
 * is gone is reported as dead, not as still running.
 */
data class LabProgress(
    val stage: String,
    val prepare: Boolean,
    /** Per-mille of the whole build. */
    val permille: Int,
    val task: String,
    val done: Int,
    val total: Int,
    val etaSeconds: Int,
    val elapsedSeconds: Int,
    val pid: Int,
) {
    /**
     * Running is decided by the stage alone, so "ready", "failed" and any unknown stage all count
     * as finished.
     */
    val running: Boolean get() = stage in RUNNING
    val failed: Boolean get() = stage == "failed"

    companion object {
        private const val PATH = "root/.cache/dd-lab-build.json"

        // A finished build's result card stays this long; afterwards the card is just gone.
        private const val SHOW_DONE_MS = 60_000L

        private val RUNNING = setOf(
            "checking", "fetching", "sdk", "planning", "building", "packaging",
            // the build is done but the install op is still running: keep the card up
            // until it settles.
            "restarting",
        )

        fun read(rootfs: File): LabProgress? {
            val file = File(rootfs, PATH)
            if (!file.isFile) return null
            // Unreadable or half-written files count as no progress.
            val text = runCatching { file.readText() }.getOrNull() ?: return null
            val p = parse(text) ?: return null
            // A build the helper says is running but the process table says isn't has lost
            // its runner. Report that plainly instead of spinning forever.
            val progress = if (p.running && !AgentProcesses.alive(p.pid)) {
                // Only the install op's restart was left, so the build itself is done.
                if (p.stage == "restarting") p.copy(stage = "ready")
                else p.copy(stage = "failed", task = "stopped")
            } else p
            // Only finished builds age out, timed from the file's last write. A runner found dead
            // after the file has sat a minute is dropped at once instead of being shown as failed.
            if (!progress.running && System.currentTimeMillis() - file.lastModified() >= SHOW_DONE_MS) return null
            return progress
        }

        /**
         * Stop a build. Force-stops the Gradle daemon as well, so a follow-up build does not
         * join the daemon of the one that was killed. Also flips the state file to "failed" so
         * a reopened panel doesn't show a dead build as still running.
         */
        fun cancel(rootfs: File, progress: LabProgress) {
            AgentProcesses.killTree(progress.pid)
            // Every GradleDaemon found is killed, not only the one this build started.
            AgentProcesses.find("GradleDaemon").forEach { AgentProcesses.killTree(it.toInt()) }
            runCatching {
                // Only stage, task and pid are written, so everything else parses to its default.
                // A failed write is ignored because the processes are already gone.
                File(rootfs, PATH).writeText(
                    JSONObject()
                        .put("stage", "failed")
                        .put("task", "stopped")
                        .put("pid", 0)
                        .toString(),
                )
            }
        }

        /**
         * A missing or non-JSON "stage" makes the whole file read as no progress. A missing eta
         * comes back as -1, and any other missing number as 0.
         */
        internal fun parse(json: String): LabProgress? = runCatching {
            val obj = JSONObject(json)
            LabProgress(
                stage = obj.getString("stage"),
                prepare = obj.optString("mode") == "prepare",
                permille = obj.optInt("permille"),
                task = obj.optString("task"),
                done = obj.optInt("done"),
                total = obj.optInt("total"),
                etaSeconds = obj.optInt("eta", -1),
                elapsedSeconds = obj.optInt("elapsed"),
                pid = obj.optInt("pid"),
            )
        }.getOrNull()
    }
}
