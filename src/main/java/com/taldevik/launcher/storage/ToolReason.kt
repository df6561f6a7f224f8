package com.taldevik.launcher.storage

/** Why a tool is kept or may go. */
enum class ToolReason {
  /**
   * Paired with a ToolState on each ToolUsage; both kept and unused reasons.
   */
  DEFAULT_PROTON,
  PROTON,
  FEX_RUNTIME,
  ARM_RUNTIME,
  REDISTRIBUTABLES,
  FEX,
  ANTICHEAT_RUNTIME,
  STEAM_TOOL,
  OLD_RUNTIME,
  X86_PROTON,
  CUSTOM,
  CUSTOM_UNKNOWN,
  X64_CLIENT,
}
