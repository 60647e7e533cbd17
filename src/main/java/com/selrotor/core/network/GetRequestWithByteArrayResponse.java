package com.selrotor.core.network;

import com.selrotor.core.util.ByteArrayWrapper;
import com.selrotor.core.volley.Request;

import java.util.Map;

/**
 * HTTP Get Request class which deliver the response in form of byte array.
 */
public class GetRequestWithByteArrayResponse extends RequestWrapper<ByteArrayWrapper> {

    public GetRequestWithByteArrayResponse(String url, final NetworkCallback<ByteArrayWrapper> callback) {
        this(url, callback, false);
    }

    public GetRequestWithByteArrayResponse(final String url, final NetworkCallback<ByteArrayWrapper> callback,
                                           final boolean isDownloadRequest) {
        super(new ByteArrayGetRequest(url, isDownloadRequest, callback));
    }

    /**
     * Add HTTP request header for the request.
     *
     * @param value {@link String}
     * @param name  {@link String}
     */
    public void addRequestHeader(final String value, final String name) {
        final Request<ByteArrayWrapper> r = getRequest();
        if (r instanceof SimpleGenericRequest) {
            ((SimpleGenericRequest<?>) r).addRequestHeader(value, name);
        }
    }

    /**
     * Set HTTP request headers for the request.
     *
     * @param headers {@link Map}
     */
    public void setRequestHeaders(final Map<String, String> headers) {
        final Request<ByteArrayWrapper> r = getRequest();
        if (r instanceof SimpleGenericRequest) {
            ((SimpleGenericRequest<?>) r).setRequestHeaders(headers);
        }
    }

}
