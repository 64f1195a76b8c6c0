// Stand-in for the renderer's page script (gutenberg.js, which is not in the source). Under
// Robolectric a WebView runs no script, so this shadow of WebView does the script's part: it
// finishes loading the content it is given, lays the content out in pages plainly (fixed-width
// characters, whole words on lines, lines in pages) and answers the calls that
// com.garvira.gutenberg.PageRendererWebView makes of the script (layout, metadata, renderPage,
// selectedText, reloadIframes) from that layout, as JSON.
package stubs.gutenberg

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowPageScriptWebView : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView
    private var content = ""
    private var layout: PageLayout? = null
    private var params = JSONObject()

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        // A real WebView would parse and render this data. Here it is only kept as text, and no
        // layout exists until the script's layout call arrives.
        content = data.orEmpty()
        layout = null
        Handler(Looper.getMainLooper()).post { webViewClient?.onPageFinished(view, baseUrl) }
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        val result = run(script)
        callback?.let { Handler(Looper.getMainLooper()).post { it.onReceiveValue(result) } }
    }

    /** Runs one `gutenberg.name(argument)` call; the answer is its JSON value. */
    private fun run(script: String): String {
        // Only a script of the form gutenberg.name(argument) is answered, and only for layout,
        // metadata, renderPage and selectedText. Every other script runs nothing, and its callback
        // gets the text null, where a real WebView would run the script in the page.
        val call = Regex("^gutenberg\\.(\\w+)\\((.*)\\)$", RegexOption.DOT_MATCHES_ALL).find(script.trim()) ?: return "null"
        val (name, argument) = call.destructured
        return when (name) {
            "layout" -> PageLayout(content, JSONObject(argument)).also { layout = it }.pageSize().toString()
            "metadata" -> layout?.metadata()?.toString() ?: "null"
            "renderPage" -> {
                params = JSONObject(argument)
                layout?.wordsOnPage(params.getInt("pageIndex"))?.toString() ?: "null"
            }
            "selectedText" -> JSONObject.quote(layout?.textBetween(params.optString("selectionStartCFI", ""), params.optString("selectionEndCFI", "")) ?: "")
            else -> "null"
        }
    }
}

/** The content laid out with the settings that PageRendererWebView hands the script. */
class PageLayout(html: String, settings: JSONObject) {
    private class Box(val page: Int, val left: Float, val top: Float, val right: Float, val bottom: Float)

    private class Element(val name: String, val path: List<Int>, val attributes: Map<String, String>) {
        var children = 0
        var textLength = 0
    }

    private class Word(val text: String, val box: Box, val path: List<Int>, val start: Int, val end: Int)

    private class Group(val kind: String, val id: String?, val extra: String?) {
        val words = mutableListOf<Word>()
        var anchorBox: Box? = null
        var anchorPath: List<Int> = emptyList()
    }

    private val pageWidth = settings.getInt("pageWidth").toFloat()
    private val pageHeight = settings.getInt("pageHeight").toFloat()
    private val style = settings.optJSONObject("style") ?: JSONObject()
    private val fixedLayout = style.has("viewport")
    private val fontSize = length(style.optString("fontSize"), 16f, 16f)
    private val lineHeight = length(style.optString("lineHeight"), fontSize * 1.5f, fontSize)
    /**
     * Every character is half the font size wide and every line the same height, where a browser
     * measures each glyph. With the default 16px font, a five-letter word takes 40px plus 8px of
     * spacing.
     */
    private val charWidth = fontSize * 0.5f
    private val left = pageWidth * style.optDouble("contentMarginLeft", 0.05).toFloat()
    private val right = pageWidth * (1 - style.optDouble("contentMarginRight", 0.05).toFloat())
    private val top = pageHeight * style.optDouble("contentMarginTop", 0.03).toFloat()
    private val bottom = pageHeight * (1 - style.optDouble("contentMarginBottom", 0.03).toFloat())
    private val sentenceClass = settings.optString("sentenceClassName", "s")
    private val sentenceId = Regex(settings.optString("sentenceIdRegex", "^s([0-9]+)$"))
    private val wordPattern = Regex(settings.optString("wordRegex", "/(\\S+)/g").let { Regex("^/(.*)/[a-z]*$").find(it)?.groupValues?.get(1) ?: it })

    private val words = mutableListOf<Word>()
    private val groups = mutableListOf<Group>()
    private val openGroups = mutableListOf<Pair<Element, Group>>()
    private var page = 0
    private var x = left
    private var y = top
    private var lineUsed = false
    val pageCount: Int

