/*
 * Loads a catalogue of custom reaction characters from a bundled JSON asset and keeps it in
 * memory. Callers can then look entries up by character, by code point or by a text query in the
 * device language. Each entry builds its GIF address, drawable name, asset path and cache file
 * from a hex form of its first code point. GifDownloader fetches an entry's GIF into that cache on
 * a background coroutine and reports back on the main thread. Call loadReadmojis before the
 * lookups and search, because they only read the cached list.
 */
package com.garvira.android.features.reactions

import androidx.annotation.Keep
import com.garvira.android.app.MainApplication
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.primaryLanguage
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.core.Logger
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.net.URLConnection
import java.util.Locale
import java.util.regex.Pattern

@Suppress("JoinDeclarationAndAssignment")
object ReadmojiLibrary {
  /**
   * Stays empty until loadReadmojis fills it. If the asset holds an empty array, the list stays
   * empty and the file is parsed again on every call.
   */
  private var cachedReadmojis: List<Readmoji>
  private val gifDir = File(getAppContext().filesDir, "gifs")
  private val readmojiPattern =
      Pattern.compile("[\\x{100001}-\\x{100064}]") // code points U+100001 to U+100064
  private val supportedLanguages = listOf("en", "fr")

  init {
    cachedReadmojis = listOf()
  }

  @Keep
  data class Readmoji(
      @SerializedName("char") val char: String,
      @SerializedName("titles") val titles: Map<String, String>,
      @SerializedName("tags") val tags: Map<String, List<String>>,
  ) {
    val gifUrl: String
        get() =
            "https://assets.example/readmojis/" + unicode + ".180.gif"

    /**
     * Finds the drawable by name at runtime; getIdentifier returns 0 when no drawable has that
     * name.
     */
    val placeholderResId: Int
        get() =
            getAppContext()
                .resources
                .getIdentifier("readmoji_$unicode", "drawable", getAppContext().packageName)

    val assetPath: String
        get() = "reactions/readmoji_$unicode.json.zip"

    val file: File
        get() = File(gifDir, unicode)

    /**
     * Lowercase hex of the first code point with a 0x prefix; for example, code point 0x1F600
     * gives "0x1f600", and every derived name and file path uses this form.
     */
    private val unicode: String
        get() = java.lang.String.format("0x%02x", char.codePointAt(0))
  }

  interface OnGifDownloadedListener {
    fun onGifDownloaded(file: File?)
  }

  @Keep
  class GifDownloader(private val readmoji: Readmoji) {
    private var loadJob: Job? = null

    private fun downloadGif() {
      readmoji.file.parentFile?.mkdirs()
      // Creating the temp file in the target directory keeps the later rename within one
      // directory.
      val tmp = File.createTempFile("gif", ".tmp", readmoji.file.parentFile)
      try {
        val con =
            FirebasePerfUrlConnection.instrument(URL(readmoji.gifUrl).openConnection())
                as URLConnection
        con.connect()
        // A negative length means the server sent no Content-Length header, and the download is
        // treated as failed.
        if (con.contentLength < 0) {
          throw IOException("Content-Length header not present")
        }
        con.getInputStream().use { inputStream ->
          BufferedOutputStream(FileOutputStream(tmp)).use { outputStream ->
            inputStream.copyTo(outputStream)
            outputStream.flush()
          }
        }
        tmp.renameTo(readmoji.file)
      } catch (e: IOException) {
        Logger.error(e, "Failed to download GIF %s", readmoji.char)
      } finally {
        // After a successful rename the temp path no longer exists, so this only removes what a
        // failed download left behind.
        tmp.delete()
      }
    }

    fun destroy() {
      loadJob?.cancel()
    }

    fun load(listener: OnGifDownloadedListener?) {
      // An already cached GIF is reported at once, on the caller's thread.
      if (readmoji.file.isFile) {
        listener?.onGifDownloaded(readmoji.file)
        return
      }
      loadJob =
          GlobalScope.launch(Dispatchers.IO) {
            downloadGif()
            // The listener gets the target file whether or not the download succeeded, so it
            // should check that the file exists.
            launch(context = Dispatchers.Main) { listener?.onGifDownloaded(readmoji.file) }
          }
    }
  }

  fun getPattern(): Pattern {
    return readmojiPattern
  }

  fun loadReadmojis(): List<Readmoji> {
    if (cachedReadmojis.isEmpty()) {
      InputStreamReader(MainApplication.instance.assets.open("reactions/readmojis.json"), "UTF-8").use {
          inputStreamReader ->
        val listType = object : TypeToken<List<Readmoji>>() {}.type
        val converter = Gson()
        val jsonParser = JsonParser()
        val jsonElement = jsonParser.parse(inputStreamReader)
        val jsonArray = jsonElement.asJsonArray
        cachedReadmojis = converter.fromJson(jsonArray, listType)
      }
    }
    return cachedReadmojis
  }

  fun findByChar(singleChar: String): Readmoji? {
    return cachedReadmojis.firstOrNull { it.char == singleChar }
  }

  fun findByCodePoint(codePoint: Int): Readmoji? {
    return cachedReadmojis.firstOrNull { it.char.codePointAt(0) == codePoint }
  }

  fun search(query: String): List<Readmoji> {
    var language = primaryLanguage(Locale.getDefault())
    // Any language other than the two with data falls back to English.
    if (!supportedLanguages.contains(language)) {
      language = "en"
    }
    var lowerCaseQuery = query.lowercase(Locale.getDefault())
    // Titles match on a case-insensitive substring, but tags only on an exact match with the
    // lowercased query; "Cat" matches a title "Black cat" or the tag "cat", but not the tag
    // "cats".
    return cachedReadmojis.filter { it.titles[language]?.contains(lowerCaseQuery, ignoreCase = true) == true || it.tags[language]?.contains(lowerCaseQuery) == true }
  }
}
