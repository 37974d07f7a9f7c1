package net.midevio.sessions.app.ui

import net.midevio.sessions.app.voice.LocalRecording
import net.midevio.sessions.app.voice.Recordings
import net.midevio.sessions.app.voice.Waveform

/** [Waveform.peaks] over a recording's audio file. */
private fun peaksOf(recording: LocalRecording): FloatArray = Waveform.peaks(Recordings.audioFile(recording))
