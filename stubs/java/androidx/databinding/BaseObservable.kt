// Stand-in for androidx.databinding.BaseObservable of databinding-runtime (not served by Maven
// Central); the Observable interface itself comes from databinding-common.
package androidx.databinding

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The library class also has notifyPropertyChanged; this stub does not.
 */
open class BaseObservable : Observable {
    private val callbacks = CopyOnWriteArrayList<Observable.OnPropertyChangedCallback>()

    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        callbacks.add(callback)
    }

    override fun removeOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        callbacks.remove(callback)
    }

    /** Tells every callback that this object changed (property id 0: all properties). */
    fun notifyChange() {
        callbacks.forEach { it.onPropertyChanged(this, 0) }
    }
}