    init {
        val stack = mutableListOf(Element("#document", emptyList(), emptyMap()))
        var inBody = false
        for (token in Regex("<!--.*?-->|<[^>]*>|[^<]+", RegexOption.DOT_MATCHES_ALL).findAll(html).map { it.value }) {
            when {
                token.startsWith("<!") || token.startsWith("<?") -> Unit
                token.startsWith("</") -> {
                    val name = token.drop(2).trimEnd('>').trim().lowercase()
                    val index = stack.indexOfLast { it.name == name }
                    if (index > 0) {
                        stack.subList(index, stack.size).forEach { close(it) }
                        while (stack.size > index) stack.removeAt(stack.lastIndex)
                    }
                    if (name == "body") inBody = false
                }
                token.startsWith("<") -> {
                    val name = Regex("^<\\s*([\\w:-]+)").find(token)?.groupValues?.get(1)?.lowercase() ?: continue
                    val attributes = Regex("([\\w:-]+)\\s*=\\s*(\"[^\"]*\"|'[^']*')").findAll(token)
                        .associate { it.groupValues[1].lowercase() to decode(it.groupValues[2].drop(1).dropLast(1)) }
                    val parent = stack.last()
                    parent.children++
                    val element = Element(name, parent.path + 2 * parent.children, attributes)
                    if (name == "body") inBody = true
                    if (inBody) open(element)
                    if (!token.endsWith("/>") && name !in voidElements) stack.add(element) else if (inBody) close(element)
                }
                inBody && stack.none { it.name in hiddenElements } -> text(decode(token), stack.last())
            }
        }
        pageCount = page + 1
    }

    private fun open(element: Element) {
        if (element.name in blockElements) newLine()
        val id = element.attributes["id"]
        if (id != null) {
            groups += Group("anchor", id, null).also { it.anchorBox = Box(page, x, y, x, y + lineHeight); it.anchorPath = element.path }
        }
        val classes = element.attributes["class"].orEmpty().split(Regex("\\s+"))
        if (sentenceClass in classes && id != null && sentenceId.containsMatchIn(id)) {
            openGroups += element to Group("sentence", id, sentenceId.find(id)!!.groupValues[1]).also { groups += it }
        }
        if (element.name == "a" && element.attributes["href"] != null) {
            openGroups += element to Group("hyperlink", id, element.attributes["href"]).also { groups += it }
        }
        if (element.name in interactiveElements) {
            newLine()
            val height = (element.attributes["height"]?.toFloatOrNull() ?: (lineHeight * 3)).coerceAtMost(bottom - top)
            if (y + height > bottom && lineUsed.not() && y > top) newPage()
            val box = Box(page, left, y, right, y + height)
            groups += Group("interactive", id, null).also { it.anchorBox = box; it.anchorPath = element.path }
            y += height
            newLine()
        }
    }

    private fun close(element: Element) {
        openGroups.removeAll { it.first === element }
        if (element.name in blockElements || element.name == "br") newLine()
    }

    private fun text(text: String, element: Element) {
        for (match in wordPattern.findAll(text)) {
            val word = match.groupValues.getOrElse(1) { match.value }.ifEmpty { match.value }
            val width = word.length * charWidth
            if (lineUsed && x + width > right) newLine()
            val box = Box(page, x, y, x + width, y + lineHeight)
            val start = element.textLength + match.range.first
            val placed = Word(word, box, element.path, start, start + word.length)
            words += placed
            openGroups.forEach { it.second.words += placed }
            x += width + charWidth
            lineUsed = true
        }
        element.textLength += text.length
    }

    private fun newLine() {
        if (!lineUsed) return
        x = left
        y += lineHeight
        lineUsed = false
        if (!fixedLayout && y + lineHeight > bottom) newPage()
    }

    private fun newPage() {
        page++
        y = top
        x = left
        lineUsed = false
    }

    fun pageSize() = JSONObject().put("pageWidth", pageWidth).put("pageHeight", pageHeight)

    fun metadata(): JSONObject {
        fun elements(kind: String) = JSONArray(groups.filter { it.kind == kind }.mapNotNull { element(it) })
        return JSONObject()
            .put("pageWidth", pageWidth)
            .put("pageHeight", pageHeight)
            .put("pageCount", pageCount)
            .put("sentences", elements("sentence"))
            .put("hyperlinks", elements("hyperlink"))
            .put("interactives", elements("interactive"))
            .put("anchors", elements("anchor"))
    }

