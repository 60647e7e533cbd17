package com.selrotor.core.network;

import com.selrotor.core.io.fuj.Fuj;
import com.selrotor.core.volley.Request;

import java.util.Map;

/**
 * HTTP Post Request class which deliver the response in form of FUJ.
 */
public class PostRequestWithObjResponse extends RequestWrapper<Fuj> {

    public PostRequestWithObjResponse(String url, byte[] body, NetworkCallback<Fuj> callback) {
        this(url, body, false, false, callback);
    }

    public PostRequestWithObjResponse(String url, byte[] body, boolean isSslExceptionEnabled, boolean ignoreSslErrors,
                                      NetworkCallback<Fuj> callback) {
        // method 1 is POST
        super(new GenericNetworkRequest(1, url, body, isSslExceptionEnabled, ignoreSslErrors, callback));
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
