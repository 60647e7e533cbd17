package com.selrotor.core.network;

import com.selrotor.core.async.ICallback;
import com.selrotor.core.volley.AuthFailureError;
import com.selrotor.core.volley.Request;
import com.selrotor.core.volley.Response;
import com.selrotor.core.volley.VolleyError;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper class for Request which deliver {@link VolleyError} on error only.
 * Response is delivered directly on handleResponse(); and response listeners are not invoked.
 *
 * @param <T> Type of the response.
 */
public abstract class SimpleGenericRequest<T> extends Request<T> {

    private static final long DECODE_KEY = -1950481958916018434L;

    private ICallback<Exception> errorCallback;
    private Map<String, String> headers;
    private final byte[] bodyBytes;
    private String bodyContentType;

    SimpleGenericRequest(int method, String url, byte[] body, NetworkCallback<T> callback) {
        super(method, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError(new BaseNetworkError(error));
                }
            }
        });
        this.bodyBytes = body;
    }

    /**
     * Sets the callback to be triggered when an error occurs.
     *
     * @param errorCallback callback to be triggered on error.
     */
    protected void setErrorCallback(ICallback<Exception> errorCallback) {
        this.errorCallback = errorCallback;
    }

    /**
     * Add HTTP request header for the request.
     *
     * @param value {@link String}
     * @param name  {@link String}
     */
    public void addRequestHeader(String value, String name) {
        headers = getHeaders();
        headers.put(name, value);
        extractContentTypeHeader();
    }

    /**
     * Set HTTP request headers for the request.
     *
     * @param headers {@link Map}
     */
    public void setRequestHeaders(Map<String, String> headers) {
        this.headers = getHeaders();
        this.headers.putAll(headers);
        extractContentTypeHeader();
    }

    // Moves the body content type header out of the headers into bodyContentType.
    private void extractContentTypeHeader() {
        if (headers != null && headers.containsKey(decodeString("")
                .intern())
        ) {
            this.bodyContentType = headers.get(decodeString(""
            ).intern());
            headers.remove(decodeString(""
            ).intern());
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        if (headers == null) {
            try {
                Map<String, String> inheritedHeaders = super.getHeaders();
                headers =  new HashMap<>();
                headers.putAll(inheritedHeaders);
            } catch (AuthFailureError e) {
                return Collections.emptyMap();
            }
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return bodyContentType != null ? bodyContentType : super.getBodyContentType();
    }

    @Override
    public VolleyError parseNetworkError(VolleyError volleyError) {
        if (errorCallback != null) {
            errorCallback.onFinished(volleyError);
        }
        return super.parseNetworkError(volleyError);
    }

    @Override
    public final void deliverResponse(T response) {
        handleResponse(response);
    }

    /**
     * Invoked from deliverResponse to hand over the response directly.
     * @param response Response from the request
     */
    abstract void handleResponse(T response);

    @Override
    public byte[] getBody() {
        return bodyBytes;
    }

    // The first char is the key; the rest is XOR-decoded with the position and DECODE_KEY.
    private static String decodeString(String encoded) {
        char[] chars = encoded != null ? encoded.toCharArray() : null;
        char key = chars[0];
        char[] decoded = new char[chars.length - 1];
        for (int i = 1; i < chars.length; i++) {
            decoded[i - 1] = (char) (chars[i] ^ i * key ^ DECODE_KEY);
        }
        return new String(decoded);
    }

}
