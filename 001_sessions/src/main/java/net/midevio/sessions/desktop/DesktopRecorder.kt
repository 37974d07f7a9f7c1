/*
 * Records one clip at a time into an Ogg Opus file in the scratch directory, taking 16-bit mono
 * frames from a JVM microphone line or, in synthetic mode, from a generated tone. start marks the
 * shared Recorder state active, then a coroutine encodes frame by frame and pushes a smoothed
 * level until stop or cancel raise stopFlag or the time cap passes. On exit it clears the level
 * and active state, then either hands the file to Recorder.deliver or deletes it.
 */
package net.midevio.sessions.desktop

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import net.midevio.kit.desktop.DesktopPaths
import net.midevio.kit.desktop.OggOpusWriter
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.voice.ActiveRecording
import net.midevio.sessions.app.voice.Purpose
import net.midevio.sessions.app.voice.Recorder

/**
 * JVM microphone capture on the IO dispatcher. Synthetic mode emits a 220 Hz tone instead; in both
 * cases the captured audio/tone goes through the real [OggOpusWriter] encode.
 */
class DesktopRecorder(
  private val scope: CoroutineScope,
  private val synthetic: () -> Boolean,
) {
  private var job: Job? = null
  private val stopFlag = AtomicBoolean(false)
  private val discardFlag = AtomicBoolean(false)

  @Synchronized
  fun start(purpose: Purpose, target: String?) {
    // Any recording already active, or a job from this recorder still running, makes start a
    // no-op.
    if (Recorder.active.value != null || job?.isActive == true) return
    stopFlag.set(false)
    discardFlag.set(false)
    val now = System.currentTimeMillis()

    val isSynthetic = synthetic()
    val mic = if (isSynthetic) null else openMic()
    // With no usable line in real mode, the error is reported and nothing is marked active or
    // written.
    if (!isSynthetic && mic == null) {
      Recorder.setLastError("Microphone unavailable")
      Recorder.abort(purpose, "Microphone unavailable")
      return
    }
    // Synthetic mode has no line, so the tone is generated at 48 kHz.
    val rate = mic?.second ?: 48_000
    val line = mic?.first

    val out = File(DesktopPaths.scratch, "rec-$now.ogg")
    val rec = ActiveRecording(purpose, target, now)
    Recorder.setLastError(null)
    Recorder.setActive(rec)
    KeepAwake.acquire("recording")

    job = scope.launch(Dispatchers.IO) {
      // Dictation uses its own safety limit instead of the general maximum recording length.
      val capped = purpose == Purpose.DICTATE
      val maxMillis = if (capped) Recorder.DICTATE_SAFETY_MS else Recorder.MAX_RECORDING_MS
      var ok = true
      try {
        OggOpusWriter(out.outputStream().buffered(), rate).use { writer ->
          val frame = ShortArray(writer.frameSize)
          val buf = ByteArray(writer.frameSize * 2)
          var smoothed = 0f
          var bursts = 0
          var peak = 0
          var phase = 0.0
          line?.start()
          while (!stopFlag.get() &&
            System.currentTimeMillis() - now < maxMillis) {
            if (line != null) {
              var n = 0
              while (n < buf.size) {
                val read = line.read(buf, n, buf.size - n)
                if (read <= 0) break
                n += read
              }
              for (i in frame.indices) {
                // Samples are little-endian: the low byte is masked with 0xFF to stop sign
                // extension, while the high byte keeps the sign.
                frame[i] = (((buf[i * 2 + 1].toInt() shl 8) or (buf[i * 2].toInt() and 0xFF)).toShort())
              }
            } else {
              // Synthetic tone: phase step is 2π·220 Hz per sample, one frame every 20 ms.
              for (i in frame.indices) {
                frame[i] = (sin(phase) * 6000).toInt().toShort()
                phase += 1382.300767579509 / rate
              }
              delay(20L)
            }
            writer.encode(frame)
            // Level meter updated every 3rd frame from the peak over those frames.
            for (s in frame) peak = max(peak, abs(s.toInt()))
            if (++bursts >= 3) {
              // The square root lifts quiet input; a peak of 8192 gives sqrt(0.25)·1.6 = 0.8, and
              // peaks above about 12800 clamp to 1.
              val targetLevel = kotlin.math.min(1f, sqrt(peak / 32767f) * 1.6f)
              smoothed = Recorder.smooth(smoothed, targetLevel)
              Recorder.setLevel(smoothed)
              peak = 0; bursts = 0
            }
          }
        }
      } catch (cause: Exception) {
        ok = false
        Recorder.setLastError("Microphone unavailable: ${cause.message}")
      } finally {
        // Wrapped so a failing stop or close cannot skip clearing the level, active state and wake
        // lock.
        runCatching { line?.stop(); line?.close() }
        Recorder.setLevel(0f)
        Recorder.setActive(null)
        KeepAwake.release("recording")
      }
      val durationMs = System.currentTimeMillis() - now
      // Only a clean, uncancelled, non-empty file is delivered; delivery runs in a separate scope
      // and deletes the file afterwards even if it throws.
      if (ok && !discardFlag.get() && out.length() > 0L) {
        Platform.host.appScope.launch(Dispatchers.IO) {
          try { Recorder.deliver(rec, out, "audio/ogg", durationMs) } finally { out.delete() }
        }
      } else {
        out.delete()
        if (!ok) Recorder.abort(purpose, "Microphone unavailable")
      }
    }
  }

  fun stop() { stopFlag.set(true) }

  /**
   * discardFlag is set before stopFlag so the loop cannot end and deliver before the discard is
   * visible.
   */
  fun cancel() { discardFlag.set(true); stopFlag.set(true) }

  /** Try 48 kHz then 16 kHz. */
  private fun openMic(): Pair<TargetDataLine, Int>? {
    for (rate in intArrayOf(48_000, 16_000)) {
      val format = AudioFormat(rate.toFloat(), 16, 1, true, false)
      // Each attempt opens with a buffer of eight 20 ms frames, e.g. 48000/50·2·8 = 15360 bytes; a
      // rate that fails yields null and the next is tried.
      val line = runCatching {
        (AudioSystem.getLine(DataLine.Info(TargetDataLine::class.java, format)) as TargetDataLine)
          .apply { open(format, rate / 50 * 2 * 8) }
      }.getOrNull()
      if (line != null) return line to rate
    }
    return null
  }
}
