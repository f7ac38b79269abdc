// Stand-in for androidx.databinding.ObservableBoolean of databinding-runtime (not served by Maven
// Central): a boolean whose callbacks are told when set() changes it.
package androidx.databinding

open class ObservableBoolean @JvmOverloads constructor(private var value: Boolean = false) : BaseObservable() {

    fun get(): Boolean = value

    fun set(value: Boolean) {
        if (value != this.value) {
            this.value = value
            notifyChange()
        }
    }
}
