/*
 * Ties a ViewModel to content-change notifications for one Uri and to local broadcasts that match
 * a filter supplied by the subclass. Assigning observedUri, first in init, closes any cached
 * observer and receiver and then registers them again. Both are kept in the ViewModel's tag store
 * as Closeables, so clearing the ViewModel closes them, which unregisters them. A content change
 * only sets contentChanged, which subclasses read to decide whether to reload, and broadcasts go
 * to onBroadcastReceived.
 */
package androidx.lifecycle

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.util.CCLogger
import java.io.Closeable

/**
 * ViewModel that registers an observer for the [observedUri] when created and exposes the
 * [contentChanged] property so that it can be used by fragments to check if the data needs to be
 * reloaded.
 */
abstract class ObservedViewModel<out D>(
        observedUri: Uri?
) : CallbackViewModel<D>() {
    companion object {
        val TAG: String = ObservedViewModel::class.java.simpleName
    }

    /**
     * JvmField makes this a plain protected field for Java subclasses, and once set it stays true
     * until onCleared resets it.
     */
    @JvmField
    protected var contentChanged: Boolean = false
    protected abstract val broadcastIntentFilter: IntentFilter
    var enableReloadWhenContentChanged = false

    internal var observedUri: Uri? = null
        set(value) {
            field = value
            // Runs on every assignment, including the one in init; the cached observer and
            // receiver are unregistered first, so a new Uri replaces the old registration.
            getTag<Closeable>("androidx.lifecycle.ContentObserver")?.close()
            getTag<Closeable>("androidx.lifecycle.BroadcastReceiver")?.close()
            registerBroadcastReceiverAndContentObserver()
        }

    init {
        this.observedUri = observedUri
    }

    @Suppress("ObjectLiteralToLambda")
    private fun getContentObserver(): ContentObserver {
        val contentObserver: ContentObserver? = getTag("androidx.lifecycle.ContentObserver")
        if (contentObserver != null) {
            return contentObserver
        }
        // setTagIfAbsent stores and returns this instance, and later calls get the cached one, so
        // a Uri change re-registers the same observer after closing it. Handler() delivers
        // onChange on the Looper of the thread that builds the observer.
        return setTagIfAbsent("androidx.lifecycle.ContentObserver", object : ContentObserver(Handler()), Closeable {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                super.onChange(selfChange, uri)
                this@ObservedViewModel.onContentChanged()
            }

            override fun close() {
                ApplicationDelegate.getContext().contentResolver.unregisterContentObserver(this)
            }
        })
    }

    @Suppress("ObjectLiteralToLambda")
    private fun getBroadcastReceiver(): BroadcastReceiver {
        val receiver: BroadcastReceiver? = getTag("androidx.lifecycle.BroadcastReceiver")
        if (receiver != null) {
            return receiver
        }
        return setTagIfAbsent("androidx.lifecycle.BroadcastReceiver", object : BroadcastReceiver(), Closeable {
            override fun onReceive(context: Context, intent: Intent) {
                this@ObservedViewModel.onBroadcastReceived(context, intent)
            }

            override fun close() {
                LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(this)
            }
        })
    }

    private fun registerBroadcastReceiverAndContentObserver() {
        try {
            // Uri.EMPTY is treated like null, so neither one gets a content observer, but the
            // receiver below is still registered.
            val uri = if (Uri.EMPTY == this.observedUri) null else this.observedUri
            uri?.let {
                val contentResolver = ApplicationDelegate.getContext().contentResolver
                // notifyForDescendants is false, so changes to child Uris do not trigger onChange.
                contentResolver.registerContentObserver(it, false, getContentObserver())
            }
        } catch (exception: IllegalArgumentException) {
            CCLogger.error(TAG, "registerBroadcastReceiverAndContentObserver", "Invalid Uri(${this.observedUri}) used for observer", exception)
        }
        // This runs even when the observer registration above failed and was logged.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(getBroadcastReceiver(), broadcastIntentFilter)
    }

    open fun onContentChanged() {
        contentChanged = true
    }

    /**
     * The tagged Closeables are unregistered when the ViewModel is cleared, so this only resets
     * the flag.
     */
    override fun onCleared() {
        super.onCleared()
        contentChanged = false
    }

    /**
     * By default broadcasts are ignored; subclasses override this to react to intents that match
     * broadcastIntentFilter.
     */
    protected open fun onBroadcastReceived(context: Context?, intent: Intent?) {
    }
}
