package com.selrotor.core.network;

import com.selrotor.core.io.fuj.Fuj;
import com.selrotor.core.volley.Request;

import java.util.Map;

/**
 * HTTP Get Request class which deliver the response in form of Fuj.
 */
public class GetRequestWithNonStringResponse extends RequestWrapper<Fuj> {

    public GetRequestWithNonStringResponse(String url, NetworkCallback<Fuj> callback) {
        this(url, callback, false);
    }

    public GetRequestWithNonStringResponse(String url, NetworkCallback<Fuj> callback, boolean isDownloadRequest) {
        // method 0 is GET
        super(new GenericNetworkRequest(0, url, null, isDownloadRequest, false, callback));
    }

    /**
     * Add HTTP request header for the request.
     *
     * @param value {@link String}
     * @param name  {@link String}
     */
    public void addRequestHeader(String value, String name) {
        final Request<Fuj> r = getRequest();
        if (r instanceof SimpleGenericRequest) {
            ((SimpleGenericRequest<?>) r).addRequestHeader(value, name);
        }
    }

    /**
     * Set HTTP request headers for the request.
     *
     * @param headers {@link Map}
     */
    public void setRequestHeaders(Map<String, String> headers) {
        final Request<Fuj> r = getRequest();
        if (r instanceof SimpleGenericRequest) {
            ((SimpleGenericRequest<?>) r).setRequestHeaders(headers);
        }
    }

}
