// Stand-in for the phone's media player under Robolectric: tells ShadowMediaPlayer the real
// duration of the 16-bit PCM WAV it is given, so playback ends when that page would. Not part of the app.
package br.valroro.reader.stubs

import android.media.MediaPlayer
import java.io.File
import java.io.RandomAccessFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@Implements(MediaPlayer::class)
class ShadowWavPlayer : ShadowMediaPlayer() {
    @Implementation
    override fun setDataSource(path: String) {
        // Reads a fixed 44-byte header, where the real MediaPlayer parses the WAV chunks.
        val header = ByteArray(44).also { RandomAccessFile(path, "r").use { file -> file.readFully(it) } }
        val byteRate = (0 until 4).sumOf { (header[28 + it].toInt() and 0xff) shl (8 * it) }
        addMediaInfo(DataSource.toDataSource(path), MediaInfo(((File(path).length() - 44) * 1000 / byteRate).toInt(), 0))
        super.setDataSource(path)
    }
}
