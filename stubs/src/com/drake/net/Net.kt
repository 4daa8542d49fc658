// Stand-in for the com.drake.net library, which no reachable registry serves: only the members this
// app calls, written from its callers. The request is made with OkHttp.
package com.drake.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import okhttp3.OkHttpClient
import okhttp3.Request

private val client = OkHttpClient()

/** Starts a GET of [path] on the IO dispatcher; this stand-in answers with the okhttp3.Response. */
@Suppress("UNCHECKED_CAST", "FunctionName")
fun <M> CoroutineScope.Get(path: String): Deferred<M> = async(Dispatchers.IO) {
    // The path goes to OkHttp as it is, so a relative path throws here, while the library puts its
    // configured host in front of it.
    client.newCall(Request.Builder().url(path).build()).execute() as M
}
