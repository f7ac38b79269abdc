package com.pelnenix.bearing.client.eventguide.detail.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.databinding.Observable
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.detail.viewmodel.PdfViewModel

/**
 * Shows the PDF file whose path is in the arguments ([ARG_PDF_PATH]) one page at a time, with
 * previous and next buttons and a "page x of y" text, all bound by hand to [PdfViewModel].
 */
class PdfViewerFragment : Fragment() {

    companion object {
        const val ARG_PDF_PATH = "pdf_path"
    }

    /**
     * Kept so every callback can be removed when the view goes; the view model outlives the view.
     */
    private val bindings = mutableListOf<Pair<Observable, Observable.OnPropertyChangedCallback>>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.pdf_viewer_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val path = requireArguments().getString(ARG_PDF_PATH)!!
        // The factory is used only when no PdfViewModel exists yet. After a recreation the
        // existing one is reused with its first path.
        val viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel?> create(modelClass: Class<T>): T = PdfViewModel(path) as T
        })[PdfViewModel::class.java]

        val image = view.requireViewById<ImageView>(R.id.pdf_image)
        val previous = view.requireViewById<Button>(R.id.pdf_previous)
        val next = view.requireViewById<Button>(R.id.pdf_next)
        val pageText = view.requireViewById<TextView>(R.id.pdf_page_text)

        previous.setOnClickListener { viewModel.onPreviousDocClick() }
        next.setOnClickListener { viewModel.onNextDocClick() }
        // The page is drawn at the image's width on each layout.
        PdfViewModel.setOnLayoutChangeListener(image, null) { v, _, _, _, _, _, _, _, _ -> viewModel.onLayoutChanged(v) }

        // Each bind shows the current value at once, then follows changes.
        bind(viewModel.imageBitmap) { image.setImageBitmap(viewModel.imageBitmap.get()) }
        bind(viewModel.prevButtonEnabled) { previous.isEnabled = viewModel.prevButtonEnabled.get() }
        bind(viewModel.nextButtonEnabled) { next.isEnabled = viewModel.nextButtonEnabled.get() }
        val showPage = {
            pageText.text = getString(R.string.pdf_page_of, viewModel.pdfCurrentPage.get(), viewModel.pdfPageTotal.get())
            // A newly opened page is drawn now: the image's size, and so its layout, may not change.
            viewModel.onLayoutChanged(image)
        }
        bind(viewModel.pdfCurrentPage, showPage)
        // A change of either the page or the total redraws the text and the page.
        bind(viewModel.pdfPageTotal, showPage)
    }

    /** Runs [update] now and on every change of [field] until the view is destroyed. */
    private fun bind(field: Observable, update: () -> Unit) {
        // Runs first so the views match the current value before any change arrives.
        update()
        val callback = object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) = update()
        }
        field.addOnPropertyChangedCallback(callback)
        // Without removal, the view model's fields would keep calling into destroyed views.
        bindings += field to callback
    }

    override fun onDestroyView() {
        super.onDestroyView()
        bindings.forEach { (field, callback) -> field.removeOnPropertyChangedCallback(callback) }
        bindings.clear()
    }
}
