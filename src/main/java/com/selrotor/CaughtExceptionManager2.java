/*
 * Hands caught exceptions to one registered ICaughtExceptionHandler2 on a dedicated HandlerThread,
 * so the handler runs off the caller's thread. setCaughtExceptionHandler creates and starts that
 * thread once and stores the handler. handleException wraps the throwable in a Message and posts
 * it to workerHandler. messageCallback runs on the worker looper and calls whichever handler is
 * registered when the message is processed. Both public methods synchronize on the class, and
 * workerHandler and exceptionHandler are volatile because the worker thread reads them.
 */
package com.selrotor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.strings.cipher.LongKeyCipher;

/**
 * Passes caught exceptions to a registered handler on a worker thread.
 */
public class CaughtExceptionManager2 {
    /**
     * Sets the caught exception handler.
     *
     * @param handler The caught exception handler.
     */
    public static synchronized void setCaughtExceptionHandler(final ICaughtExceptionHandler2 handler) {
        counter = (nextCounter + 39) % 128;
        int maskNext3 = (nextCounter + 39) % 2;

        // The thread is created only on the first registration; later calls just replace the
        // handler and reuse the same looper.
        if (workerThread == null) {
            workerThread = new HandlerThread(decodeString("").intern()) {
                @Override
                protected void onLooperPrepared() {
                    super.onLooperPrepared();
                    workerHandler = new Handler(workerThread.getLooper(), messageCallback);
                }
            };
            workerThread.start();
            // getLooper blocks until the thread has prepared its looper, so this Handler is bound
            // to a live looper; onLooperPrepared may also assign one, and both use that same
            // looper.
            workerHandler = new Handler(workerThread.getLooper(), messageCallback);
        }

        // A replacement also applies to messages already queued, because the callback reads the
        // field only when it runs.
        exceptionHandler = handler;

        nextCounter = (counter + 105) % 128;
        int maskNext4 = (counter + 105) % 2;
    }

    /**
     * Queues an exception for the registered handler on the worker thread.
     */
    public static synchronized void handleException(final Throwable exception) {
        nextCounter = (counter + 39) % 128;
        int maskNext5 = (counter + 39) % 2;

        // Until a handler is registered, exceptions are dropped rather than queued.
        if (!(exceptionHandler == null) && !(workerHandler == null)) {
            try {
                Message message = Message.obtain();
                message.obj = exception;
                workerHandler.sendMessage(message);
            } catch (Throwable t) {
                decodeString("").intern();
                return;
            }
            nextCounter = (counter + 29) % 128;
            int maskCounter = (counter + 29) % 2;
        }
    }

    /**
     * Message callback for processing exception handling on worker thread.
     */
    private static Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            ICaughtExceptionHandler2 current = exceptionHandler;
            // Returning false for a message with no throwable or no handler lets Handler fall back
            // to its own handleMessage.
            if (!(msg.obj != null) || current == null) {
                return false;
            }
            Throwable exception = (Throwable)msg.obj;
            current.handleException(exception);
            return true;
        }
    };

    /**
     * Decodes a string.
     *
     * @param str The string to be decoded.
     *
     * @return The decoded string.
     */
    private static String decodeString(String str) {
        nextCounter = (counter + 5) % 128;
        if ((counter + 5) % 2 != 0) {
            int zero = 55 / 0;
        }
        char[] data = null;
        if (str != null) {
            nextCounter = (counter + 13) % 128;
            data = str.toCharArray();
            if ((counter + 13) % 2 != 0) {
                ((CaughtExceptionManager2) null).hashCode();
            }
        }
        char[] decodedData = LongKeyCipher.decode(decodeKey, data);

        // The first four characters are the key for the rest.
        for (int i = 4; (i < decodedData.length);) {
            // From index 4 on, each char is XORed with one of the first four chars chosen by i % 4
            // and with (i - 4) * decodeKey truncated to a char; for example, index 5 uses char 1
            // and decodeKey once.
            decodedData[i] = (char)(decodedData[i] ^ decodedData[i % 4] ^ (i - 4) * decodeKey);
            i++;
            nextCounter = (counter + 105) % 128;
            int maskNext30 = (counter + 105) % 2;
        }
        // The four key chars are dropped, so n decoded chars yield a string of n - 4.
        return new String(decodedData, 4, decodedData.length - 4);
    }

    /**
     * Initialise the tables.
     */
    static void initTables() {
        decodeKey = 7916959295136348706l;
    }

    private static long decodeKey;
    private static volatile Handler workerHandler;
    private static HandlerThread workerThread;
    private static volatile ICaughtExceptionHandler2 exceptionHandler;
    private static int counter = 1;
    private static int nextCounter;

    /**
     * Initialise the tables.
     */
    static {
        initTables();
        nextCounter = (counter + 23) % 128;
    }
}
