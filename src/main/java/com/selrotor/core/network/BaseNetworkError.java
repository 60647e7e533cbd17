package com.selrotor.core.network;

import com.selrotor.core.log.Logger;
import com.selrotor.core.volley.ParseError;
import com.selrotor.core.volley.VolleyError;

import java.util.Map;

/**
 * Base class for HTTP error objects.
 */
public class BaseNetworkError implements INetworkError<VolleyError> {

    private static char[] encodedChars;
    private static long decodeKey;

    private final VolleyError volleyError;

    static {
        initDecodeTable();
        new Logger();
    }

    public BaseNetworkError(final VolleyError error) {
        volleyError = error;
    }

    @Override
    public long getNetworkTimeMs() {
        return volleyError.getNetworkTimeMs();
    }

    @Override
    public int getStatusCode() {
        try {
            if (volleyError != null && volleyError.networkResponse != null) {
                return volleyError.networkResponse.statusCode;
            }
        } catch (Throwable e) {
            // the decoded message is computed but not used
            decodeString('\u16a1', 0, 15).intern();
        }
        return -1;
    }

    @Override
    public byte[] getResponseBody() {
        return volleyError != null && volleyError.networkResponse != null ? volleyError.networkResponse.data : null;
    }

    @Override
    public Map<String, String> getResponseHeaders() {
        return volleyError != null && volleyError.networkResponse != null ? volleyError.networkResponse.headers : null;
    }

    /**
     * Returns the exception that caused the network error.
     *
     * @return {@link Exception}
     */
    public Exception getException() {
        return volleyError;
    }

    /**
     * Get an instance of BaseNetworkError that is a ParseError.
     *
     * @return {@link BaseNetworkError}
     */
    public static INetworkError createParseError() {
        return new BaseNetworkError(new ParseError());
    }

    // Decodes a string from the encoded char table with a position-dependent XOR key.
    private static String decodeString(char key, int offset, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (encodedChars[offset + i] ^ i * decodeKey ^ key);
        }
        return new String(chars);
    }

    static void initDecodeTable() {
        decodeKey = 8426571396149712842L;
        encodedChars = new char[]{};
    }

}
