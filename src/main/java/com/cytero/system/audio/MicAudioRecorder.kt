/*
 * Start recording under a name; stop returns the resulting file and its duration.
 */
package com.cytero.system.audio

import java.io.File

interface MicAudioRecorder {
    fun start(fileName: String)
    fun stop(): Audio

    class Audio(val audio: File, val duration: Long)
}
