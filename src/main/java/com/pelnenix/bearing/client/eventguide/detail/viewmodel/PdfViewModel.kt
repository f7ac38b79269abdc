/*
 * Shows a downloaded PDF one page at a time as a bitmap for a data-bound screen. Construction
 * opens a PdfRenderer on the IO dispatcher and then the first page; the previous and next handlers
 * move pageIndex and reopen a page. A layout change renders the current page into a bitmap as wide
 * as the view and publishes it through imageBitmap. Opening and rendering share currentPage and
 * run one at a time on pageDispatcher, observable fields drive the page counter and buttons, and
 * onCleared releases bitmap, page and renderer.
 */
package com.pelnenix.bearing.client.eventguide.detail.viewmodel

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.view.View

import androidx.annotation.Keep
import androidx.databinding.BindingAdapter
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.pelnenix.bearing.client.eventguide.detail.fragment.PdfViewerFragment
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.DefaultDispatcherProvider
import com.pelnenix.util.coroutines.DispatcherProvider

import java.io.File
import java.io.IOException

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * downloadPath is only ever opened read-only, and JvmOverloads gives Java callers a constructor
 * taking just the path with the default dispatchers.
 */
@Keep
class PdfViewModel @JvmOverloads constructor(
    private val downloadPath: String,
    private val dispatchers: DispatcherProvider = DefaultDispatcherProvider()
) : ViewModel() {
    /**
     * The three lateinit fields are set only once opening succeeds, which is why the methods below
     * test isInitialized before touching them.
     */
    private lateinit var pdfRenderer: PdfRenderer
    private lateinit var currentPage: PdfRenderer.Page
    private lateinit var currentBitmap: Bitmap
    /**
     * PdfRenderer allows one open page at a time, so this flag records whether currentPage must be
     * closed before another is opened.
     */
    private var isCurrentPageOpen: Boolean = false
    /**
     * Zero-based index of the page to open next.
     */
    private var pageIndex: Int = 0
    // Pages are opened, closed and rendered one at a time on this view of the IO dispatcher, so a
    // render never meets a page that openPage has closed or replaced.
    @OptIn(ExperimentalCoroutinesApi::class)
    private val pageDispatcher = dispatchers.io().limitedParallelism(1)

    var imageBitmap: ObservableField<Bitmap> = ObservableField()
    var prevButtonEnabled: ObservableBoolean = ObservableBoolean()
    var nextButtonEnabled: ObservableBoolean = ObservableBoolean()
    var pdfPageTotal: ObservableInt = ObservableInt()
    var pdfCurrentPage: ObservableInt = ObservableInt()

    companion object {

        // Removing the old listener before adding the new one keeps rebinding from stacking
        // listeners; a null old or new value is skipped.
        @JvmStatic
        @BindingAdapter("onLayoutChange")
        fun setOnLayoutChangeListener(
            pdfImage: View,
            oldValue: View.OnLayoutChangeListener?,
            newValue: View.OnLayoutChangeListener?
        ) {
            oldValue?.let {
                pdfImage.removeOnLayoutChangeListener(oldValue)
            }

            newValue?.let { pdfImage.addOnLayoutChangeListener(it) }
        }

    }

    init {
        // Before the renderer exists this shows page 1 of 0 with both buttons off: 0 != 0 and 0 +
        // 1 < 0 are both false.
        updateButtons(pageIndex, 0)
        openRenderer()
    }

    private fun openRenderer() {
        viewModelScope.launch {
            pdfRenderer = try {
                withContext(dispatchers.io()) {
                    val file = File(downloadPath).also {
                        CCLogger.log(
                            PdfViewerFragment::class.java,
                            "openRenderer",
                            "File name ${it.name} and path ${it.path}"
                        )
                    }

                    // runInterruptible lets cancelling viewModelScope interrupt the blocking file
                    // open.
                    runInterruptible {
                        PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))
                    }
                }
            } catch (exception: IOException) {
                // A missing or damaged file is logged and the screen stays without pages.
                CCLogger.error(PdfViewerFragment::class.java.simpleName, "openRenderer", "Unable to open $downloadPath", exception)
                return@launch
            }

            // Runs back on the launch context once the renderer is assigned.
            openPage()
        }
    }

    fun onPreviousDocClick() {
        viewModelScope.launch {
            //move to the previous page
            prevButtonEnabled.set(false)
            nextButtonEnabled.set(false)

            // The target comes from the open page, so with page 3 showing pageIndex becomes 2.
            if (currentPage.index > 0) {
                pageIndex = currentPage.index - 1
                openPage()
            }
        }
    }

    fun onNextDocClick() {
        viewModelScope.launch {
            //move to the next page
            prevButtonEnabled.set(false)
            nextButtonEnabled.set(false)

            if (pageIndex < pdfRenderer.pageCount) {
                // With page 2 showing pageIndex becomes 3; if the document has 3 pages, openPage
                // returns at its range check.
                pageIndex = currentPage.index + 1
                openPage()
            }
        }
    }

    private suspend fun openPage() {
        // The renderer is opened asynchronously; nothing to show until it exists
        if (!(::pdfRenderer.isInitialized)) return
        // An index at or past the page count leaves the current page as it is.
        if (pdfRenderer.pageCount <= pageIndex) return

        withContext(pageDispatcher) {
            if (isCurrentPageOpen) {
                // Our state may be out of date. This ensures that our state is valid in case of an exception.
                currentPage.close()
                isCurrentPageOpen = false
            }

            // Use `openPage` to open a specific page in PDF.
            currentPage = pdfRenderer.openPage(pageIndex)
            isCurrentPageOpen = true
        }

        // For index 0 of 5 pages this shows 1 of 5 with previous off and next on.
        updateButtons(currentPage.index, pdfRenderer.pageCount)
    }

    fun onLayoutChanged(view: View) {
        // Edge case: ensure `view` is only called after we open at least one page
        if (!(::currentPage.isInitialized)) return

        viewModelScope.launch {
            // Zero before the view is measured, in which case the check below skips rendering.
            val screenWidth = view.measuredWidth
            // Height keeps the page's aspect ratio: a 612×792 page in a 1080 wide view gives about
            // 1397.6, truncated to 1397 below.
            val screenHeight =
                (screenWidth.toFloat() / currentPage.width.toFloat()) * currentPage.height.toFloat()
            if (screenWidth > 0 && screenHeight > 0) {
                currentBitmap = withContext(pageDispatcher) {
                    Bitmap.createBitmap(
                        screenWidth,
                        screenHeight.toInt(),
                        Bitmap.Config.ARGB_8888
                    )
                        .also { bitmap ->
                            // We need to fill the background with white, it defaults to transparent.
                            Canvas(bitmap).apply {
                                drawColor(Color.WHITE)
                                drawBitmap(bitmap, screenWidth.toFloat(), screenHeight, null)
                                // Null clip and transform scale the page to fill the whole bitmap.
                                currentPage.render(
                                    bitmap,
                                    null,
                                    null,
                                    PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                                )
                            }
                        }
                }
                // Set after leaving pageDispatcher, so observers get the finished bitmap.
                imageBitmap.set(currentBitmap)
            }
        }
    }

    /**
     * index is zero-based while the displayed counter is one-based.
     */
    fun updateButtons(index: Int, pageCount: Int) {
        pdfCurrentPage.set(index + 1)
        pdfPageTotal.set(pageCount)
        prevButtonEnabled.set(index != 0)
        nextButtonEnabled.set(index + 1 < pageCount)
    }

    override fun onCleared() {
        super.onCleared()
        if (::currentBitmap.isInitialized) currentBitmap.recycle()
        // The page is closed before the renderer it belongs to.
        if (::currentPage.isInitialized) currentPage.close()
        if (::pdfRenderer.isInitialized) pdfRenderer.close()
    }
}