    fun wordsOnPage(pageIndex: Int): JSONArray =
        JSONArray(words.filter { it.box.page == pageIndex }.map { word ->
            elementJson(null, cfi(word.path, word.start), cfi(word.path, word.end), listOf(word.box), pageIndex * pageWidth)
        })

    /** The words from the start CFI to the end CFI, as the selection's text. */
    fun textBetween(start: String, end: String): String {
        if (start.isEmpty() || end.isEmpty()) return ""
        val from = parseCfi(start)
        val to = parseCfi(end)
        return words.filter { compare(key(it.path, it.start), from) >= 0 && compare(key(it.path, it.end), to) <= 0 }
            .joinToString(" ") { it.text }
    }

    private fun element(group: Group): JSONObject? {
        val boxes = group.words.map { it.box }.ifEmpty { listOfNotNull(group.anchorBox) }
        if (boxes.isEmpty()) return null
        val first = group.words.firstOrNull()
        val last = group.words.lastOrNull()
        val json = elementJson(
            group.id,
            first?.let { cfi(it.path, it.start) } ?: cfi(group.anchorPath, 0),
            last?.let { cfi(it.path, it.end) } ?: cfi(group.anchorPath, 0),
            lines(boxes),
            0f,
        )
        when (group.kind) {
            "sentence" -> json.put("sentenceId", group.extra!!.toInt()).put("text", group.words.joinToString(" ") { it.text })
            "hyperlink" -> json.put("url", group.extra)
        }
        return json
    }

    private fun elementJson(id: String?, startCfi: String, endCfi: String, boxes: List<Box>, offsetX: Float) = JSONObject()
        .put("elementId", id ?: JSONObject.NULL)
        .put("startCFI", startCfi)
        .put("endCFI", endCfi)
        .put("firstPageIndex", boxes.minOf { it.page })
        .put("lastPageIndex", boxes.maxOf { it.page })
        .put("rects", JSONArray(boxes.map { box ->
            // Pages lie side by side, so a box on page n is offset by n page widths.
            val shift = box.page * pageWidth - offsetX
            JSONObject().put("l", box.left + shift).put("t", box.top).put("r", box.right + shift).put("b", box.bottom)
        }))

    /** The boxes of one line joined into one. */
    private fun lines(boxes: List<Box>): List<Box> = boxes.groupBy { it.page to it.top }.values.map { line ->
        Box(line.first().page, line.minOf { it.left }, line.first().top, line.maxOf { it.right }, line.first().bottom)
    }

    private fun cfi(path: List<Int>, offset: Int) = "/" + path.joinToString("/") + ":" + offset

    private fun key(path: List<Int>, offset: Int) = path to offset

    private fun parseCfi(cfi: String): Pair<List<Int>, Int> {
        val parts = cfi.split(":")
        return parts[0].split("/").filter { it.isNotEmpty() }.map { it.toInt() } to (parts.getOrNull(1)?.toIntOrNull() ?: 0)
    }

    private fun compare(a: Pair<List<Int>, Int>, b: Pair<List<Int>, Int>): Int {
        for (i in 0 until minOf(a.first.size, b.first.size)) {
            if (a.first[i] != b.first[i]) return a.first[i].compareTo(b.first[i])
        }
        if (a.first.size != b.first.size) return a.first.size.compareTo(b.first.size)
        return a.second.compareTo(b.second)
    }

    private companion object {
        val blockElements = setOf("p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "li", "ul", "ol", "blockquote",
            "section", "article", "header", "footer", "figure", "table", "tr", "pre", "hr")
        val voidElements = setOf("br", "img", "hr", "meta", "link", "input", "source", "wbr")
        val hiddenElements = setOf("head", "script", "style", "title")
        val interactiveElements = setOf("video", "audio", "iframe", "input", "button", "select", "textarea")

        fun length(value: String, default: Float, em: Float): Float = when {
            value.endsWith("px") -> value.removeSuffix("px").toFloatOrNull() ?: default
            value.endsWith("em") -> value.removeSuffix("em").toFloatOrNull()?.times(em) ?: default
            else -> value.toFloatOrNull()?.times(em) ?: default
        }

        /**
         * Only decimal character references and the named lt, gt, quot, nbsp and amp are decoded,
         * where a WebView's HTML parser decodes every named and hexadecimal reference.
         */
        fun decode(text: String): String = text
            .replace(Regex("&#(\\d+);")) { it.groupValues[1].toInt().toChar().toString() }
            .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
            .replace("&nbsp;", " ").replace("&amp;", "&")
    }
}
