package androidx.lifecycle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel that reads its data of type [D] off the main thread and hands it, on the main thread,
 * to the callback last given to [load]. Kotlin rather than Java: a Java base class has an
 * invariant type parameter, which `ObservedViewModel<out D>` could not extend.
 */
abstract class CallbackViewModel<out D> : ViewModel() {
    private var callback: ((D) -> Unit)? = null

    /** Reads the data; runs on the IO dispatcher. */
    protected abstract fun loadData(): D

    suspend fun data(): D = withContext(Dispatchers.IO) { loadData() }

    /** Keeps [callback] and reads the data for it. */
    fun load(callback: (D) -> Unit) {
        this.callback = callback
        reload()
    }

    /** Reads the data again for the callback last given to [load]; nothing without one. */
    fun reload() {
        // Taken into a local so the launched read goes to the callback current at launch, even if
        // load sets another before it finishes.
        val callback = callback ?: return
        viewModelScope.launch { callback(data()) }
    }

    override fun onCleared() {
        super.onCleared()
        // Dropped so a later reload reads nothing and the view model stops holding the caller's
        // callback.
        callback = null
    }
}
