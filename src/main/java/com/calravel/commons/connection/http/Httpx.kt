package com.calravel.commons.connection.http

import com.calravel.App
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** A GET request through the app's one OkHttp client. */
class Httpx private constructor(url: String?) {
    /**
     * url must not be null. The User-Agent is set first, so headers() can replace it because
     * header() overwrites.
     */
    private val builder = Request.Builder().url(url!!).header("User-Agent", App.getUserAgent())

    fun headers(headers: Map<String, String>) = apply { headers.forEach { (k, v) -> builder.header(k, v) } }

    /** The response; one that is not successful fails the call. */
    fun execute(): Response = client.newCall(builder.build()).execute().also {
        if (!it.isSuccessful) {
            // Closed before throwing because the caller never receives it to close.
            it.close()
            throw IOException("HTTP ${it.code()} from ${it.request().url()}")
        }
    }

    companion object {
        /**
         * Shared, so every request reuses one connection pool and thread pool.
         */
        private val client = OkHttpClient()

        @JvmStatic
        fun request(url: String?) = Httpx(url)
    }
}
