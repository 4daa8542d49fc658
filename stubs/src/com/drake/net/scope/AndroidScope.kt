// Stand-in for com.drake.net's AndroidScope (the library is served by no reachable registry): a
// coroutine scope tied to a lifecycle, written from this app's callers.
package com.drake.net.scope

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

/** Runs its coroutines on [dispatcher], logs what they throw, and is cancelled when [lifecycleOwner] is destroyed. */
open class AndroidScope(lifecycleOwner: LifecycleOwner, dispatcher: CoroutineDispatcher) : CoroutineScope {

    private val job = SupervisorJob()

    override val coroutineContext: CoroutineContext = dispatcher + job +
        CoroutineExceptionHandler { _, e -> Log.e("AndroidScope", e.toString(), e) }

    init {
        // This only ever cancels on ON_DESTROY. The library's AndroidScope instead takes the
        // lifecycle event to cancel on as a parameter, with ON_DESTROY as the default.
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) cancel()
        })
    }

    fun cancel() = job.cancel()
}
