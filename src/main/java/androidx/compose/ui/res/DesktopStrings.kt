package androidx.compose.ui.res

import com.elredex.core.designsystem.R
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Minimal Desktop resolver for Android-compatible string resources. Reads the `strings.xml`
 * files found under c0re-strings/<package>/<qualifier>/ on the classpath, indexed
 * by the R-shim (id→name), with a locale-based qualifier fallback chain.
 */
internal object DesktopStrings {
    /**
     * Read on every lookup and never cached into a table, so changing it switches languages on the
     * next call.
     */
    @Volatile var locale: Locale = Locale.getDefault()

    private class Table(
        val strings: Map<String, String>,
        val plurals: Map<String, Map<String, String>>,
    )

    private val tables = ConcurrentHashMap<String, Table>()

    /**
     * Each module's R numbers its ids alike, so an id is resolved through the [names] of its own R
     * and read from that R's [dir]; the design system's by default.
     */
    fun get(id: Int, vararg args: Any, names: Map<Int, String> = R.names, dir: String = R.RESOURCE_DIR): String {
        // Ids without a known name render as "#" plus the id, e.g. "#42".
        val name = names[id] ?: return "#$id"
        return format(lookup(name, null, dir), args)
    }

    fun plural(id: Int, quantity: Int, vararg args: Any, names: Map<Int, String> = R.names, dir: String = R.RESOURCE_DIR): String {
        val name = names[id] ?: return "#$id"
        return format(lookup(name, quantity, dir), args)
    }

    private fun lookup(name: String, quantity: Int?, dir: String): String {
        // German locales try values-de first, everything else only the default values.
        val qualifiers =
            if (locale.language == "de") listOf("values-de", "values") else listOf("values")
        for (qualifier in qualifiers) {
            // Each qualifier is loaded once and kept; a missing file is cached as an empty table,
            // so it is never retried.
            val table = tables.getOrPut("$dir/$qualifier") { load(dir, qualifier) }
            val hit =
                if (quantity == null) table.strings[name.removePrefix("string/")]
                else {
                    val forms = table.plurals[name.removePrefix("plurals/")]
                    // Only a quantity of exactly 1 picks "one"; 0 and 2 use "other", as does 1
                    // when "one" is absent.
                    forms?.let { it[if (quantity == 1) "one" else "other"] ?: it["other"] }
                }
            if (hit != null) return hit
        }
        // Returns the prefixed name, e.g. "string/title", which makes untranslated entries
        // visible.
        return name // unresolved → fall back to the R name
    }

    private fun format(text: String, args: Array<out Any>): String {
        val unescaped = text.replace("\\'", "'").replace("\\\"", "\"").replace("\\n", "\n")
        return if (args.isEmpty()) unescaped
        else runCatching { String.format(unescaped, *args) }.getOrDefault(unescaped)
    }

    private fun load(dir: String, qualifier: String): Table {
        val stream = DesktopStrings::class.java.classLoader
            .getResourceAsStream("$dir/$qualifier/strings.xml")
            ?: return Table(emptyMap(), emptyMap())
        // Malformed XML throws out of the lookup.
        val doc = stream.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
        val strings = mutableMapOf<String, String>()
        doc.getElementsByTagName("string").let { nodes ->
            for (i in 0 until nodes.length) {
                val e = nodes.item(i) as Element
                strings[e.getAttribute("name")] = e.textContent
            }
        }
        val plurals = mutableMapOf<String, Map<String, String>>()
        doc.getElementsByTagName("plurals").let { nodes ->
            for (i in 0 until nodes.length) {
                val e = nodes.item(i) as Element
                val forms = mutableMapOf<String, String>()
                e.getElementsByTagName("item").let { items ->
                    for (j in 0 until items.length) {
                        val item = items.item(j) as Element
                        forms[item.getAttribute("quantity")] = item.textContent
                    }
                }
                plurals[e.getAttribute("name")] = forms
            }
        }
        return Table(strings, plurals)
    }
}
