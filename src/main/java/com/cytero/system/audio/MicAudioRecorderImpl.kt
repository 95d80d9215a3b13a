/*
 * Records mono 16-bit PCM at 16 kHz from the microphone into a WAV file in the app cache
 * directory. start builds and starts an AudioRecord, raises the volatile isRecording flag and
 * launches a thread. That thread gathers a copy of the prebuilt 44-byte header and every read
 * buffer in memory. stop lowers the flag and joins the thread, which then patches the two size
 * fields and writes the whole file at once. stop then stops and releases the recorder and reads
 * the duration back from the file's metadata. start must come before stop, since recorder and
 * recordingFile are set only there.
 */
package com.cytero.system.audio

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread

class MicAudioRecorderImpl(context: Context) : MicAudioRecorder {
    private val cacheDir = context.cacheDir
    /**
     * Set only by start; calling stop first throws on this lateinit access once it reaches
     * recorder.stop().
     */
    private lateinit var recorder: AudioRecord

    private var recordingFile: File? = null
    private var recordingThread: Thread? = null
    /**
     * Built once per instance; the writer copies its bytes into a new list, so this template is
     * never altered.
     */
    private val header = generateHeader()

    /**
     * Written by the caller's thread in start and stop and read by the writer thread's loop;
     * volatile makes the cleared value visible there.
     */
    @Volatile
    private var isRecording = false
    private var recordingStart: Long = 0

    override fun start(fileName: String) {
        recorder = AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLE_RATE, RECORDER_CHANNELS,
            RECORDER_AUDIO_ENCODING, BUFFER_SIZE)
        recorder.startRecording()
        recordingStart = System.currentTimeMillis()
        // Raised before the writer thread starts, so its loop does not see false and end at once.
        isRecording = true
        recordingFile = File(cacheDir, "$fileName.$AUDIO_EXT")

        recordingThread = thread(start = true) {
            writeAudioDataToFile(recordingFile!!)
        }
    }

    override fun stop(): MicAudioRecorder.Audio {
        // Clearing the flag first lets the writer loop end after its current read; the file is complete once the
        // writer has ended.
        isRecording = false
        recordingThread?.join()
        // Stopped and released only after the join, so the writer's last read never runs on a
        // released recorder.
        recorder.stop()
        recorder.release()
        recordingThread = null

        val audio = recordingFile!!
        return MicAudioRecorder.Audio(audio, getAudioDuration(audio))

    }

    /**
     * The whole recording is held in a boxed byte list until the loop ends: one minute adds 32000
     * × 60 = 1,920,000 bytes after the header. The file is created when the thread starts but
     * stays empty until then.
     */
    private fun writeAudioDataToFile(file: File) {
        val data = ByteArray(BUFFER_SIZE)
        FileOutputStream(file).use { outputStream ->
            val fileContent = ArrayList<Byte>()
            fileContent.addAll(header.asList())
            while (isRecording) {
                val read = recorder.read(data, 0, BUFFER_SIZE)
                // Zero or negative results (AudioRecord error codes) add nothing; a positive count
                // may be less than the buffer, so only that many bytes are copied.
                if (read > 0) fileContent.addAll(data.asList().subList(0, read))
            }
            updateHeaderInformation(fileContent)
            outputStream.write(fileContent.toByteArray())
        }
    }

    /**
     * Returns milliseconds as reported by the file's metadata; a missing value or any failure
     * gives 0.
     */
    private fun getAudioDuration(audio: File): Long {
        val mediaMetadataRetriever = MediaMetadataRetriever()
        val duration: Long? = try {
            mediaMetadataRetriever.setDataSource(audio.absolutePath)
            val durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            durationStr?.toLong() ?: 0L
        } catch (e: Throwable) {
            null
        } finally {
            mediaMetadataRetriever.release()
        }

        return duration ?: 0
    }

    /**
     * Size fields at offsets 4 and 40 stay zero here and are filled per recording. Single-byte
     * writes rely on the other bytes of each little-endian field being zero in the new array.
     */
    private fun generateHeader(): ByteArray {
        val header = ByteArray(HEADER_SIZE)
        writeStringToByteArray(header, "RIFF", 0)
        // At this moment we don't know the chunk and subChunk sizes yet
        writeStringToByteArray(header, "WAVE", 8)
        writeStringToByteArray(header, "fmt ", 12)
        header[16] = 0x10
        header[20] = 0x01
        header[22] = NUMBER_CHANNELS.toByte()
        writeIntToByteArray(header, RECORDER_SAMPLE_RATE, 24)
        writeIntToByteArray(header, BYTE_RATE, 28)
        // Block align: 1 × 16 / 8 = 2 bytes per sample frame.
        header[32] = (NUMBER_CHANNELS * BITS_PER_SAMPLE / 8).toByte()
        header[34] = BITS_PER_SAMPLE.toByte()
        writeStringToByteArray(header, "data", 36)
        // At this moment we don't know the Subchunk2size yet
        return header
    }

    private companion object {
        const val NUMBER_CHANNELS: Short = 1
        const val RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO
        const val RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT
        const val RECORDER_SAMPLE_RATE = 16_000
        const val BITS_PER_SAMPLE: Short = 16
        /**
         * 16000 × 1 × 16 / 8 = 32000 bytes per second.
         */
        const val BYTE_RATE = RECORDER_SAMPLE_RATE * NUMBER_CHANNELS * BITS_PER_SAMPLE / 8
        const val AUDIO_EXT = "wav"
        const val HEADER_SIZE = 44
        const val BUFFER_ELEMENTS_TO_REC = 1024
        /**
         * Used both as the AudioRecord buffer size and as the byte count per read: 1024 bytes is
         * 512 samples, or 32 ms of audio.
         */
        const val BUFFER_SIZE = 1024

        /**
         * Writes little-endian in place with set, so the list must already hold startPos + 4
         * elements.
         */
        fun writeIntToByteList(list: ArrayList<Byte>, number: Int, startPos: Int) {
            list[startPos] = (number and 0xFF).toByte()
            list[startPos + 1] = (number shr 8 and 0xFF).toByte()
            list[startPos + 2] = (number shr 16 and 0xFF).toByte()
            list[startPos + 3] = (number shr 24 and 0xFF).toByte()
        }

        /**
         * Little-endian: 16000 (0x3E80) becomes 0x80, 0x3E, 0, 0.
         */
        fun writeIntToByteArray(header: ByteArray, number: Int, startPos: Int) {
            header[startPos] = (number and 0xFF).toByte()
            header[startPos + 1] = (number shr 8 and 0xFF).toByte()
            header[startPos + 2] = (number shr 16 and 0xFF).toByte()
            header[startPos + 3] = (number shr 24 and 0xFF).toByte()
        }

        fun writeStringToByteArray(header: ByteArray, text: String, startPos: Int) {
            val textBytes = text.toByteArray(Charsets.UTF_8)
            System.arraycopy(textBytes, 0, header, startPos, textBytes.size)
        }

        /**
         * Example: ten 1024-byte reads give size 10284; offset 4 gets 10276, the size after the RIFF chunk's own
         * 8 bytes, and offset 40 gets 10240, the data length.
         */
        fun updateHeaderInformation(header: ArrayList<Byte>) {
            val size = header.size
            writeIntToByteList(header, size - 8, 4)

            // HEADER_SIZE - 4 is offset 40, right after the data tag; a recording with no reads
            // has size 44 and gets 36 and 0.
            writeIntToByteList(header, size - HEADER_SIZE, HEADER_SIZE - 4)
        }
    }
}
