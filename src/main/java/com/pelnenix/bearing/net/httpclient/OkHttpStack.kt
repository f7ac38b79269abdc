/*
 * Volley stack that runs each Volley request on OkHttp. toRequest converts the URL, method, body
 * and headers into an OkHttp request. executeRequest derives a client with that request's timeout
 * and runs the call synchronously. toResponse then wraps the status, headers, length and body
 * stream back into Volley's HttpResponse.
 */
package com.pelnenix.bearing.net.httpclient

import com.android.volley.AuthFailureError
import com.android.volley.Header
import com.android.volley.Request as InternalRequest
import com.android.volley.Request.Method as RequestMethod
import com.android.volley.toolbox.BaseHttpStack
import com.android.volley.toolbox.HttpResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.util.concurrent.TimeUnit

/**
 * Each entry goes through addHeader, so a name already present is appended rather than replaced.
 */
internal fun Request.Builder.mapHeaders(headers: Map<String, String>?): Request.Builder {
    headers?.forEach { (key, value) ->
        if (value != null) addHeader(key, value) else removeHeader(key)
    }
    return this
}

/**
 * The body is a lambda, so it is only built for methods that take one. A null body makes POST, PUT
 * and PATCH throw IllegalArgumentException, while DELETE accepts null. Unknown method codes throw
 * IllegalStateException.
 */
internal fun Request.Builder.mapMethod(method: Int, body: () -> RequestBody?): Request.Builder {
    when (method) {
        RequestMethod.DELETE -> delete(body())
        RequestMethod.POST -> post(requireNotNull(body()) { "request body required for POST" })
        RequestMethod.GET -> get()
        RequestMethod.PUT -> put(requireNotNull(body()) { "request body required for PUT" })
        RequestMethod.HEAD -> head()
        RequestMethod.PATCH -> patch(requireNotNull(body()) { "request body required for PATCH" })
        else -> error("Unexpected method type.")
    }
    return this
}

/**
 * Volley's headers and body getters may throw AuthFailureError, which propagates to the caller.
 */
@Throws(AuthFailureError::class)
fun InternalRequest<*>.toRequest(additionalHeaders: Map<String, String>?): Request {
    return Request.Builder()
        .url(url)
        .mapMethod(method) {
            // A null bodyContentType gives a body with no media type.
            body?.toRequestBody(bodyContentType?.toMediaType())
        }
        .apply {
            // Request headers go first, then the stack's additional ones; a name in both sets is
            // sent twice.
            mapHeaders(headers)
            mapHeaders(additionalHeaders)
        }.build()
}

/**
 * An unknown OkHttp length of -1 passes through as -1, and a missing body gives length 0 with a
 * null stream.
 */
internal fun Response.toResponse(): HttpResponse {
    return HttpResponse(
        code,
        headers.map { Header(it.first, it.second) },
        body?.contentLength()?.toInt() ?: 0,
        body?.byteStream(),
    )
}

/**
 * Volley stack that sends each request through OkHttp, with the request's own timeout.
 */
class OkHttpStack(private val client: OkHttpClient = OkHttpClient()) : BaseHttpStack() {

    /**
     * newBuilder shares the original client's pool and dispatcher. A timeoutMs of 5000 sets
     * connect, read and write each to 5000 ms.
     */
    override fun executeRequest(request: InternalRequest<*>, additionalHeaders: Map<String, String>): HttpResponse {
        val timeoutMs = request.timeoutMs.toLong()
        return client.newBuilder()
            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .build()
            .newCall(request.toRequest(additionalHeaders))
            .execute()
            .toResponse()
    }
}
