package com.elredex.core.network.xtream

import com.elredex.core.common.AppError
import com.elredex.core.common.AppResult
import com.elredex.core.common.dispatchers.C0reDispatchers
import com.elredex.core.common.dispatchers.Dispatcher
import com.elredex.core.network.di.NetworkJson
import com.elredex.core.network.http.HttpEngine
import com.elredex.core.network.http.fail
import com.elredex.core.network.http.safeNetworkCall
import java.io.BufferedInputStream
import java.io.InputStream
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.DecodeSequenceMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.decodeToSequence
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Typisierte Client-Schicht fuer die Xtream-Codes-API.
 *
 * Alle Zugriffe laufen ueber authentifizierte [XtreamUrls.playerApi]-Anfragen und
 * werden ausnahmslos in [com.elredex.core.common.AppResult] verpackt
 * (`safeNetworkCall`). Listen-Endpunkte werden per kotlinx-serialization
 * aus der Antwort-`JsonArray` dekodiert.
 *
 * Grosse Listen (Live-/VOD-Bestaende tausender Eintraege) werden ueber
 * [streamLiveStreams], [streamVodStreams] und [streamSeries] WERT FUER WERT aus
 * dem Antwort-Stream dekodiert und einzeln weitergereicht. Die Varianten
 * `getLiveStreams`/`getVodStreams`/`getSeries` sammeln denselben Stream am Stueck
 * in eine Liste und eignen sich daher nur fuer kleine Listen.
 */
