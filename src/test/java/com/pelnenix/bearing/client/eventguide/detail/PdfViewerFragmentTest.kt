/*
 * Writes a tiny two-page PDF to the cache directory and opens it in PdfViewerFragment hosted by
 * BaseDrawerOrBottomNavActivity. It then pages forward and back, each time checking the page
 * label, the bitmap's size against the ImageView width, and which buttons are enabled. Finally it
 * destroys that screen and opens a path with no file, requiring a zero-page label and no uncaught
 * exception.
 */
package com.pelnenix.bearing.client.eventguide.detail

import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.widget.*
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.detail.fragment.PdfViewerFragment
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PdfViewerFragmentTest {

    @Test
    fun pagesThroughPdf() {
        val ctx = RuntimeEnvironment.getApplication()
        // Page 1 has its parent's size
        val pdf = File(ctx.cacheDir, "a.pdf").apply {
            // Object 1 is the page tree with a 200x100 box. Page object 2 has no box of its own,
            // while page object 3 sets 90x90. The expected height-to-width ratios are therefore
            // 100/200 = 0.5 for page one and 90/90 = 1.0 for page two.
            writeText("1 0 obj<</Type/Pages/MediaBox[0 0 200 100]>>endobj 2 0 obj<</Type/Page/Parent 1 0 R>>endobj " +
                "3 0 obj<</Type/Page/Parent 1 0 R/MediaBox[0 0 90 90]>>endobj")
        }
        val args = Bundle().apply { putString(PdfViewerFragment.ARG_PDF_PATH, pdf.path) }
        val controller = Robolectric.buildActivity(BaseDrawerOrBottomNavActivity::class.java,
            BaseDrawerOrBottomNavActivity.buildIntent(ctx, PdfViewerFragment::class.java, args)).setup()
        val a = controller.get()
        val image = a.requireViewById<ImageView>(R.id.pdf_image)
        val prev = a.requireViewById<Button>(R.id.pdf_previous)
        val next = a.requireViewById<Button>(R.id.pdf_next)
        // Polls up to 301 rounds of looper draining and 10 ms sleeps until the label and bitmap
        // height match. The bitmap must be as wide as the ImageView and as tall as that width
        // times the ratio; with a 0.5 ratio, an 800-pixel-wide view expects height 400.
        fun shows(page: String, ratio: Double, prevOn: Boolean, nextOn: Boolean) {
            val bitmap = { (image.drawable as? BitmapDrawable)?.bitmap }
            val state = { a.requireViewById<TextView>(R.id.pdf_page_text).text.toString() to bitmap()?.height }
            val want = { page to (image.width * ratio).toInt() }
            // The loop never fails by itself; the assertions below report a mismatch left after
            // the last round.
            for (i in 0..300) if (state() != want()) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
            assertEquals(want(), state())
            assertEquals(image.width, bitmap()!!.width)
            assertEquals(prevOn to nextOn, prev.isEnabled to next.isEnabled)
        }
        shows("Page 1 of 2", 0.5, false, true)
        next.performClick()
        shows("Page 2 of 2", 1.0, true, false)
        prev.performClick()
        shows("Page 1 of 2", 0.5, false, true)
        // Leaving the screen closes the renderer and its file without an error
        controller.destroy()
        // A missing file leaves the screen with no pages instead of crashing the app
        val crashes = mutableListOf<Throwable>()
        // Catches uncaught exceptions on this thread while the missing file loads, so the final
        // assertion can require an empty list; the handler is cleared before that check.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        val missing = Bundle().apply { putString(PdfViewerFragment.ARG_PDF_PATH, File(ctx.cacheDir, "none.pdf").path) }
        val empty = Robolectric.buildActivity(BaseDrawerOrBottomNavActivity::class.java,
            BaseDrawerOrBottomNavActivity.buildIntent(ctx, PdfViewerFragment::class.java, missing)).setup().get()
        // There is no state to poll for, so loading gets twenty fixed looper rounds.
        repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        // With no pages the label still counts from one: "Page 1 of 0".
        assertEquals("Page 1 of 0", empty.requireViewById<TextView>(R.id.pdf_page_text).text.toString())
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
