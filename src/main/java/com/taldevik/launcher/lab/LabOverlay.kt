package com.taldevik.launcher.lab

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.content.res.loader.ResourcesLoader
import android.content.res.loader.ResourcesProvider
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.annotation.VisibleForTesting
import java.io.File
import java.io.IOException
import java.lang.reflect.Field
import org.json.JSONObject

/**
 * Loads the Lab build staged under `filesDir/lab/active/`: its dex is prepended
 * to the app class loader and its resources are added through a [ResourcesLoader].
 */
object LabOverlay {
  private const val TAG = "LabOverlay"

  /** What a build has to have to run under this APK. */
  data class Info(
    val label: String,
    val baseCommit: String,
    val baseApk: String,
    val built: Long = 0,
  )

  /** Why a build was archived. */
  enum class Reason {
    REPLACED,
    TURNED_OFF,
    OTHER_INSTALL,
    DID_NOT_START,
    UNREADABLE,
  }

  /** An archived build and the reason it was archived. */
  data class Saved(val dir: File, val info: Info?, val reason: Reason?, val usable: Boolean)

  /** Commit this APK was built from. */
  val apkCommit: String = "f51233cd51e9273fecdba75f6f595bb5aad51882"

  /** Reported in [skipped] when the installed APK has an app image. */
  const val SKIPPED_APP_IMAGE = "app image present"

  /** Directory holding every Lab build: filesDir/lab. */
  fun root(context: Context): File = File(context.filesDir, "lab")

  /** Loaded build, or null with [skipped] saying why one waited and wasn't. */
  @Volatile var active: Info? = null
    private set

  /** Why a build was left out. */
  @Volatile var skipped: String? = null
    private set

  /** Whether a staged build was made active in this launch. */
  @Volatile var promoted: Boolean = false
    private set

  // The ResourcesLoader of the loaded build, added to every Resources.
  private var loader: Any? = null

  /**
   * Loads the active build into [app]. Only [mainProcess] promotes a staged
   * build and counts failed starts.
   */
  fun load(app: Application, mainProcess: Boolean) {
    // Cleared first so a repeated call never reports the previous result.
    active = null
    skipped = null
    promoted = false
    try {
      val root = root(app)
      // Promotion happens before active/ is read, so a build staged last run is the one loaded
      // now.
      if (mainProcess) promoted = promote(root)
      val dir = File(root, "active")
      val apk = File(dir, "overlay.apk")
      val json = File(dir, "overlay.json")
      if (!apk.isFile || !json.isFile) return
      val info = parse(json.readText()) ?: return refuse(root, mainProcess, Reason.UNREADABLE)
      // Checked before the SDK and app-image checks, so a build for another commit or APK is
      // archived even on a device that could never load it.
      if (!madeFor(app, info)) return refuse(root, mainProcess, Reason.OTHER_INSTALL)
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return skip("needs Android 11")
      if (appImage(app)) return skip(SKIPPED_APP_IMAGE)
      if (mainProcess) {
        // A build gets two starts that never settle; on the third the count reaches 3, exceeds
        // MAX_FAILED_STARTS and the build is archived as DID_NOT_START.
        val starts = failedStarts(root) + 1
        if (starts > MAX_FAILED_STARTS) return refuse(root, true, Reason.DID_NOT_START)
        // Written before any code from the build is loaded, so a crash during loading or startup
        // still counts as a failed start.
        File(root, "starts").writeText(starts.toString())
      }
      apk.setReadOnly()
      // Resources are opened before the dex is prepended, so a failure here throws before any
      // class of the build has been added to the loader.
      loader = openResources(apk)
      injectDex(app.classLoader, apk)
      active = info
      addLoader(app.resources)
      app.registerActivityLifecycleCallbacks(Callbacks(root, mainProcess))
    } catch (t: Throwable) {
      Log.w(TAG, "Lab build not loaded", t)
      // Falls back to the class name when the throwable carries no message.
      skipped = t.message ?: t.javaClass.simpleName
    }
  }

  /** Leaves the build unloaded and logs why. */
  private fun skip(reason: String) {
    skipped = reason
    Log.w(TAG, "Lab build not loaded: $reason")
  }

  /** Whether [info] was built for the commit and the APK this process runs. */
  fun madeFor(context: Context, info: Info): Boolean =
    info.baseCommit == apkCommit &&
      info.baseApk == context.applicationInfo.sourceDir

  /** Turns the active build off for [reason]; only the main process archives it. */
  private fun refuse(root: File, mainProcess: Boolean, reason: Reason) {
    skipped = reason.name
    Log.w(TAG, "Lab build turned off: $reason")
    // Only the main process moves files and clears the start count; other processes just record
    // why nothing was loaded.
    if (!mainProcess) return
    archive(root, File(root, "active"), reason)
    File(root, "starts").delete()
    File(root, "last-off-reason").writeText(reason.name)
  }

