package com.taldevik.launcher.storage

// Top-level storage buckets.
enum class Bucket { GAMES, GAME_DATA, TOOLS, COMPONENTS, STORES, DESKTOP, SYSTEM, TALDEVIK }
