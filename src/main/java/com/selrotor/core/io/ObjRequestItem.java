/*
 * Holds one pending request: its URL, payload, creation time, absolute expiry time and a retry
 * count whose cap defaults to 5. Callers bump the count with increaseNumberOfRetries, and isValid
 * says whether the item can still be used, that is, it has not expired and, when the cap is
 * positive, has been retried fewer times than the cap. writeObject and readObject have Java
 * serialization's private hook signatures and delegate to the default field handling, so only
 * instance fields such as the URL, payload and counts are stored, not the static keys.
 */
package com.selrotor.core.io;

import com.cipher.runtime.PairCipher;
import com.selrotor.core.log.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjRequestItem implements IRestrictedFolderItem {
    private static int counterA;
    private static int counterB;
    private static char cipherKey1;
    private static char cipherKey2;
    private static char cipherKey3;
    private static char cipherKey4;
    private String data;
    private int maxRetries;
    private int numberOfRetries;
    private long timestamp;
    /**
     * Absolute epoch time in milliseconds, compared directly with System.currentTimeMillis in
     * isValid, not a duration.
     */
    private long expiration;
    private String url;

    static {
        initialize();
        counterA = 1;
        new Logger();
        int i = counterA + 15;
        counterB = i % 128;
        if (i % 2 != 0) {
            Object obj = null;
            obj.hashCode();
        }
    }

    /**
     * Uses the current time as the item's timestamp.
     */
    public ObjRequestItem(String url, String data, long expiration) {
        this(url, data, System.currentTimeMillis(), expiration);
    }

    public ObjRequestItem(String url, String data, long timestamp, long expiration) {
        // Defaults the retry cap to 5.
        this(url, data, timestamp, expiration, 5);
    }

    public ObjRequestItem(String url, String data, long timestamp, long expiration, int maxRetries) {
        this.url = url;
        this.data = data;
        this.numberOfRetries = 0;
        this.timestamp = timestamp;
        this.expiration = expiration;
        this.maxRetries = maxRetries;
    }

    public String getUrl() {
        int i = counterA + 87;
        counterB = i % 128;
        int parity = i % 2;
        String value = this.url;
        int next = counterA + 95;
        counterB = next % 128;
        int nextParity = next % 2;
        return value;
    }

    public String getData() {
        int i = counterA + 85;
        counterB = i % 128;
        int parity = i % 2;
        String value = this.data;
        int next = counterA + 17;
        counterB = next % 128;
        int nextParity = next % 2;
        return value;
    }

    public int getNumberOfRetries() {
        int i = counterA + 97;
        counterB = i % 128;
        if (i % 2 != 0) {
            try {
                int retries = this.numberOfRetries;
                Object obj = null;
                obj.hashCode();
                return retries;
            } catch (Throwable th) {
                throw th;
            }
        }
        return this.numberOfRetries;
    }

    /**
     * Returns the count as it stands after the update, so callers can compare it with the cap
     * without a second call.
     */
    public int increaseNumberOfRetries() {
        int i = counterA + 97;
        counterB = i % 128;
        int retries = this.numberOfRetries;
        if (i % 2 != 0) {
            this.numberOfRetries = retries + 0;
        } else {
            this.numberOfRetries = retries + 1;
        }
        return this.numberOfRetries;
    }

    /**
     * defaultWriteObject writes the non-static, non-transient fields; an IOException is passed on
     * to the caller after the catch block.
     */
    private void writeObject(ObjectOutputStream objectOutputStream) throws IOException {
        int next = counterB + 83;
        counterA = next % 128;
        try {
            if (next % 2 != 0) {
                objectOutputStream.defaultWriteObject();
                return;
            }
            objectOutputStream.defaultWriteObject();
        } catch (IOException e) {
            decodeChunk("").intern();
            throw e;
        }
        int trap = 8 / 0;
    }

    /**
     * Restores the fields written by writeObject; both kinds of failure are rethrown to the caller
     * unchanged.
     */
    private void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        try {
            int next = counterA + 79;
            counterB = next % 128;
            objectInputStream.defaultReadObject();
            int following = counterB + 111;
            counterA = following % 128;
        } catch (IOException | ClassNotFoundException e) {
            decodeChunk("").intern();
            throw e;
        }
    }

    @Override // com.selrotor.core.io.IRestrictedFolderItem
    public long getItemTimestamp() {
        int next = counterB + 59;
        counterA = next % 128;
        if (next % 2 != 0) {
            return this.timestamp;
        }
        try {
            long value = this.timestamp;
            Object obj = null;
            obj.hashCode();
            return value;
        } catch (Throwable th) {
            throw th;
        }
    }

    @Override // com.selrotor.core.io.IRestrictedFolderItem
    public boolean isValid() {
        boolean notExpired;
        boolean retriesLeft;
        if (this.expiration > System.currentTimeMillis()) {
            counterA = (counterB + 23) % 128;
            notExpired = true;
        } else {
            counterB = (counterA + 89) % 128;
            notExpired = false;
        }
        if (this.maxRetries > 0) {
            int next = counterB + 63;
            counterA = next % 128;
            if (next % 2 != 0) {
                retriesLeft = this.maxRetries > this.numberOfRetries;
            } else {
                int trap = 52 / 0;
                retriesLeft = this.maxRetries > this.numberOfRetries;
            }
        } else {
            retriesLeft = true;
        }
        return notExpired && retriesLeft;
    }

    /**
     * Reads the input two chars at a time and passes each pair through PairCipher with the four
     * static keys, so the input needs an even length.
     */
    private static String decodeChunk(String cipherText) {
        Object source = cipherText;
        if (cipherText != null) {
            int next = counterB + 23;
            counterA = next % 128;
            int parity = next % 2;
            source = cipherText.toCharArray();
            int following = counterA + 29;
            counterB = following % 128;
            int followingParity = following % 2;
        }
        char[] encoded = (char[]) source;
        char[] decoded = new char[encoded.length];
        char[] pair = new char[2];
        for (int i = 0; i < encoded.length; i += 2) {
            int step = counterA + 15;
            counterB = step % 128;
            int stepParity = step % 2;
            pair[0] = encoded[i];
            pair[1] = encoded[i + 1];
            PairCipher.transform(pair, cipherKey1, cipherKey3, cipherKey2, cipherKey4);
            decoded[i] = pair[0];
            decoded[i + 1] = pair[1];
        }
        // the first decoded char holds the length of the text that follows it
        char c = decoded[0];
        String result = new String(decoded, 1, c);
        int next = counterB + 71;
        counterA = next % 128;
        int parity = next % 2;
        return result;
    }

    /**
     * Called from the static block, so the keys are set before decodeChunk can run.
     */
    static void initialize() {
        cipherKey2 = (char) 9731;
        cipherKey4 = (char) 44185;
        cipherKey3 = (char) 65261;
        cipherKey1 = (char) 42670;
    }
}
