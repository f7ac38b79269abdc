// Stand-in for the native android.graphics.pdf.PdfRenderer under Robolectric (which has no PDF
// renderer): page count and page sizes (MediaBox, in points, inherited from the page's /Parent when
// absent) are read from the PDF file's /Type /Page objects in file order; pages render blank.
// Both are registered for every run under the host by src/test/resources/robolectric.properties (shadows=).
package com.pelnenix.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

import java.io.FileInputStream

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var renderer: PdfRenderer
    private lateinit var input: ParcelFileDescriptor
    /** Width and height of each page, in points. */
    var pageSizes: List<IntArray> = emptyList()
        private set

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        this.input = input
        // The stream is left open: the descriptor belongs to the caller and closes with close().
        pageSizes = readPageSizes(String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1))
    }

    @Implementation
    fun getPageCount(): Int = pageSizes.size

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, renderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index)
        )
    }

    @Implementation
    fun close() {
        input.close()
    }

    private fun readPageSizes(pdf: String): List<IntArray> {
        val objects = Regex("""(\d+)\s+\d+\s+obj\b(.*?)\bendobj""", RegexOption.DOT_MATCHES_ALL)
            .findAll(pdf).associate { it.groupValues[1] to it.groupValues[2] }
        fun mediaBox(body: String): IntArray? =
            Regex("""/MediaBox\s*\[\s*([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s*]""").find(body)
                ?.groupValues?.drop(1)?.map { it.toFloat() }
                ?.let { (x1, y1, x2, y2) -> intArrayOf((x2 - x1).toInt(), (y2 - y1).toInt()) }
                ?: Regex("""/Parent\s+(\d+)\s+\d+\s+R""").find(body)
                    ?.let { objects[it.groupValues[1]] }?.let { mediaBox(it) }
        return objects.values.filter { Regex("""/Type\s*/Page\b""").containsMatchIn(it) }
            .map { mediaBox(it)!! }
    }

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private var index = 0
        private var size = IntArray(2)

        @Implementation
        fun __constructor__(renderer: PdfRenderer, index: Int) {
            this.index = index
            size = Shadow.extract<ShadowPdfRenderer>(renderer).pageSizes[index]
        }

        @Implementation
        fun getIndex(): Int = index

        @Implementation
        fun getWidth(): Int = size[0]

        @Implementation
        fun getHeight(): Int = size[1]

        /** Pages are blank: the bitmap is left as the caller filled it. */
        @Implementation
        fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        }

        @Implementation
        fun close() {
        }
    }
}
