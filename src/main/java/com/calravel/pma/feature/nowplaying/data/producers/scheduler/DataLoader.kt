/*
 * Turns one station's now-playing feed into a list of SongEvent values. At construction it builds
 * a parser from the station's format and mapping and keeps any failure as a Result. load() tries a
 * database cache first, but only for daily formats, and then the HTTP feed. It parses the first
 * body it gets, then runs the events through SongEventProcessor.removeOld and process, all on the
 * io scheduler. The parser and its steps are plain functions put together in the companion object.
 */
package com.calravel.pma.feature.nowplaying.data.producers.scheduler

import com.annimon.stream.Stream
import com.google.common.net.MediaType
import com.calravel.App
import com.calravel.commons.connection.http.Httpx
import com.calravel.commons.lang.LangUtils
import com.calravel.commons.xml.dom.Dom
import com.calravel.pma.feature.nowplaying.data.SongInfo
import com.calravel.pma.feature.nowplaying.data.events.SongEvent
import com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.Parser
import com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.TimeParser
import com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.TimeParsers
import com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.mapper.ListJsonMapper
import com.calravel.pma.feature.nowplaying.data.producers.scheduler.parsers.mapper.MetadataMap
import com.calravel.pra.common.android.Assets
import com.calravel.rbm.data.NpDataFormat
import com.calravel.rbm.data.Station
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.threeten.bp.Duration

/**
 * Both URL and format are read from the station once, when the object is built, so later changes
 * to the station are not seen.
 */
class DataLoader(private val station: Station, private val cacheLifespan: Duration) {

    private val sourceUrl: String? = station.displayLiveStreamUrl
    private val format: NpDataFormat? = station.displayLiveStreamFormat

    // compose parser with all steps
    private val parser = runCatching {
        // Errors from createParser, such as a missing format or mapping or an unsupported format,
        // are kept in this Result instead of being thrown. Every later parse then gives back the
        // same failure, and load() emits it as an error.
        createParser(station)
    }

    fun load(): Single<List<SongEvent>> {
        // format must not be null here. Only daily formats get a DbCache, so snapshot formats
        // always go to the network.
        val cache = if (format!!.isDaily) DbCache(
            sourceUrl, cacheLifespan, App.ctx()!!.cacheDb().keyValueDao()
        ) else null

        // A network body is parsed twice, once here to decide whether to cache it and again in the
        // map step below.
        val saveToCache: (String) -> Unit = { if (cache != null && parse(it).isSuccess) cache.save(it) }

        // Deferred, so the cache is read at each subscription and not when load() is called.
        val loadFromCache = Maybe.defer {
            cache?.load() ?: Maybe.empty()
        }

        // Only bodies fetched from the network that parse are saved; a cache hit is not written
        // back.
        val loadFromNetwork = Maybe.defer { loadFromNetwork() }
            .doOnSuccess(saveToCache)

        // concat subscribes to the network source only if the cache source completes empty. If
        // both are empty, firstOrError fails with NoSuchElementException, and any network error is
        // passed on unchanged.
        return Maybe.concat(loadFromCache, loadFromNetwork)
            .firstOrError()
            .map(::parse)
            .flatMap { result ->
                result.fold(
                    onSuccess = { Single.just(it) },
                    onFailure = { Single.error<Stream<SongEvent>>(it) }
                )
            }
            .map(SongEventProcessor::removeOld)
            .map(SongEventProcessor::process)
            .subscribeOn(Schedulers.io())
    }

    override fun toString(): String {
        return "DataLoader{" +
                "station.id=" + station.id +
                ", sourceUrl='" + sourceUrl + '\'' +
                ", format='" + format + '\'' +
                ", parser=" + parser +
                '}'
    }

    /**
     * Runs the stored parser on the body, or returns the stored construction failure without
     * parsing.
     */
    private fun parse(body: String) = parser.fold(
        onSuccess = { it(body) },
        onFailure = { Result.failure(it) }
    )

    /**
     * Chains a Result: a success goes to transform, and a failure is passed on with its original
     * exception.
     */
    inline fun <R, T> Result<T>.flatMap(transform: (T) -> Result<R>): Result<R> =
        fold(
            onSuccess = { transform(it) },
            onFailure = { Result.failure(it) }
        )

