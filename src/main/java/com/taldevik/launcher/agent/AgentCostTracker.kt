/*
 * Turns a running session cost into a per-turn cost by subtracting the last total seen.
 */
package com.taldevik.launcher.agent

class AgentCostTracker {
    private var previous = 0.0

    fun reset() {
        previous = 0.0
    }

    fun perTurn(usage: AgentHost.Usage): AgentHost.Usage {
        val running = usage.costUsd
        // A zero total after a positive one passes through unchanged and leaves previous as it
        // was.
        if (running == 0.0 && previous > 0.0) return usage
        // Previous 0.30 and running 0.45 give 0.15, while a running total below previous counts in
        // full.
        val delta = if (running >= previous) running - previous else running
        previous = running
        return usage.copy(costUsd = delta)
    }
}
