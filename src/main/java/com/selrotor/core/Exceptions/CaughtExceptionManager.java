/*
 * Sends throwables to one replaceable ICaughtExceptionHandler on a dedicated background
 * HandlerThread rather than on the calling thread. setCaughtExceptionHandler has to run before
 * handleException: its first call starts the thread and builds the Handler, and later calls just
 * swap the handler. handleException puts the throwable in a Message and posts it, and
 * messageCallback then invokes whichever handler is current on the background looper. The static
 * phase and cursor counters are rewritten along the way and pick which branch runs.
 */
package com.selrotor.core.Exceptions;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.cipher.core.CharPairCipher;

public class CaughtExceptionManager {

    /**
     * Returns false, leaving the message unhandled, when it holds no throwable or no handler is
     * set; reading the field once into a local keeps the null check and the call on the same
     * instance.
     */
    private static Handler.Callback messageCallback;
    /**
     * Volatile because it is written under the class lock but read on the handler thread without
     * it.
     */
    private static volatile ICaughtExceptionHandler caughtExceptionHandler;
    /**
     * Volatile because it is assigned both on the caller thread and inside onLooperPrepared on the
     * background thread.
     */
    private static volatile Handler        handler;
    private static HandlerThread           handlerThread;
    // Counters that drive the parity checks throughout this class.
    private static int phase = 1;
    private static int cursor;
    private static char decodeKey1;
    private static char decodeKey2;
    private static char decodeKey3;

    private static char decodeKey4;

    static {

        initKeys();


        messageCallback = new Handler.Callback() {
            @Override
            public final boolean handleMessage(Message message) {

                ICaughtExceptionHandler current = caughtExceptionHandler;
                if (message.obj != null && current != null) {

                    Throwable throwable = (Throwable) message.obj;
                    current.handleException(throwable);
                    return true;
                } else {

                    return false;
                }
            }
        };

        int i = cursor + 9;
        phase = i % 128;
        int i1 = i % 2;
    }

    public static synchronized void setCaughtExceptionHandler(
            ICaughtExceptionHandler newHandler) {
        int i = phase + 45;
        cursor = i % 128;
        boolean threadStarted = false;
        if (i % 2 != 0) {
            HandlerThread thread = handlerThread;
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable th) {
                throw th;
            }
            if (thread != null) {
                threadStarted = true;
            }
        } else if (handlerThread != null) {
            threadStarted = true;
        }

        // Once a thread exists, a repeat call only replaces the handler; queued messages reach
        // whichever handler is current when they are processed.
        if (threadStarted) {
            caughtExceptionHandler = newHandler;
            return;
        }
        handlerThread = new HandlerThread(decodeString("").intern()) {

            @Override
            protected final void onLooperPrepared() {
                super.onLooperPrepared();
                // Runs on the new thread once its looper is ready; it and the assignment after
                // start() each build a Handler on the same looper and callback.
                CaughtExceptionManager.handler = new Handler(CaughtExceptionManager.handlerThread.getLooper(),
                                                             CaughtExceptionManager.messageCallback
                );
            }
        };
        handlerThread.start();
        // getLooper blocks until the thread's looper is prepared, so handler is usable as soon as
        // this method returns.
        handler = new Handler(handlerThread.getLooper(), messageCallback);
        int i2 = phase + 85;
        cursor = i2 % 128;
        int i3 = i2 % 2;
        caughtExceptionHandler = newHandler;
    }

    public static synchronized void handleException(Throwable exception) {
        int i = cursor + 113;
        phase = i % 128;
        if (i % 2 != 0) {
            if (caughtExceptionHandler == null) {
                return;
            }
        } else {
            ICaughtExceptionHandler current = caughtExceptionHandler;
            boolean noHandler;
            try {
                ((CaughtExceptionManager) null).baseHashCode();
                noHandler = current == null;
            } catch (Throwable th) {
                throw th;
            }

            if (noHandler) {
                return;
            }
        }

        // Without an earlier setCaughtExceptionHandler call there is no handler, and the exception
        // is dropped.
        if (handler == null) {
            return;
        }
        // Errors while obtaining or sending the message are caught here and do not reach the
        // caller.
        try {
            Message message = Message.obtain();
            message.obj = exception;
            handler.sendMessage(message);
        } catch (Throwable e) {
            decodeString("").intern();
            return;
        }

        int i2 = phase + 57;
        cursor = i2 % 128;
        int i3 = i2 % 2;
    }

    /**
     * Decodes a string two chars at a time; the first decoded char holds the length.
     */
    private static String decodeString(String str) {
        char[] chars = null;
        if (str != null) {
            int i = phase + 113;
            cursor = i % 128;
            if (i % 2 == 0) {

                chars = str.toCharArray();
            } else {
                chars = str.toCharArray();
                try {
                    int i2 = 69 / 0;
                } catch (Throwable th) {
                    throw th;
                }
            }
        }
        char[] state = chars;
        char[] result = new char[state.length];


        char[] block = new char[2];
        // Each pass decrypts two chars through CharPairCipher with the four keys, so the input
        // length must be even.
        for (int cursor = 0; cursor < state.length; ) {

            block[0] = state[cursor];
            block[1] = state[cursor + 1];

            CharPairCipher.decryptPair(block, decodeKey3, decodeKey2, decodeKey1, decodeKey4);

            result[cursor] = block[0];
            result[cursor + 1] = block[1];
            cursor += 2;
            int i = phase + 85;
            CaughtExceptionManager.cursor = i % 128;
            int i3 = i % 2;
        }

        // The first decoded char gives how many following chars make up the string, so it must be
        // smaller than the input length.
        int payloadLength = result[0];

        return new String(result, 1, payloadLength);
    }

    /**
     * Must run before any decodeString call, which is why the static initializer calls it first.
     */
    static void initKeys() {
        decodeKey1 = 33768;
        decodeKey4 = 27594;
        decodeKey2 = 49720;
        decodeKey3 = 44373;
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
