package com.pelnenix.util.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The dispatchers the app runs its work on.
 */
object Dispatchers {
    /**
     * These are getters, not stored values, so each access reads the kotlinx dispatcher.
     */
    val Main: CoroutineDispatcher get() = kotlinx.coroutines.Dispatchers.Main
    val IO: CoroutineDispatcher get() = kotlinx.coroutines.Dispatchers.IO
}

interface DispatcherProvider {
    fun io(): CoroutineDispatcher
}

class DefaultDispatcherProvider : DispatcherProvider {
    /**
     * Callers that take a DispatcherProvider can be given another io dispatcher without changing
     * their code.
     */
    override fun io(): CoroutineDispatcher = Dispatchers.IO
}

/**
 * Launches [block] in the background on [dispatcher], in a coroutine named [name]; no caller scope
 * owns it.
 */
fun work(name: String, dispatcher: CoroutineDispatcher, block: suspend CoroutineScope.() -> Unit): Job =
    CoroutineScope(dispatcher + CoroutineName(name)).launch(block = block)
