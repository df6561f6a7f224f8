package com.taldevik.launcher.agent

import android.content.Context
import com.taldevik.launcher.core.Downloader
import com.taldevik.launcher.core.FileUtils
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File
import org.json.JSONObject

/**
 * The agent's tools: tool (MCP) servers, kept in the guest's `/root/.config/taldevik/mcp-servers.json`
 * from which each harness is configured, and skills, folders with a `SKILL.md` in every harness's
 * skills folder.
 */
object AgentTools {
    private const val SERVERS = "root/.config/taldevik/mcp-servers.json"
    private const val SKILL_FILE = "SKILL.md"

    /** A tool server: [target] is its command line or URL; [account] servers come with a sign-in and can't be removed here. */
    data class Server(val name: String, val target: String, val status: String, val account: Boolean)

    data class Skill(val name: String, val description: String)

    /** [ok] and a message for the user. */
    data class Result(val ok: Boolean, val message: String)

    private val NAME = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,63}")

    private fun serversFile(context: Context) = File(LinuxRuntime.rootDir(context), SERVERS)

    private fun readServers(context: Context): JSONObject =
        FileUtils.readString(serversFile(context))?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()

    fun servers(context: Context): List<Server> {
        val json = readServers(context)
        return json.keys().asSequence().mapNotNull { name ->
            val entry = json.optJSONObject(name) ?: return@mapNotNull null
            Server(
                name,
                entry.optString("target"),
                if (entry.optBoolean("enabled", true)) "enabled" else "disabled",
                entry.optBoolean("account"),
            )
        }.sortedBy { it.name.lowercase() }.toList()
    }

    fun add(context: Context, name: String, target: String): Result {
        val n = name.trim()
        val t = target.trim()
        if (!NAME.matches(n)) return Result(false, "A server name takes letters, digits, '.', '_' and '-'.")
        if (t.isEmpty()) return Result(false, "The server needs a command or an address.")
        if (!LinuxRuntime.hasRootfs(context)) return Result(false, "Install the Linux runtime first.")
        val json = readServers(context)
        if (json.optJSONObject(n)?.optBoolean("account") == true) return Result(false, "$n comes with a sign-in.")
        json.put(n, JSONObject().put("target", t).put("enabled", true))
        return if (FileUtils.writeString(serversFile(context), json.toString(2))) Result(true, "Added $n.")
        else Result(false, "Could not save the servers.")
    }

    fun remove(context: Context, name: String): Result {
        val json = readServers(context)
        val entry = json.optJSONObject(name) ?: return Result(false, "$name is not configured.")
        if (entry.optBoolean("account")) return Result(false, "$name comes with a sign-in.")
        json.remove(name)
        return if (FileUtils.writeString(serversFile(context), json.toString(2))) Result(true, "Removed $name.")
        else Result(false, "Could not save the servers.")
    }

    private fun skillDirs(context: Context): List<File> {
        val root = LinuxRuntime.rootDir(context)
        return AgentHarness.all.map { File(root, it.skills) }
    }

    /** The installed skills, from every harness's folder, by name. */
    fun skills(context: Context): List<Skill> =
        skillDirs(context).flatMap { dir -> dir.listFiles { f -> File(f, SKILL_FILE).isFile }.orEmpty().toList() }
            .distinctBy { it.name }
            .map { Skill(it.name, description(File(it, SKILL_FILE))) }
            .sortedBy { it.name.lowercase() }

    /** The "description:" of the skill's front matter, else its first text line. */
    private fun description(file: File): String {
        val lines = FileUtils.readString(file)?.lines().orEmpty()
        lines.firstOrNull { it.startsWith("description:") }?.let { return it.substringAfter(':').trim().trim('"') }
        return lines.firstOrNull { it.isNotBlank() && it.trim() != "---" && !it.contains(':') }?.trim().orEmpty()
    }

    /** Installs a skill from [target], an https address of a SKILL.md or a file in the guest. */
    fun installSkill(context: Context, name: String, target: String): Result {
        if (!NAME.matches(name)) return Result(false, "A skill name takes letters, digits, '.', '_' and '-'.")
        if (!LinuxRuntime.hasRootfs(context)) return Result(false, "Install the Linux runtime first.")
        val text = if (target.startsWith("https://")) {
            Downloader.downloadString(target) ?: return Result(false, "Could not download $target.")
        } else {
            FileUtils.readString(File(LinuxRuntime.rootDir(context), target.removePrefix("/")))
                ?: return Result(false, "$target is not readable in the guest.")
        }
        val failed = skillDirs(context).filterNot { FileUtils.writeString(File(it, "$name/$SKILL_FILE"), text) }
        return if (failed.isEmpty()) Result(true, "Installed $name.") else Result(false, "Could not install $name everywhere.")
    }

    /** Removes the skill from every harness. */
    fun deleteSkill(context: Context, name: String): Boolean {
        if (!NAME.matches(name)) return false
        return skillDirs(context).map { FileUtils.delete(File(it, name)) }.all { it }
    }
}
