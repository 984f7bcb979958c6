package br.valroro.reader

import android.content.Context
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray

class BookStore(context: Context) {
    private val folder = File(context.filesDir, "books").apply { mkdirs() }

    // The id is the hex digest of the pages, so it is file-name safe and the same text keeps its book.
    fun save(pages: JSONArray): String {
        val text = pages.toString()
        // Only the first 12 of the 32 digest bytes are kept, giving a 24-character name; saving
        // the same pages again overwrites that file.
        val id = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).take(12).joinToString("") { "%02x".format(it) }
        File(folder, "$id.json").writeText(text)
        return id
    }

    /**
     * An unknown id gives an empty page list instead of an error.
     */
    fun bookPages(id: String): JSONArray = File(folder, "$id.json").let { if (it.isFile) JSONArray(it.readText()) else JSONArray() }
}
