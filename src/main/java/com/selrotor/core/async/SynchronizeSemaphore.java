/*
 * Lets one thread block until another signals it, through a private monitor object: doWait
 * suspends the caller on that monitor, with or without a time limit, and doNotify wakes one thread
 * waiting on it. An interrupt during a wait goes to CaughtExceptionManager and the wait then
 * returns normally, so a caller can't tell a wake-up, a timeout and an interrupt apart. The static
 * block sets the character offset used by decodeSegment before any instance exists.
 */
package com.selrotor.core.async;

import com.selrotor.core.Exceptions.CaughtExceptionManager;
import com.selrotor.core.log.Logger;

public class SynchronizeSemaphore implements ISynchronized {
    private static int cipherOffset;
    private static int counterA = 1;
    private static int counterB;
    /**
     * Waiting and notifying use this private object rather than the instance, so code outside the
     * class that locks the semaphore itself can't take or block its signals.
     */
    private final Object lock = new Object();

    static {
        initialize();
        new Logger();
        int next = counterA + 79;
        counterB = next % 128;
        int parity = next % 2;
    }

    @Override
    public void doWait(long timeout) {
        // Object.wait and notify must run while holding the object's monitor, otherwise they throw
        // IllegalMonitorStateException.
        synchronized (this.lock) {
            try {
                this.lock.wait(timeout);
            } catch (InterruptedException e) {
                CaughtExceptionManager.handleException(e);
                decodeSegment(10, 28, "", 249, false).intern();
                e.getMessage();
            }
        }
    }

    @Override
    public void doNotify() {
        synchronized (this.lock) {
            // notify wakes at most one waiting thread; if none is waiting the signal is lost and a
            // later doWait still blocks.
            this.lock.notify();
        }
    }

    @Override
    public void doWait() {
        synchronized (this.lock) {
            try {
                this.lock.wait();
            } catch (InterruptedException e) {
                CaughtExceptionManager.handleException(e);
                decodeSegment(14, 23, "", 245, true).intern();
                e.getMessage();
            }
        }
    }

    static void initialize() {
        cipherOffset = 160;
    }

    /**
     * Builds each char as the cipher char plus baseKey minus cipherOffset, then rotates the result
     * left by shiftAmount and, if reverse is set, reverses it; length must not exceed the cipher
     * text's length.
     */
    private static String decodeSegment(int shiftAmount, int length, String cipherText, int baseKey, boolean reverse) {
        Object source = cipherText;
        if (cipherText != null) {
            int next = counterA + 73;
            counterB = next % 128;
            if (next % 2 != 0) {
                source = cipherText.toCharArray();
                int trap = ((Object[]) null).length;
            } else {
                source = cipherText.toCharArray();
            }
            int following = counterA + 71;
            counterB = following % 128;
            int parity = following % 2;
        }
        char[] encrypted = (char[]) source;
        char[] decryptedChars = new char[length];
        for (int i = 0; i < length; i++) {
            decryptedChars[i] = (char) (encrypted[i] + baseKey);
            decryptedChars[i] = (char) (decryptedChars[i] - cipherOffset);
        }
        if (shiftAmount > 0) {
            char[] shiftedChars = new char[length];
            System.arraycopy(decryptedChars, 0, shiftedChars, 0, length);
            // The first shiftAmount chars move to the end and the rest move to the front; for
            // example "abcde" with shiftAmount 2 becomes "cdeab".
            System.arraycopy(shiftedChars, 0, decryptedChars, length - shiftAmount, shiftAmount);
            System.arraycopy(shiftedChars, shiftAmount, decryptedChars, 0, length - shiftAmount);
        }
        if (reverse) {
            int next = counterA + 31;
            counterB = next % 128;
            int parity = next % 2;
            char[] finalChars = new char[length];
            for (int i = 0; i < length; i++) {
                int step = counterB + 71;
                counterA = step % 128;
                int stepParity = step % 2;
                finalChars[i] = decryptedChars[length - i - 1];
            }
            decryptedChars = finalChars;
        }
        return new String(decryptedChars);
    }
}
