/*
 * Wraps a blocking OkHttp GET in a suspend function by moving the call onto the IO dispatcher, so
 * coroutines can await it without blocking their own thread.
 */
package ru.jalnezo.simedpatientcommon.core.helpers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * A plain GET of url with client, run on the IO dispatcher. The caller reads and closes the body.
 */
suspend fun get(client: OkHttpClient, url: String): Response = withContext(Dispatchers.IO) {
    // execute throws IOException when the network fails, but an HTTP error status such as 404
    // still comes back as a normal Response.
    client.newCall(Request.Builder().url(url).get().build()).execute()
}
