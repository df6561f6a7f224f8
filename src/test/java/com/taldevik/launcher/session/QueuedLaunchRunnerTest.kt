/*
 * Drives QueuedLaunchRunner with a clock, a scheduler and two hold-up flags that the test owns.
 * Runnables the runner posts are collected with their delays and run only when runPosted is
 * called, so each test steps the runner by hand. With blocked set a poke posts nothing at all.
 * With busy set the runner reposts itself after retryMs. Once a launch is started or expires,
 * queue.launch is null.
 */
package com.taldevik.launcher.session

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The front end's play button queues a launch; the runner starts it once nothing stands in the way. */
class QueuedLaunchRunnerTest {
    private var clock = 0L
    private var blocked = false
    private var busy = false
    /**
     * Each post keeps its delay. The cancel lambda removes by identity (===), so cancelling drops
     * exactly that runnable instance.
     */
    private val posted = mutableListOf<Pair<Long, Runnable>>()
    private val started = mutableListOf<String>()
    private val queue = QueuedLaunch<String>(lifetimeMs = 1_000L)
    private val runner = QueuedLaunchRunner(
        queue, { clock }, { blocked }, { busy },
        { delay, r -> posted += delay to r }, { r -> posted.removeAll { it.second === r } },
        { started += it }, retryMs = 500L,
    )

    private fun runPosted() {
        // The pending posts are copied and cleared before running, so anything a runnable posts
        // during this pass waits for the next runPosted.
        val now = posted.toList()
        posted.clear()
        now.forEach { it.second.run() }
    }

    @Test
    fun aQueuedLaunchStartsOnceAndLeavesTheQueue() {
        queue.queue("game", clock)
        runner.poke()
        runPosted()
        assertEquals(listOf("game"), started)
        assertNull(queue.launch)
        runner.poke()
        runPosted()
        assertEquals(1, started.size)
    }

    @Test
    fun blockedWaitsAndBusyRetriesLater() {
        blocked = true
        queue.queue("game", clock)
        runner.poke()
        assertEquals(0, posted.size)

        blocked = false
        busy = true
        runner.poke()
        runPosted()
        // A busy start is not dropped. One retry is posted 500 ms out (retryMs), and nothing
        // starts.
        assertEquals(listOf(500L), posted.map { it.first })
        assertEquals(0, started.size)

        busy = false
        runPosted() // the retry pokes again
        // The second pass runs what the retry's poke posted, and only then does the launch start.
        runPosted()
        assertEquals(listOf("game"), started)
    }

    @Test
    fun anExpiredLaunchIsDropped() {
        queue.queue("game", clock)
        // 5 000 ms after queueing is past the 1 000 ms lifetime given to the queue. The poke then
        // drops the launch instead of starting it, and clears queue.launch.
        clock = 5_000L
        runner.poke()
        runPosted()
        assertEquals(0, started.size)
        assertNull(queue.launch)
    }
}
