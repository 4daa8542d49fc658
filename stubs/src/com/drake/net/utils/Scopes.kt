// Stand-in for com.drake.net's scope functions (the library is served by no reachable registry),
// written from this app's callers.
package com.drake.net.utils

import androidx.lifecycle.LifecycleOwner
import com.drake.net.scope.AndroidScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Launches [block] on [dispatcher] (the main thread by default) until this owner is destroyed. */
fun LifecycleOwner.scopeLife(
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
    block: suspend CoroutineScope.() -> Unit
) = AndroidScope(this, dispatcher).also { it.launch(block = block) }

/** As [scopeLife], for network work: what fails is caught and logged by the scope. */
fun LifecycleOwner.scopeNetLife(
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
    block: suspend CoroutineScope.() -> Unit
) = scopeLife(dispatcher, block)
