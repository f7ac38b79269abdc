package com.pelnenix.bearing.client.util.requesthandler;

import android.os.Parcelable;

import com.pelnenix.bearing.client.util.request.Request;

/**
 * One link of a chain of responsibility: a handler either ends the request or passes it to its
 * successor. Only a subclass's own state is parcelled, not the successor.
 */
public abstract class RequestHandler implements Parcelable {

    /**
     * Not parcelled: a handler restored from a Parcel has no successor, so the chain ends at it.
     */
    private RequestHandler successorRequest;

    public abstract void executeRequest(Request request);

    public RequestHandler getSuccessorRequest() {
        return successorRequest;
    }

    public void setSuccessorRequest(RequestHandler successorRequest) {
        this.successorRequest = successorRequest;
    }

    protected void runNextRequestHandler(Request request) {
        // The last handler passes to nobody, and the request simply stops there.
        if (successorRequest != null) {
            successorRequest.executeRequest(request);
        }
    }
}
