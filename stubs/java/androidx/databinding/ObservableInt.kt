// Stand-in for androidx.databinding.ObservableInt of databinding-runtime (not served by Maven
// Central): an int whose callbacks are told when set() changes it.
package androidx.databinding

open class ObservableInt @JvmOverloads constructor(private var value: Int = 0) : BaseObservable() {

    fun get(): Int = value

    fun set(value: Int) {
        if (value != this.value) {
            this.value = value
            notifyChange()
        }
    }
}
