/*
 * Turns a book's pages into spoken audio. Each non-blank page is synthesized by Android
 * TextToSpeech, one at a time, into a numbered WAV file in a per-book cache folder. When every
 * page is done, a background thread joins the parts into one 16-bit PCM WAV that export copies to
 * a content Uri. Progress callbacks enter through generated and failed, and a session id carried
 * in every utterance id lets them drop results from a cancelled run. Pages already synthesized can
 * be played while generation continues, and every state change is pushed through notify as a
 * snapshot.
 */
package br.valroro.reader

import android.content.Context
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class MobileSpeech(
    private val context: Context,
    private val store: BookStore,
    private val notify: (String, JSONObject) -> Unit
) {
    /**
     * The TTS init callback and the join thread post their results to this main-looper handler
     * before touching state.
     */
    internal val main = Handler(Looper.getMainLooper())
    private var activeBook: String = ""
    private var texts: List<String> = emptyList()
    private var folder = File(context.cacheDir, "speech-cache")
    /**
     * Takes the values idle, generating, joining, complete and error.
     */
    private var state = "idle"
    /**
     * Counts the parts synthesized so far, always a prefix 0 until ready, so it is also the index
     * of the next page to synthesize.
     */
    private var ready = 0
    private var index = 0
    private var playing = false
    private var paused = false
    private var speed = 1.0f
    /**
     * Replaced on every start and cancel, so callbacks and join results tagged with an older value
     * are discarded.
     */
    private var session = UUID.randomUUID().toString()
    private var exported: File? = null
    private var saved = false
    private var player: MediaPlayer? = null
    private var available = false
    /**
     * Until this callback runs on the main looper, available stays false and start refuses to run.
     * It also stays false if Brazilian Portuguese data is missing or unsupported.
     */
    private var tts: TextToSpeech? = TextToSpeech(context) { status ->
        main.post {
            available = status == TextToSpeech.SUCCESS
            if (available) {
                val languageAvailable = tts?.setLanguage(Locale("pt", "BR"))
                available = languageAvailable != TextToSpeech.LANG_MISSING_DATA && languageAvailable != TextToSpeech.LANG_NOT_SUPPORTED
                tts?.setOnUtteranceProgressListener(SpeechProgressListener(this))
            }
            notify("ttsAvailability", JSONObject().put("available", available))
        }
    }

    fun snapshot(): JSONObject = JSONObject()
        .put("state", state)
        .put("ready", ready)
        .put("total", texts.size)
        .put("page", index)
        .put("playing", playing)
        .put("paused", paused)
        .put("speed", speed)
        .put("export_ready", exported?.isFile == true)
        .put("saved", saved)
        .put("voice", "Voz do Android · Português brasileiro")

    fun start(book: String): JSONObject {
        if (!available) throw IllegalStateException("A voz em português não está instalada no aparelho.")
        // Asking again for the same book while it is generating, joining or complete returns the
        // current status without restarting. From idle or error it starts over.
        if (book == activeBook && state in listOf("generating", "joining", "complete")) return snapshot()
        cancel()
        activeBook = book
        // Blank pages are dropped, so part numbers follow the filtered list. For pages ["a", " ",
        // "b"], part 1 holds the third page.
        texts = store.bookPages(book).stringArray().filter { it.isNotBlank() }
        if (texts.isEmpty()) throw IllegalStateException("Livro sem texto para narrar")
        // Wipes any leftover parts for this book before synthesizing again.
        folder = File(context.cacheDir, "speech-cache/$book").apply { deleteRecursively(); mkdirs() }
        ready = 0
        index = 0
        state = "generating"
        exported = null
        saved = false
        session = UUID.randomUUID().toString()
        notify("voiceStatus", snapshot())
        enqueue()
        return snapshot()
    }

    private fun JSONArray.stringArray(): List<String> = (0 until length()).map { optString(it, "") }

    /**
     * For index 3 this gives part-00003.wav.
     */
    private fun part(index: Int) = File(folder, "part-%05d.wav".format(index))

    /**
     * Only one synthesis is in flight at a time. The next one is queued from generated once the
     * previous file exists.
     */
    private fun enqueue() {
        if (state != "generating" || ready >= texts.size) return
        // The id has the form gen:<session>:<n>, which generated and failed parse back.
        val result = tts?.synthesizeToFile(texts[ready], null, part(ready), "gen:$session:$ready")
        if (result != TextToSpeech.SUCCESS) error("Motor de voz não conseguiu iniciar a síntese.")
    }

    internal fun generated(id: String) {
        if (!id.startsWith("gen:$session:") || state != "generating") return
        val finished = id.substringAfterLast(':').toIntOrNull() ?: return
        // A duplicate or out-of-order completion is ignored, which keeps ready contiguous.
        if (finished != ready) return
        if (!part(finished).isFile) return error("Trecho de voz não foi salvo")
        ready += 1
        notify("voiceStatus", snapshot())
        if (ready < texts.size) enqueue() else {
            state = "joining"
            notify("voiceStatus", snapshot())
            // Session and folder are captured before the thread starts. If cancel runs during the
            // join, the posted result sees a different session and deletes the output instead of
            // publishing it.
            val expected = session
            val targetFolder = folder
            val parts = (0 until ready).map(::part)
            Thread {
                try {
                    val output = File(targetFolder, "audiobook.wav")
                    joinWav(parts, output)
                    main.post {
                        if (session == expected) {
                            exported = output
                            state = "complete"
                            notify("voiceStatus", snapshot())
                        } else output.delete()
                    }
                } catch (e: Exception) {
                    main.post {
                        if (session == expected) error("Audiobook não pôde ser montado: " + e.message)
                    }
                }
            }.start()
        }
    }

    internal fun failed(id: String, message: String) {
        if (id.startsWith("gen:$session:")) error(message)
    }

    /**
     * Clears the playing flag but leaves any MediaPlayer alive.
     */
    private fun error(message: String) {
        state = "error"
        playing = false
        notify("voiceError", JSONObject().put("message", message))
        notify("voiceStatus", snapshot())
    }

    fun play(at: Int): JSONObject {
        if (ready <= 0) throw IllegalStateException("A primeira página ainda não possui áudio.")
        // Clamps to the parts that exist. With ready = 3, a request for 7 plays part 2 and a
        // request for -1 plays part 0.
        index = at.coerceIn(0, ready - 1)
        player?.release()
        player = MediaPlayer().apply {
            setDataSource(part(index).absolutePath)
            setOnCompletionListener {
                playing = false
                paused = false
                release()
                // The listener releases its own player, and the check keeps it from clearing a
                // newer player that a later play call created.
                if (player == this) player = null
                notify("voiceEnded", JSONObject().put("index", index))
                notify("voiceStatus", snapshot())
            }
            setOnErrorListener { _, what, extra ->
                playing = false
                notify("voiceError", JSONObject().put("message", "Erro de mídia: $what / $extra"))
                true
            }
            prepare()
            start()
            // Speed is applied after start. A failure to set playback params is swallowed, so
            // audio then plays at normal rate.
            runCatching { playbackParams = PlaybackParams().setSpeed(speed) }
        }
        playing = true
        paused = false
        notify("voiceStatus", snapshot())
        return snapshot()
    }

    /**
     * Playing becomes false even when nothing was playing. Only a player that really was playing
     * is marked paused.
     */
    fun pause(): JSONObject {
        if (player?.isPlaying == true) {
            player?.pause()
            paused = true
        }
        playing = false
        notify("voiceStatus", snapshot())
        return snapshot()
    }

    /**
     * Resumes the paused player in place. Otherwise it restarts playback of the current index from
     * the beginning.
     */
    fun resume(): JSONObject {
        if (paused && player != null) {
            player?.start()
            paused = false
            playing = true
            notify("voiceStatus", snapshot())
            return snapshot()
        }
        return play(index)
    }

    /**
     * Stops playback only. Generation and the cached parts are left untouched.
     */
    fun stop(): JSONObject {
        player?.release()
        player = null
        playing = false
        paused = false
        index = 0
        notify("voiceStatus", snapshot())
        return snapshot()
    }

    fun speed(value: Float): JSONObject {
        if (value !in listOf(0.5f, 0.75f, 1.0f, 1.5f, 2.0f, 2.5f, 3.0f)) throw IllegalArgumentException("Velocidade inválida")
        speed = value
        // When nothing is playing, the value is only stored. A later play uses it, while resuming
        // a paused player keeps the rate that player already had.
        if (player?.isPlaying == true) runCatching { player?.playbackParams = PlaybackParams().setSpeed(value) }
        notify("voiceStatus", snapshot())
        return snapshot()
    }

    fun export(destination: Uri): JSONObject {
        val source = exported ?: throw IllegalStateException("O audiobook ainda não está pronto.")
        // A null stream from the resolver is reported as a failure. The bytes are copied directly
        // from the joined cache file.
        context.contentResolver.openOutputStream(destination)?.use { output ->
            FileInputStream(source).use { input -> input.copyTo(output) }
        } ?: throw IllegalStateException("Não foi possível gravar o arquivo")
        saved = true
        notify("voiceStatus", snapshot())
        return JSONObject().put("bytes", source.length()).put("ok", true)
    }

    fun cancelAndDiscard(): JSONObject {
        cancel()
        notify("voiceStatus", snapshot())
        return snapshot()
    }

    fun cancel() {
        // Changing the session first makes pending TTS callbacks and any running join discard
        // their results.
        session = UUID.randomUUID().toString()
        tts?.stop()
        player?.release()
        player = null
        playing = false
        paused = false
        state = "idle"
        ready = 0
        exported = null
        saved = false
        index = 0
        texts = emptyList()
        // The folder is deleted only when a book was active, so the shared speech-cache root set
        // at construction is left alone.
        if (activeBook.isNotBlank() && folder.isDirectory) folder.deleteRecursively()
        activeBook = ""
    }

    fun close() {
        cancel()
        tts?.shutdown()
        tts = null
    }

    /**
     * Start is the file offset of the data chunk payload, and length is its size in bytes.
     */
    private data class AudioInfo(val channels: Int, val rate: Int, val bits: Int, val start: Long, val length: Long)

    /**
     * Reads an unsigned little-endian integer. For example, bytes 44 AC 00 00 give 0xAC44 = 44100.
     */
    private fun RandomAccessFile.number(bytes: ByteArray, offset: Int, size: Int): Long {
        var value = 0L
        for (i in 0 until size) value = value or ((bytes[offset + i].toLong() and 0xff) shl (8 * i))
        return value
    }

    /**
     * Walks the RIFF chunks after the 12-byte header, taking the format from fmt and stopping at
     * the first data chunk.
     */
    private fun inspect(file: File): AudioInfo = RandomAccessFile(file, "r").use { input ->
        val header = ByteArray(12)
        input.readFully(header)
        require(String(header, 0, 4) == "RIFF" && String(header, 8, 4) == "WAVE") { "WAV inválido" }
        var channels = 0
        var rate = 0
        var bits = 0
        var start = 0L
        var length = 0L
        while (input.filePointer + 8 <= input.length()) {
            val chunkHeader = ByteArray(8)
            input.readFully(chunkHeader)
            val id = String(chunkHeader, 0, 4)
            val size = input.number(chunkHeader, 4, 4)
            val payload = input.filePointer
            if (id == "fmt ") {
                // At most 32 bytes of fmt are read. The seek below skips any remainder using the
                // declared size.
                val data = ByteArray(size.coerceAtMost(32L).toInt())
                input.readFully(data)
                // Format tag 1 marks uncompressed PCM. Channels, sample rate and bits per sample
                // sit at offsets 2, 4 and 14.
                require(input.number(data, 0, 2) == 1L) { "A voz usa áudio compactado e não pode ser reunida em WAV PCM" }
                channels = input.number(data, 2, 2).toInt()
                rate = input.number(data, 4, 4).toInt()
                bits = input.number(data, 14, 2).toInt()
            }
            if (id == "data") {
                start = payload
                length = size
                break
            }
            // RIFF chunks are padded to an even size
            input.seek(payload + size + (size % 2))
        }
        // A file with no data chunk, or whose data chunk comes before fmt, fails here because
        // start or channels is still 0.
        require(channels in 1..2 && bits == 16 && rate > 0 && start > 0 && length > 0) { "WAV PCM 16-bit necessário" }
        AudioInfo(channels, rate, bits, start, length)
    }

    private fun RandomAccessFile.writeLE(value: Long, size: Int) {
        for (i in 0 until size) write(((value shr (8 * i)) and 0xff).toInt())
    }

    /**
     * Every part must share channels, rate and bit depth, because a single 44-byte canonical
     * header is written ahead of the raw sample data of every part.
     */
    private fun joinWav(files: List<File>, output: File) {
        val info = files.map(::inspect)
        val first = info.first()
        require(info.all { it.channels == first.channels && it.rate == first.rate && it.bits == first.bits }) { "Formatos de voz diferentes" }
        val total = info.sumOf { it.length }
        // the RIFF size fields are 32-bit
        require(total <= 0xffffff00L) { "Audiobook demasiado grande para WAV" }
        RandomAccessFile(output, "rw").use { out ->
            out.setLength(0)
            out.writeBytes("RIFF")
            // The RIFF size is 36 + total: 4 for WAVE, 24 for the fmt chunk, and 8 for the data
            // chunk header.
            out.writeLE(36 + total, 4)
            out.writeBytes("WAVEfmt ")
            out.writeLE(16, 4)
            out.writeLE(1, 2)
            out.writeLE(first.channels.toLong(), 2)
            out.writeLE(first.rate.toLong(), 4)
            // Byte rate is rate × channels × 2 bytes. At 22050 Hz mono that is 44100 bytes per
            // second.
            out.writeLE((first.rate * first.channels * 2).toLong(), 4)
            out.writeLE((first.channels * 2).toLong(), 2)
            out.writeLE(16, 2)
            out.writeBytes("data")
            out.writeLE(total, 4)
            // Only each part's data payload is copied, in part order, so any extra chunks in the
            // source files are dropped.
            files.zip(info).forEach { (file, detail) ->
                RandomAccessFile(file, "r").use { input ->
                    input.seek(detail.start)
                    var remaining = detail.length
                    val buffer = ByteArray(65536)
                    while (remaining > 0) {
                        // Reads are capped at the bytes remaining, so trailing chunks after the
                        // data are never copied.
                        val read = input.read(buffer, 0, remaining.coerceAtMost(buffer.size.toLong()).toInt())
                        // A file shorter than its declared data size ends in -1 or 0 here and
                        // aborts the join.
                        require(read > 0) { "Trecho incompleto" }
                        out.write(buffer, 0, read)
                        remaining -= read
                    }
                }
            }
        }
    }
}