  /** Whether the installed APK has an app image (`.art`) in its oat directory. */
  private fun hasAppImage(context: Context): Boolean {
    val apk = File(context.applicationInfo.sourceDir)
    val oat = File(apk.parentFile, "oat")
    // The .art file is looked for in every subdirectory of oat; for base.apk that is
    // oat/<dir>/base.art.
    return oat.listFiles()?.any { File(it, "${apk.nameWithoutExtension}.art").isFile } == true
  }

  private fun createLoader(apk: File): ResourcesLoader {
    val pfd =
      ParcelFileDescriptor.open(
        apk,
        ParcelFileDescriptor.MODE_READ_ONLY,
      )
    // The provider is built while the descriptor is open; use closes it afterwards.
    return pfd.use { ResourcesLoader().apply { addProvider(ResourcesProvider.loadFromApk(it)) } }
  }

  fun addLoader(resources: Resources) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
    // Does nothing until a loader has been opened, or when openResources returned something else.
    val l = loader as? ResourcesLoader ?: return
    resources.addLoaders(l)
  }

  private class Callbacks(
    private val root: File,
    private val mainProcess: Boolean,
  ) : Application.ActivityLifecycleCallbacks {
    private var settled = false

    // Adds the build's resources to each activity before it is created.
    override fun onActivityPreCreated(
      activity: Activity,
      savedInstanceState: Bundle?,
    ) = addLoader(activity.resources)

    override fun onActivityResumed(activity: Activity) {
      // Once the first activity has been resumed for STABLE_AFTER_MS, the start counts as good.
      if (settled || !mainProcess) return
      // Set on the first resume so only one delayed reset is ever posted per process.
      settled = true
      Handler(Looper.getMainLooper()).postDelayed({
        File(root, "starts").delete()
      }, STABLE_AFTER_MS)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit
  }

  private const val STABLE_AFTER_MS = 10_000L
  private const val MAX_FAILED_STARTS = 2

  // Archived builds kept, newest first.
  private const val KEEP_BUILDS = 12

  /** Opens the build's resources; replaceable in tests. */
  @VisibleForTesting
  internal var openResources: (File) -> Any? = { apk ->
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) createLoader(apk) else null
  }

  /** Prepends the build's dex; replaceable in tests. */
  @VisibleForTesting
  internal var injectDex: (ClassLoader, File) -> Unit = ::prependDex

  /** Checks for an app image; replaceable in tests. */
  @VisibleForTesting
  internal var appImage: (Context) -> Boolean = ::hasAppImage

  /** The active build, or null when there isn't one. */
  fun current(context: Context): Info? = read(File(root(context), "active"))

  /** The build on offer for staging. Null when there isn't one. */
  fun pending(context: Context): Info? = read(File(root(context), "next"))

  /** Archived builds, newest first. */
  fun saved(context: Context): List<Saved> =
    File(root(context), "builds").listFiles().orEmpty()
      .filter { File(it, "overlay.apk").isFile }
      .sortedByDescending { it.name.toLongOrNull() ?: 0 }
      .map { dir ->
        val info = read(dir)
        val reason =
          File(dir, "reason").takeIf { it.isFile }?.readText()?.trim()
            ?.let { name -> Reason.entries.firstOrNull { it.name == name } }
        // Usable only when the metadata parses and matches this commit and APK.
        Saved(dir, info, reason, info != null && madeFor(context, info))
      }

  /** Archives the active and the staged build and restarts the app. */
  fun turnOff(context: Context) {
    val root = root(context)
    archive(root, File(root, "active"), Reason.TURNED_OFF)
    archive(root, File(root, "next"), Reason.TURNED_OFF)
    // Clears a next/ that archive left in place because it had no overlay.apk.
    File(root, "next").deleteRecursively()
    File(root, "starts").delete()
    restart(context)
  }

  /** Move the chosen build into place before anything reads it. */
  fun stage(context: Context, build: Saved) {
    val root = root(context)
    val next = File(root, "next")
    // Parked rather than deleted: the rename below has to land, and nothing
    // may be lost on the way there.
    val parked = File(root, "next.replaced")
    parked.deleteRecursively()
    next.renameTo(parked)
    next.deleteRecursively()
    // Waiting again as far as anything can tell.
    File(build.dir, "reason").delete()
    if (!build.dir.renameTo(next)) {
      // Puts the build that was waiting back before failing.
      parked.renameTo(next)
      throw IllegalStateException("could not stage ${build.dir.name}")
    }
    // Replaced rather than turned off: staging something new says nothing
    // about the build it puts aside.
    archive(root, parked, Reason.REPLACED)
    parked.deleteRecursively()
  }

  /** Deletes an archived build for good. */
  fun delete(build: Saved) {
    build.dir.deleteRecursively()
  }

  fun needsRecompile(context: Context): Boolean = appImage(context)

  fun recompileCommand(context: Context): String = "cmd package compile -m verify -f " + context.packageName

  /** Relaunches the app in a fresh process. */
  fun restart(context: Context) {
    val intent =
      context.packageManager.getLaunchIntentForPackage(context.packageName)
        ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    // The process exits even when there is no launch intent.
    intent?.let { context.startActivity(it) }
    Runtime.getRuntime().exit(0)
  }

  internal fun parse(json: String): Info? = try {
    val o = JSONObject(json)
    // Missing "built" gives 0; any missing required key makes the whole result null, which load
    // treats as UNREADABLE.
    Info(o.getString("label"), o.getString("baseCommit"), o.getString("baseApk"), o.optLong("built"))
  } catch (t: Throwable) {
    null
  }

  private fun read(dir: File): Info? = File(dir, "overlay.json")
    .takeIf { it.isFile && File(dir, "overlay.apk").isFile }
    ?.let { parse(it.readText()) }

  /** Starts counted since the build last ran stably. */
  internal fun failedStarts(root: File): Int = File(root, "starts")
    .takeIf { it.isFile }?.readText()?.trim()?.toIntOrNull() ?: 0

  /** Makes the staged build active, archiving the one it replaces. */
  internal fun promote(root: File): Boolean {
    val next = File(root, "next")
    if (!File(next, "overlay.apk").isFile || !File(next, "overlay.json").isFile) return false
    val active = File(root, "active")
    archive(root, active, Reason.REPLACED)
    // Removes whatever archive left behind, such as an active/ with no overlay.apk.
    active.deleteRecursively()
    if (!next.renameTo(active)) return false
    // The promoted build starts with a fresh failed-start count.
    File(root, "starts").delete()
    return true
  }

  /** Moves [dir] into builds/ with its [reason], keeping the newest [KEEP_BUILDS]. */
  internal fun archive(root: File, dir: File, reason: Reason) {
    if (!File(dir, "overlay.apk").isFile) return
    val builds = File(root, "builds").also { it.mkdirs() }
    // Named by the clock, bumped until the name is free.
    var stamp = System.currentTimeMillis()
    // Two archives in the same millisecond get names stamp and stamp + 1.
    while (File(builds, stamp.toString()).exists()) stamp += 1
    val saved = File(builds, stamp.toString())
    // When the rename fails, dir stays where it was and no reason file is written.
    if (!dir.renameTo(saved)) return
    File(saved, "reason").writeText(reason.name)
    // Entries with non-numeric names sort as 0, so they are the first to be dropped beyond the
    // newest KEEP_BUILDS.
    builds.listFiles().orEmpty()
      .sortedByDescending { it.name.toLongOrNull() ?: 0 }
      .drop(KEEP_BUILDS)
      .forEach { it.deleteRecursively() }
  }

  private fun prependDex(classLoader: ClassLoader, apk: File) {
    val bdcl = Class.forName("dalvik.system.BaseDexClassLoader")
    val pathList = field(bdcl, "pathList").get(classLoader)!!
    val elements = field(pathList.javaClass, "dexElements")
    val existing = elements.get(pathList) as Array<Any?>
    val errors = ArrayList<IOException>()
    // makeDexElements has been seen with both of these signatures.
    val added =
      try {
        val m = pathList.javaClass.getDeclaredMethod("makeDexElements", List::class.java, File::class.java, List::class.java, ClassLoader::class.java)
        m.isAccessible = true
        m.invoke(null, listOf(apk), null, errors, classLoader)
      } catch (e: NoSuchMethodException) {
        val m = pathList.javaClass.getDeclaredMethod("makeDexElements", List::class.java, File::class.java, List::class.java, ClassLoader::class.java, Boolean::class.javaPrimitiveType)
        m.isAccessible = true
        m.invoke(null, listOf(apk), null, errors, classLoader, false)
      } as Array<Any?>
    // Only the first dex error is rethrown; load records its message in skipped.
    errors.firstOrNull()?.let { throw it }
    check(added.isNotEmpty()) { "no dex in ${apk.name}" }
    // Built with the existing array's component type so the reflective set accepts it; the build's
    // elements go first, so its classes are found before same-named ones in the APK.
    val merged = java.lang.reflect.Array.newInstance(existing.javaClass.componentType!!, added.size + existing.size)
    System.arraycopy(added, 0, merged, 0, added.size)
    System.arraycopy(existing, 0, merged, added.size, existing.size)
    elements.set(pathList, merged)
  }

  private fun field(c: Class<*>, name: String): Field = c.getDeclaredField(name).apply { isAccessible = true }
}