class XtreamClient internal constructor(
    private val engine: HttpEngine,
    private val ioDispatcher: CoroutineDispatcher,
) {

    /** Injektions-Konstruktor: baut die [HttpEngine] aus [OkHttpClient] und [Json]. */
    @Inject constructor(
        okHttpClient: OkHttpClient,
        @NetworkJson json: Json,
        @Dispatcher(C0reDispatchers.IO) ioDispatcher: CoroutineDispatcher,
    ) : this(HttpEngine(okHttpClient, json), ioDispatcher)

    /** JSON-Konfiguration der [HttpEngine]. */
    internal val json: Json get() = engine.json

    /** Validiert die Zugangsdaten ueber den Player-API-Basisaufruf. */
    suspend fun authenticate(credentials: XtreamCredentials): AppResult<XtreamAccount> =
        safeNetworkCall(ioDispatcher) {
            val url = XtreamUrls.playerApi(credentials)
            val root = engine.getJson(url, JsonElement.serializer())
            // A root that is not an object, or a missing or non-object user_info, counts as
            // rejected credentials rather than as a format error.
            val rootObject = root as? JsonObject ?: fail(AppError.Unauthorized())
            val userInfoElement = rootObject["user_info"] as? JsonObject ?: fail(AppError.Unauthorized())
            val userInfo = json.decodeFromJsonElement<XtreamUserInfo>(userInfoElement)
            // auth == 0 is the only value rejected here; any other value, including a missing
            // field if the model allows it, passes.
            if (userInfo.auth == 0) fail(AppError.Unauthorized())
            // server_info is optional: if it is missing or not an object, the account is built
            // with null.
            val serverInfo = (rootObject["server_info"] as? JsonObject)
                ?.let { json.decodeFromJsonElement<XtreamServerInfo>(it) }
            XtreamAccount(userInfo, serverInfo)
        }

    suspend fun authenticate(baseUrl: String, username: String, password: String): AppResult<XtreamAccount> =
        authenticate(XtreamCredentials(baseUrl, username, password))

    suspend fun getLiveCategories(credentials: XtreamCredentials): AppResult<List<XtreamCategory>> =
        getList(credentials, "get_live_categories", XtreamCategory.serializer())

    suspend fun getVodCategories(credentials: XtreamCredentials): AppResult<List<XtreamCategory>> =
        getList(credentials, "get_vod_categories", XtreamCategory.serializer())

    suspend fun getSeriesCategories(credentials: XtreamCredentials): AppResult<List<XtreamCategory>> =
        getList(credentials, "get_series_categories", XtreamCategory.serializer())

    /** Komplette Live-Liste in den Speicher (kleine Listen). */
    suspend fun getLiveStreams(
        credentials: XtreamCredentials,
        categoryId: String? = null,
    ): AppResult<List<XtreamLiveStream>> =
        collectStream(credentials, "get_live_streams", categoryId, XtreamLiveStream.serializer())

    /** Komplette VOD-Liste in den Speicher (grosse Bestaende -> lieber [streamVodStreams]). */
    suspend fun getVodStreams(
        credentials: XtreamCredentials,
        categoryId: String? = null,
    ): AppResult<List<XtreamVodStream>> =
        collectStream(credentials, "get_vod_streams", categoryId, XtreamVodStream.serializer())

    /** Komplette Serien-Liste in den Speicher (grosse Bestaende -> lieber [streamSeries]). */
    suspend fun getSeries(
        credentials: XtreamCredentials,
        categoryId: String? = null,
    ): AppResult<List<XtreamSeries>> =
        collectStream(credentials, "get_series", categoryId, XtreamSeries.serializer())

    /**
     * Stream-Variante fuer die grosse Live-Liste: jedes Element wird einzeln an
     * [onItem] gereicht, damit der Speicher nie den ganzen Bestand haelt. Liefert die
     * Anzahl weitergereichter Eintraege; fehlerhafte Zeilen werden uebersprungen und
     * ueber [onSkipped] gemeldet. Respektiert die Cancellation (per 500-Eintraege-Gate).
     */
    suspend fun streamLiveStreams(
        credentials: XtreamCredentials,
        categoryId: String? = null,
        onSkipped: ((Int) -> Unit)? = null,
        onItem: suspend (XtreamLiveStream) -> Unit,
    ): AppResult<Int> = streamAction(
        credentials, "get_live_streams", categoryId, XtreamLiveStream.serializer(), onSkipped, onItem,
    )

    /**
     * Stream-Variante fuer die grosse VOD-Liste: jedes Element wird einzeln an
     * [onItem] gereicht, damit der Speicher nie die ganze Liste haelt.
     * Liefert die Anzahl weitergereichter Eintraege; fehlerhafte Zeilen werden
     * uebersprungen. Respektiert die Cancellation.
     */
    suspend fun streamVodStreams(
        credentials: XtreamCredentials,
        categoryId: String? = null,
        onSkipped: ((Int) -> Unit)? = null,
        onItem: suspend (XtreamVodStream) -> Unit,
    ): AppResult<Int> = streamAction(
        credentials, "get_vod_streams", categoryId, XtreamVodStream.serializer(), onSkipped, onItem,
    )

    /**
     * Stream-Variante fuer die grosse Serien-Liste: jedes Element wird einzeln an
     * [onItem] gereicht, damit der Speicher nie die ganze Liste haelt. Liefert die
     * Anzahl weitergereichter Eintraege; fehlerhafte Zeilen werden uebersprungen.
     * Respektiert die Cancellation.
     */
    suspend fun streamSeries(
        credentials: XtreamCredentials,
        categoryId: String? = null,
        onSkipped: ((Int) -> Unit)? = null,
        onItem: suspend (XtreamSeries) -> Unit,
    ): AppResult<Int> = streamAction(
        credentials, "get_series", categoryId, XtreamSeries.serializer(), onSkipped, onItem,
    )

    /**
     * Serien-Metadaten fuer eine Serie. Die `episodes`-Sicht liegt in drei Serverformen
     * vor und wird auf eine flache, nach Staffel/Folge sortierte Liste normalisiert:
     *  - typisch: staffel-keyed Objekt `{"1":[...],"2":[...]}` -> Staffel aus dem Key,
     *  - Edge: flache Liste `[...]` -> Staffel/Folge jeweils aus jedem Eintrag,
     *  - leer oder fehlend -> leere Episodenliste.
     */
    suspend fun getSeriesInfo(
        credentials: XtreamCredentials,
        seriesId: Long,
    ): AppResult<XtreamSeriesInfo> = safeNetworkCall(ioDispatcher) {
        val url = XtreamUrls.playerApi(
            credentials, "get_series_info", mapOf("series_id" to seriesId.toString()),
        )
        // A root that is not an object is reported as NotFound.
        val root = engine.getJson(url, JsonElement.serializer()) as? JsonObject
            ?: fail(AppError.NotFound())
        val details = (root["info"] as? JsonObject)
            ?.let { json.decodeFromJsonElement<XtreamSeriesDetails>(it) }
        // A seasons value that is not an array gives an empty list, and non-object entries are
        // dropped. Decode errors here, as in episodes, are thrown rather than skipped.
        val seasons = (root["seasons"] as? JsonArray).orEmpty()
            .mapNotNull { it as? JsonObject }
            .map { json.decodeFromJsonElement<XtreamSeason>(it) }
        // With keyed episodes, a key that is not an integer gives no season hint. Episodes without
        // season or episode number sort as 0, i.e. first. The sort is stable, so ties keep server
        // order. For example, keys "2" then "1" come out with season 1 first.
        val episodes = when (val rawEpisodes = root["episodes"]) {
            is JsonObject -> rawEpisodes.flatMap { (seasonKey, value) ->
                decodeEpisodes(value, seasonKey.toIntOrNull())
            }
            is JsonArray -> rawEpisodes.flatMap { decodeEpisodes(it, null) }
            else -> emptyList()
        }.sortedWith(compareBy({ it.season ?: 0 }, { it.episodeNum ?: 0 }))
        XtreamSeriesInfo(seriesId, details, seasons, episodes)
    }

    /**
     * Dekodiere eine Staffel-Aufsplittung (Liste oder einzelnes Objekt).
     * Nicht-Objekt-Eintraege werden uebersprungen; eine fehlende `season` wird, falls
     * vorhanden, mit dem staffel-keyed Hinweis ergaenzt.
     */
    internal fun decodeEpisodes(element: JsonElement, seasonHint: Int?): List<XtreamEpisode> {
        // A single object is accepted as a one-episode season. Scalars and null give no episodes.
        val objects = when (element) {
            is JsonArray -> element.mapNotNull { it as? JsonObject }
            is JsonObject -> listOf(element)
            else -> emptyList()
        }
        return objects.map { obj ->
            json.decodeFromJsonElement<XtreamEpisode>(obj)
        }.map { episode ->
            if (episode.season == null && seasonHint != null) episode.copy(season = seasonHint) else episode
        }
    }

    private suspend fun <T> getList(
        credentials: XtreamCredentials,
        action: String,
        serializer: KSerializer<T>,
    ): AppResult<List<T>> = safeNetworkCall(ioDispatcher) {
        val url = XtreamUrls.playerApi(credentials, action)
        val root = engine.getJson(url, JsonElement.serializer())
        // Unlike the streaming path, a root that is not an array yields an empty list rather than
        // an error.
        if (root !is JsonArray) emptyList()
        else json.decodeFromJsonElement(ListSerializer(serializer), root)
    }

    /** Sammelt eine Stream-Action in eine Liste (haelt die Antwort komplett -> nur kleine Listen). */
    private suspend fun <T> collectStream(
        credentials: XtreamCredentials,
        action: String,
        categoryId: String?,
        serializer: DeserializationStrategy<T>,
    ): AppResult<List<T>> {
        val buffer = ArrayList<T>()
        // Items collect through onItem. On Error, whatever was buffered before the failure is
        // discarded. Skips are silent here because no onSkipped is passed.
        return when (val result = streamAction(credentials, action, categoryId, serializer, null, buffer::add)) {
            is AppResult.Success -> AppResult.Success(buffer)
            is AppResult.Error -> result
        }
    }

    /**
     * Gemeinsamer Antwort-Stream-Pfad: oeffnet den Streaming-Request ueber
     * [HttpEngine.stream] und delegiert die Dekodierung an [decodeArrayStreaming].
     */
    private suspend fun <T> streamAction(
        credentials: XtreamCredentials,
        action: String,
        categoryId: String?,
        serializer: DeserializationStrategy<T>,
        onSkipped: ((Int) -> Unit)?,
        onItem: suspend (T) -> Unit,
    ): AppResult<Int> = safeNetworkCall(ioDispatcher) {
        // Only a null categoryId omits the parameter; an empty string is still sent as
        // category_id.
        val params = if (categoryId != null) mapOf("category_id" to categoryId) else emptyMap()
        val request = Request.Builder().url(XtreamUrls.playerApi(credentials, action, params)).get().build()
        engine.stream(request) { input -> decodeArrayStreaming(input, serializer, onSkipped, onItem) }
    }

    /**
     * Kern des Wert-fuer-Wert-Dekodierens: pruefe das erste relevante Byte
     * (`[`), dann dekodiere Element fuer Element, ohne den Array-Knoten jemals am
     * Stueck im Speicher zu halten. Liefert die Anzahl weitergereichter Eintraege und
     * meldet uebersprungene Zeilen ueber [onSkipped].
     *
     * Cancellation: zwischen den Elementen wird
     * `currentCoroutineContext().ensureActive()` gepollt (per [CANCELLATION_CHECK_INTERVAL]-
     * Eintraege-Gate, nicht pro Zeile), damit der Abbruch der aufrufenden Coroutine
     * das Lesen IN den Stream greift.
     */
    internal suspend fun <T> decodeArrayStreaming(
        raw: InputStream,
        serializer: DeserializationStrategy<T>,
        onSkipped: ((Int) -> Unit)?,
        onItem: suspend (T) -> Unit,
    ): Int {
        // decodeToSequence reads from this same buffered stream, so the byte peeked and reset
        // above is read again and the '[' is consumed by ARRAY_WRAPPED mode.
        val input = BufferedInputStream(raw, BUFFER_SIZE)
        // The stream must start with '[' once leading whitespace and BOM bytes are skipped. An
        // object or an empty body (peek returns -1) fails here with a Parse error whose cause is
        // XtreamUnexpectedFormatException. That cause is what lets isUnexpectedFormat tell this
        // case apart from timeouts or connection errors.
        if (peekFirstSignificantByte(input) != '['.code) {
            fail(unexpectedFormatError())
        }

        // Wert fuer Wert: decodeToSequence haelt NUR das aktuelle Element im Speicher
        // (kein Array-Knoten) UND liest lazy aus dem Stream -- pro Eintrag geringe Kosten.
        val elements = json.decodeToSequence(
            input, JsonElement.serializer(), DecodeSequenceMode.ARRAY_WRAPPED,
        )

        var count = 0
        var skipped = 0
        var seen = 0
        val iterator = elements.iterator()
        while (iterator.hasNext()) {
            val element = iterator.next()
            val value = decodeElementOrNull(serializer, element)
            if (value != null) {
                onItem(value.value)
                count++
            } else {
                skipped++
            }
            seen++
            if (seen % CANCELLATION_CHECK_INTERVAL == 0) {
                currentCoroutineContext().ensureActive()
            }
        }
        // Einmalige Zusammenfassung statt zeilenweisem Logging.
        if (skipped > 0) onSkipped?.invoke(skipped)
        return count
    }

    /**
     * Success is signalled by the wrapper rather than the value, so that a T that legitimately
     * decodes to null is still passed on and counted instead of being treated as a skipped
     * element.
     */
    private class Decoded<T>(val value: T)

    /** Dekodiere EIN Array-Element; defekte Provider-Infos werden uebersprungen statt zu crashen. */
    private fun <T> decodeElementOrNull(serializer: DeserializationStrategy<T>, element: JsonElement): Decoded<T>? =
        try {
            /**
             * Any other exception type thrown during decoding is not caught here and ends the
             * whole stream.
             */
            Decoded(json.decodeFromJsonElement(serializer, element))
        } catch (_: SerializationException) {
            null
        } catch (_: IllegalArgumentException) {
            null
        }

    /**
     * Liest Whitespace/UTF-8-BOM ueberspringend bis zum ersten relevanten Byte und
     * setzt den Stream wieder davor zurueck. Liefert -1 bei Stream-Ende.
     */
    private fun peekFirstSignificantByte(input: BufferedInputStream): Int {
        while (true) {
            // The mark is set again on every pass so that reset rewinds only to just before the
            // byte last read, never to skipped bytes. A read limit of 1 is enough because exactly
            // one byte is read after each mark.
            input.mark(1)
            val value = input.read()
            if (value == -1) return -1
            // Each of the three BOM bytes is skipped on its own, wherever it appears before the
            // first significant byte, not only as a complete sequence.
            if (value == UTF8_BOM_FIRST ||
                value == UTF8_BOM_SECOND ||
                value == UTF8_BOM_THIRD ||
                Character.isWhitespace(value)
            ) {
                continue
            }
            input.reset()
            return value
        }
    }

    /**
     * Used only as the marker cause inside AppError.Parse, so that isUnexpectedFormat can
     * recognise it.
     */
    class XtreamUnexpectedFormatException : Exception(UNEXPECTED_FORMAT_MESSAGE)

    companion object {
        /** Puffergroesse des BufferedInputStream um den Body-Stream (64 KB). */
        private const val BUFFER_SIZE = 64 * 1024
        /** Abbruch-Pruefintervall in Eintraegen: pollt ensureActive nicht pro Zeile. */
        private const val CANCELLATION_CHECK_INTERVAL = 500
        private const val UNEXPECTED_FORMAT_MESSAGE = "Unerwartetes Antwortformat des Servers (keine Liste)"
        private const val UTF8_BOM_FIRST = 0xEF
        private const val UTF8_BOM_SECOND = 0xBB
        private const val UTF8_BOM_THIRD = 0xBF

        private fun unexpectedFormatError(): AppError =
            AppError.Parse(UNEXPECTED_FORMAT_MESSAGE, XtreamUnexpectedFormatException())

        /**
         * `true`, wenn der Fehler ein unerwartetes Antwortformat (keine Liste) meldet,
         * im Unterschied zu anderen Fehlern wie Timeout, Verbindungsfehler oder 5xx.
         */
        fun isUnexpectedFormat(error: AppError): Boolean =
            error is AppError.Parse &&
                error.cause is XtreamUnexpectedFormatException
    }
}
