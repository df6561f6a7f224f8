package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.hypot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Per-item focus tracking + glide logic. */
internal class FocusGlideOverlayStep(
    private val jobs: Array<Job?>,
    private val solid: Animatable<Float, AnimationVector1D>,
    private val alpha: Animatable<Float, AnimationVector1D>,
    private val dir: LayoutDirection,
    private val density: Density,
    private val shown: Ref.ObjectRef<GlideSource?>,
    private val scope: CoroutineScope,
    private val glide: FocusGlide,
    private val dirSpecs: Ref.ObjectRef<List<Edge>>,
    private val delays: Ref.ObjectRef<LongArray>,
    private val edges: List<Animatable<Float, AnimationVector1D>>,
    private val lastMove: Ref.LongRef,
    private val movedAt: Ref.LongRef,
    private val corners: List<Animatable<Float, AnimationVector1D>>,
    private val vel: FloatArray,
    private val target: FloatArray,
    private val springs: Array<Edge>,
    private val startAt: LongArray,
) : suspend (Triple<GlideSource?, Int, Boolean>) -> Unit {
  override suspend fun invoke(it: Triple<GlideSource?, Int, Boolean>) {
    val src = it.first
    val reduce = it.third
    if (Motion.scale == 0f) {
      // Motion disabled: no glide, jump straight onto the item.
      jobs.forEach { j -> j?.cancel() }
      solid.snapTo(0f)
      val r = if (src != null) glide.boundsOf(src) else null
      if (reduce || r == null || src == null) {
        alpha.snapTo(0f)
        shown.element = src
        return
      }
      listOf(r.left, r.top, r.right, r.bottom).forEachIndexed { i, v -> edges[i].snapTo(v) }
      val coords = src.coords
      // Corner radii use the measured size when coords exist, else the polled rect size.
      val size = if (coords != null) {
        val s = coords.size
        Size(s.width.toFloat(), s.height.toFloat())
      } else {
        r.size
      }
      cornersOf(src.shape, size, dir, density).forEachIndexed { i, v -> corners[i].snapTo(v) }
      alpha.snapTo(1f)
      shown.element = src
      return
    }
    if (reduce) {
      jobs.forEach { j -> j?.cancel() }
      alpha.snapTo(0f)
      solid.snapTo(0f)
      shown.element = null
      return
    }
    if (src == null) {
      // nothing focused / focus lost — fade out
      delay(60)
      jobs.forEach { j -> j?.cancel() }
      solid.snapTo(0f)
      scope.launch { alpha.animateTo(0f, tween(200)) }
      shown.element = null
      return
    }
    // prev: the rect the edges were last sent to; raw: the last polled bounds.
    var prev: Rect? = null
    var raw: Rect? = null
    var rawAt = System.nanoTime()
    val startedAt = rawAt
    // A new source gets the arrive / move handling once; afterwards the edges just follow it.
    var justRestarted = src != shown.element
    while (true) {
      val r = glide.boundsOf(src)
      if (r != raw) {
        rawAt = System.nanoTime()
        raw = r
      }
      if (r == null) {
        // bounds vanished — fade, then keep polling for their return.
        if (justRestarted) scope.launch { alpha.animateTo(0f, tween(200)) }
      } else if (justRestarted) {
        // An overlay fading toward 0 counts as not visible, so focusing during a fade-out takes
        // the arrive path.
        val visible = shown.element != null && alpha.targetValue > 0f
        shown.element = src
        val useDroplet: Boolean
        if (!visible) {
          // First arrive: snap the corners and the edges to a slightly padded rect,
          // then settle onto the item with slow springs.
          val pad = with(density) { 3.dp.toPx() }
          // With density 2, pad is 6px: bounds 100..200 start at 94..206.
          val edgesTo = listOf(r.left - pad, r.top - pad, r.right + pad, r.bottom + pad)
          jobs.forEach { j -> j?.cancel() }
          cornerTo(dir, density, jobs, scope, corners, src, r, snap = true)
          scope
              .launch {
                solid.snapTo(0f)
                edgesTo.forEachIndexed { i, v -> edges[i].snapTo(v) }
              }
              .join()
          dirSpecs.element = MutableList(4) { Edge(0.6f, 700f) }
          delays.element = LongArray(4)
          scope.launch { alpha.animateTo(1f, tween(180)) }
          useDroplet = false
        } else {
          // Travel direction: item center vs the current box center.
          val dx = r.center.x - (edges[0].value + edges[2].value) / 2f
          val dy = r.center.y - (edges[1].value + edges[3].value) / 2f
          // 0 = left, 1 = top, 2 = right, 3 = bottom.
          val leadEdge = if (abs(dx) >= abs(dy)) { if (dx >= 0f) 2 else 0 } else if (dy >= 0f) 3 else 1
          val trailEdge = (leadEdge + 2) % 4
          val now = System.nanoTime()
          // A move within 180ms of the previous one counts as quick.
          val quick = (now - lastMove.element) / 1_000_000 < 180
          lastMove.element = now
          scope.launch { alpha.animateTo(1f, tween(75)) }
          useDroplet = !quick && hypot(dx, dy) > with(density) { FAR.toPx() }
          if (useDroplet) {
            droplet(jobs, dir, density, scope, edges, glide, corners, solid, src, r)
          } else {
            dirSpecs.element = if (quick) {
              MutableList(4) { Edge(0.9f, 900f) }
            } else {
              MutableList(4) { i ->
                when (i) {
                  leadEdge -> lead()
                  trailEdge -> trail()
                  else -> Edge(0.7f, 520f)
                }
              }
            }
            // On a normal move the trailing edge starts 30ms after the others.
            delays.element = LongArray(4) { i -> if (i == trailEdge && !quick) 30L else 0L }
            cornerTo(dir, density, jobs, scope, corners, src, r, snap = false)
          }
        }
        justRestarted = false
        movedAt.element = System.nanoTime()
        // A droplet move sends no targets to the edges through go here.
        if (!useDroplet) {
          listOf(r.left, r.top, r.right, r.bottom).forEachIndexed { i, v ->
            go(jobs, solid, scope, vel, edges, target, springs, startAt, i, v, dirSpecs.element[i], delays.element[i])
          }
        }
        prev = r
      } else if (r != prev) {
        // Same item, bounds changed: follow unless the job in slot 5 is still running.
        val job = jobs[5]
        // While jobs[5] is active, prev is left unchanged, so the same bounds are retried next
        // frame.
        if (job == null || !job.isActive) {
          // Within 450ms of the last move keep that move's springs, else use the follow spring.
          val settling = (System.nanoTime() - movedAt.element) / 1_000_000 < 450
          listOf(r.left, r.top, r.right, r.bottom).forEachIndexed { i, v ->
            go(jobs, solid, scope, vel, edges, target, springs, startAt, i, v, if (settling) dirSpecs.element[i] else follow(), 0L)
          }
          // prev is null here only when this call began on the already shown source, so the first
          // follow also fades the overlay back in.
          if (prev == null) scope.launch { alpha.animateTo(1f, tween(180)) }
          prev = r
        }
      }
      // Poll every frame; stop once the bounds have been still for 120ms after the
      // first 450ms, or after 2s in any case.
      val nowPoll = System.nanoTime()
      val since = (nowPoll - startedAt) / 1_000_000
      // Polling stops once bounds have been still for over 120ms after the first 450ms, or after
      // 2s regardless; e.g. bounds last changing at 300ms end the loop just after 450ms.
      if ((since > 450 && (nowPoll - rawAt) / 1_000_000 > 120) || since > 2000) break
      withFrameNanos {}
    }
  }
}
