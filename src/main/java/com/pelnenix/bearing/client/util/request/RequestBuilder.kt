package com.pelnenix.bearing.client.util.request

import com.pelnenix.bearing.client.util.requesthandler.RequestHandler

/**
 * Links handlers in the order chained; [build] gives the first one.
 */
class RequestBuilder {
    private val handlers = mutableListOf<RequestHandler>()

    fun chainRequest(handler: RequestHandler): RequestBuilder {
        // The previous last handler is linked to the new one before it is added.
        handlers.lastOrNull()?.successorRequest = handler
        handlers.add(handler)
        return this
    }

    /**
     * Throws NoSuchElementException when nothing was chained.
     */
    fun build(): RequestHandler = handlers.first()
}
