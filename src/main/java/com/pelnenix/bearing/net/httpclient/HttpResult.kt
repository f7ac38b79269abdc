package com.pelnenix.bearing.net.httpclient

import com.android.volley.VolleyError
import org.json.JSONObject

/**
 * What a [CompassHttpClient] request gave back.
 */
open class HttpResult(val statusCode: Int) {
    /**
     * Subclasses print in this format under their own name, e.g. JsonHttpResult(statusCode=200);
     * the JSON body is left out.
     */
    override fun toString() = "${javaClass.simpleName}(statusCode=$statusCode)"
}

/** A 2xx reply; [json] is its body when that is a JSON object, null otherwise. */
class JsonHttpResult(statusCode: Int, val json: JSONObject?) : HttpResult(statusCode)

/** A failed request: a non-2xx reply or no reply at all (status -1). */
class ErrorHttpResult(statusCode: Int, val error: VolleyError?) : HttpResult(statusCode) {
    /**
     * Includes the Volley error, which ends up in the IOException message from asFlow.
     */
    override fun toString() = "ErrorHttpResult(statusCode=$statusCode, error=$error)"
}
