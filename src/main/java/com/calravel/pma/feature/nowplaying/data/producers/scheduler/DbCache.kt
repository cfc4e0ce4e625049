package com.calravel.pma.feature.nowplaying.data.producers.scheduler

import com.calravel.db.KeyValueDao
import io.reactivex.rxjava3.core.Maybe
import org.threeten.bp.Duration

/** A feed body stored under its url; [load] emits it while it is younger than [lifespan], else completes empty. */
class DbCache(private val url: String?, private val lifespan: Duration, private val dao: KeyValueDao) {
    /**
     * The timestamp is the wall-clock time of the save, and url must be non-null.
     */
    fun save(body: String) = dao.put(url!!, body, System.currentTimeMillis())

    fun load(): Maybe<String> = Maybe.fromCallable {
        // With a 1 h lifespan, an entry saved 61 minutes ago, or no entry, makes the Maybe
        // complete empty.
        dao.get(url!!)?.takeIf { System.currentTimeMillis() - it.time < lifespan.toMillis() }?.value
    }
}
