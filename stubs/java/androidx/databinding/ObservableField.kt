// Stand-in for androidx.databinding.ObservableField of databinding-runtime (not served by Maven
// Central): a value whose callbacks are told when set() changes it.
package androidx.databinding

open class ObservableField<T> @JvmOverloads constructor(private var value: T? = null) : BaseObservable() {

    fun get(): T? = value

    fun set(value: T?) {
        if (value !== this.value) {
            this.value = value
            notifyChange()
        }
    }
}
