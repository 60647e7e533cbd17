/*
 * Adapts a Volley error listener to IErrorListener, so errors from this network layer reach it as
 * the original VolleyError.
 */
package com.selrotor.core.network;

import com.selrotor.core.volley.Response;
import com.selrotor.core.volley.VolleyError;

/**
 * Wraps a Volley error listener.
 */
public class ErrorListener implements IErrorListener<Response.ErrorListener> {

    private final Response.ErrorListener listener;

    public ErrorListener(final Response.ErrorListener listener) {
        this.listener = listener;
    }

    @Override
    public Response.ErrorListener getListener() {
        return listener;
    }

    @Override
    public void onErrorResponse(final INetworkError error) {
        // Requires a BaseNetworkError, whose getException returns the wrapped VolleyError that is
        // handed on unchanged.
        listener.onErrorResponse((VolleyError) ((BaseNetworkError) error).getException());
    }

}