    /**
     * Throwing here happens inside Maybe.defer, so it reaches the subscriber as an error signal.
     */
    private fun loadFromNetwork(): Maybe<String> {
        if (format == null) {
            error("Station's displayLiveStreamFormat is not set ")
        }
        // XML formats get an XML Accept header and JSON formats a JSON one. A format that is
        // neither sends no Accept header.
        val acceptTypes = HashMap<String, String>()
        if (format.isXml) {
            acceptTypes["Accept"] = MediaType.XML_UTF_8.toString()
        } else if (format.isJson) {
            acceptTypes["Accept"] = MediaType.JSON_UTF_8.toString()
        }
        // The request runs only on subscription, on the io thread chosen in load().
        return Maybe.fromCallable {
            if (TEST) {
                Assets.read(App.ctx(), testData)
            } else {
                // A missing response body throws here, and the Maybe fails.
                Httpx.request(sourceUrl).headers(acceptTypes).execute().body()!!.string()
            }
        }
    }

    /**
     * Asset path, read only while TEST is true.
     */
    private val testData: String
        get() = "test/WCPE_Playlist.json"

    companion object {
        private const val TAG = "NowPlaying.DataLoader"
        private const val TEST = false
        /**
         * Picks the input adapter, the parser supplier and the time parser for each supported
         * format.
         */
        private fun createParser(station: Station): (String) -> Result<Stream<SongEvent>> {
            val fmt = station.displayLiveStreamFormat
                ?: throw IllegalArgumentException("station's displayLiveStreamFormat is not set")

            val map = station.displayLiveStreamMapping
                ?: throw IllegalArgumentException("station's displayLiveStreamMapping is not set")

            // Used only by the daily formats, through TimeParsers.iso8601.
            val offset = LangUtils.intValue(station.timeZoneOffset)

            return when (fmt) {
                // The snapshot formats all time their events with
                // TimeParsers.durationFromNow(Duration.ofSeconds(15)).
                NpDataFormat.NPR_COMPOSER_DATA -> compose(
                    ComposerSupplier, ComposerAdapter, TimeParsers.durationFromNow(
                        Duration.ofSeconds(15)
                    )
                )
                // The document is parsed and only its root element is given to the parser.
                NpDataFormat.MAPPING_SNAPSHOT_XML -> compose(
                    mapper(XmlSnapshotConstructor, map), { Dom.parseDoc(it).documentElement }, TimeParsers.durationFromNow(
                        Duration.ofSeconds(15)
                    )
                )
                NpDataFormat.MAPPING_SNAPSHOT_JSON -> compose(
                    mapper(
                        JsonSnapshotConstructor,
                        map
                    ), {
                        // A top-level array gives its first object, so an empty array throws, and
                        // compose catches that.
                        when (val json = JSONTokener(it).nextValue()) {
                            is JSONArray -> json.getJSONObject(0)
                            is JSONObject -> json
                            else -> error("Json is not an array or an object")
                        }
                    }, TimeParsers.durationFromNow(
                        Duration.ofSeconds(15)
                    )
                )
                // The daily XML parser gets the whole parsed document, not its root element.
                NpDataFormat.MAPPING_DAILY_XML -> compose(
                    mapper(XmlDailyConstructor, map), Dom::parseDoc, TimeParsers.iso8601(offset)
                )
                NpDataFormat.MAPPING_DAILY_JSON -> compose(
                    mapper(JsonDailyConstructor, map), { ListJsonMapper.parseObjectOrArray(it).get() }, TimeParsers.iso8601(
                        offset
                    )
                )
                else -> error("Unsupported format: $fmt")
            }
        }

        /**
         * Each call of the returned supplier builds a new MetadataMap and parser, so a new pair is
         * made for every parse.
         */
        private fun <T> mapper(
            constructor: (MetadataMap) -> Parser<T>, map: String
        ): () -> Parser<T> = { constructor(MetadataMap(map)) }

        /**
         * runCatching wraps adapter, parse and map together, so an exception in any of them
         * becomes a failed Result.
         */
        private fun <R, T> compose(
            parserSupplier: () -> Parser<T>, inputDataAdapter: (R) -> T, timeParser: TimeParser
        ): (R) -> Result<Stream<SongEvent>> = { input ->
            runCatching {
                parserSupplier().parse(inputDataAdapter(input))
                    .map(toEventWith(timeParser))
            }
        }

        /**
         * The event's interval comes from the song's playDate, startTime and endTime, read by the
         * format's time parser.
         */
        private fun toEventWith(timeParser: TimeParser): (SongInfo) -> SongEvent = { songInfo ->
            SongEvent.Builder()
                .value(songInfo)
                .interval(timeParser.parseTimeInterval(songInfo.playDate, songInfo.startTime, songInfo.endTime))
                .build()
        }
    }
}
