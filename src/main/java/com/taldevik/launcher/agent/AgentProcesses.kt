package com.taldevik.launcher.agent

import android.os.SystemClock
import java.io.File

object AgentProcesses {

    data class Proc(
        val pid: Int,
        val ppid: Int,
        val name: String,     // executable, short
        val args: String,     // full command line
        val seconds: Long,
        val rssKb: Long,
        val cpuPercent: Int,
        val agent: Boolean,   // descends from the turn's pid
    )

    private var lastTicks: Map<Int, Long> = emptyMap()
    private var lastAt = 0L
    private val hz = 100L

    /**
     * Processes owned by this app that run under proot, not counting proot
     * itself. When [turnPid] is set, those descending from it are flagged as
     * agent; agent ones sort first, then by [Proc.seconds].
     */
    @Synchronized
    fun snapshot(turnPid: Int): List<Proc> {
        val me = android.os.Process.myPid()
        val uid = android.os.Process.myUid()
        val stats = HashMap<Int, Stat>()
        val cmds = HashMap<Int, String>()

        for (dir in File("/proc").listFiles() ?: emptyArray()) {
            val pid = dir.name.toIntOrNull() ?: continue
            if (pid == me) continue
            val stat = runCatching { parseStat(File(dir, "stat").readText()) }.getOrNull() ?: continue
            if (!owned(dir, uid)) continue
            stats[pid] = stat
            cmds[pid] = runCatching {
                File(dir, "cmdline").readBytes().toString(Charsets.UTF_8).trimEnd('\u0000')
                    .replace('\u0000', ' ')
            }.getOrDefault("")
        }

        val now = SystemClock.elapsedRealtime()
        val bootTicks = now * hz / 1000
        val wall = (now - lastAt).coerceAtLeast(1)

        // what runs under proot, not proot itself
        val ours = stats.values.filter { s ->
            !isProot(cmds, s.pid) && (cmds[s.pid] ?: "").isNotEmpty() &&
                ancestors(stats, s.pid).any { isProot(cmds, it) }
        }

        val res = ours.map { s ->
            val cmd = cmds[s.pid] ?: ""
            val cpu = lastTicks[s.pid]?.let { prev ->
                (((s.ticks - prev) * 1000 * 100 / hz) / wall).toInt().coerceIn(0, 200 * 4)
            } ?: 0
            Proc(s.pid, s.ppid, cmd.substringBefore(' ').substringAfterLast('/'),
                 cmd, ((bootTicks - s.startTicks) / hz).coerceAtLeast(0),
                 s.rssPages * 4, cpu,
                 agent = turnPid > 0 && ancestors(stats, s.pid).any { it == turnPid })
        }

        lastTicks = stats.mapValues { it.value.ticks }
        lastAt = now
        return res.sortedWith(compareByDescending<Proc> { it.agent }.thenBy { it.seconds })
    }

    private fun isProot(cmds: HashMap<Int, String>, pid: Int): Boolean {
        // When launched through linker64, the binary itself is the second argument.
        val argv = (cmds[pid] ?: "").split(' ')
        val bin = if (argv.first().endsWith("/linker64")) argv.getOrElse(1) { "" }
                  else argv.first()
        return bin.endsWith("proot.so") || bin.endsWith("/proot")
    }

    private fun ancestors(stats: HashMap<Int, Stat>, pid: Int): Sequence<Int> =
        generateSequence(stats[pid]?.ppid) { stats[it]?.ppid }
            .takeWhile { it > 1 }.take(64)

    class Stat(val pid: Int, val ppid: Int, val ticks: Long, val startTicks: Long,
               val rssPages: Long)

    internal fun parseStat(text: String): Stat {
        val pid = text.substringBefore(' ').toInt()
        // comm may hold spaces and parens, so nothing counts before the last one
        val rest = text.substring(text.lastIndexOf(')') + 2).split(' ')
        // rest: state ppid ... utime stime ... starttime vsize rss
        val ppid = rest[1].toInt()
        val ticks = rest[11].toLong() + rest[12].toLong()
        val start = rest[19].toLong()
        val rss = rest[21].toLong()
        return Stat(pid, ppid, ticks, start, rss)
    }

    private fun owned(dir: File, uid: Int): Boolean =
        runCatching { dir.resolve("status").useLines {
            it.first { l -> l.startsWith("Uid:") }.split(Regex("""\s+"""))[1].toInt() == uid
        } }.getOrDefault(false)

    /** Kill pid and every live descendant with SIGKILL, children first. */
    fun killTree(pid: Int) {
        if (pid <= 0) return
        val kids = HashMap<Int, MutableList<Int>>()
        for (dir in File("/proc").listFiles() ?: emptyArray()) {
            val p = dir.name.toIntOrNull() ?: continue
            runCatching { parseStat(dir.resolve("stat").readText()) }.getOrNull()
                ?.let { kids.getOrPut(it.ppid) { mutableListOf() }.add(p) }
        }
        val order = mutableListOf<Int>()
        fun walk(p: Int) { kids[p]?.forEach(::walk); order += p }
        walk(pid)
        order.forEach { runCatching { android.os.Process.sendSignal(it, 9) } }
    }

    /** True while the process has not been reaped. */
    fun alive(pid: Int): Boolean = pid > 0 && File("/proc/$pid").exists()

    /** PIDs of this app's processes whose command line contains [text]. */
    fun find(text: String): List<Int> {
        val uid = android.os.Process.myUid()
        return (File("/proc").listFiles() ?: emptyArray()).mapNotNull { dir ->
            val pid = dir.name.toIntOrNull() ?: return@mapNotNull null
            if (pid == android.os.Process.myPid()) return@mapNotNull null
            val cmd = runCatching { File(dir, "cmdline").readBytes().toString(Charsets.UTF_8)
                .replace('\u0000', ' ') }.getOrDefault("")
            if (text !in cmd || !owned(dir, uid)) null else pid
        }
    }

    /**
     * The pid behind a java.lang.Process: read from its private pid field,
     * else parsed from its toString(); 0 when neither works.
     */
    fun pidOf(process: Process): Int = runCatching {
        val f = process.javaClass.getDeclaredField("pid").apply { isAccessible = true }
        f.getInt(process)
    }.getOrNull() ?: Regex("""pid=(\d+)""").find(process.toString())?.groupValues?.get(1)?.toInt() ?: 0
}
