/*
 * Single-fragment host: onCreate reads a fragment class name and an arguments Bundle from the
 * intent that buildIntent makes. On first creation it instantiates that fragment into a
 * FrameLayout it builds in code. The Up button closes the activity.
 */
package com.pelnenix.bearing.widget

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.debug.fragment.DiagnosticFragment

/**
 * Hosts the fragment whose class and arguments its intent names; started with none, it shows the
 * diagnostics screen.
 */
class BaseDrawerOrBottomNavActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = R.id.content_frame })
        // After recreation the fragment manager restores the fragment itself; replacing it again
        // would swap in a new instance and lose its state.
        if (savedInstanceState == null) {
            val fragmentClass = intent.getStringExtra(EXTRA_FRAGMENT_CLASS) ?: DiagnosticFragment::class.java.name
            // The fragment factory loads the class by name and throws if it cannot; arguments stay
            // null when the intent carries none.
            val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, fragmentClass).apply {
                arguments = intent.getBundleExtra(EXTRA_FRAGMENT_ARGS)
            }
            supportFragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit()
        }
    }

    /**
     * This is the platform action bar; when the theme has none, it is null and nothing happens.
     */
    fun showUpButton() {
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == android.R.id.home) {
            // Up returns to whatever activity started this one, not to a fixed parent screen.
            finish()
            true
        } else super.onOptionsItemSelected(item)

    companion object {
        const val EXTRA_FRAGMENT_CLASS = "fragment_class"
        const val EXTRA_FRAGMENT_ARGS = "fragment_args"

        // Writes the same two extras that onCreate reads, so the fragment class and its arguments
        // always travel together.
        @JvmStatic
        fun buildIntent(context: Context, fragmentClass: Class<out Fragment>, args: Bundle?): Intent =
            Intent(context, BaseDrawerOrBottomNavActivity::class.java)
                .putExtra(EXTRA_FRAGMENT_CLASS, fragmentClass.name)
                .putExtra(EXTRA_FRAGMENT_ARGS, args)
    }
}
