package com.taldevik.launcher.storage

/** Whether a tool is in use, required or unused. */
enum class ToolState {
  /**
   * Each ToolUsage holds exactly one of these beside its ToolReason.
   */
  IN_USE,
  REQUIRED,
  UNUSED,
}
