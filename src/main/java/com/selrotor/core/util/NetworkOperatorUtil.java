/*
 * Builds a snapshot of the device's network operator, SIM operator and roaming flag from a
 * `TelephonyManager` obtained by a reflective service lookup on the context wrapped by an
 * `IContext`. The service name, class name and method name come from `decodeString`, which
 * decrypts char pairs with `PairCipher` using four static keys that the static initializer sets
 * through `initKeys`. Two static counters, `stateIndex` and `sequenceIndex`, are shared by every
 * method and advanced mod 128 on each call, and their parity picks branches. Failures in the
 * lookup or telephony calls return null instead of propagating.
 */
package com.selrotor.core.util;

import android.content.ContextWrapper;
import android.telephony.TelephonyManager;

import com.cipher.pair.PairCipher;
import com.selrotor.core.log.Logger;

public class NetworkOperatorUtil {
    /**
     * Running counters kept in 0..127 by `% 128`. Each method adds a constant to one counter and
     * stores the result in the other, so their values depend on the order of all earlier calls.
     */
    private static int stateIndex;
    private static int sequenceIndex;
    /**
     * `PairCipher` keys, assigned only by `initKeys`. `decodeString` passes them in the order
     * keyC, keyD, keyB, keyF, which is not the declaration order.
     */
    private static char keyB;
    private static char keyC;
    private static char keyD;
    private static char keyF;

    /**
     * Holder for the three telephony values; its fields are public and mutable, and its
     * package-private constructor limits creation to this package.
     */
    public static final class NetworkOperatorDetails {
        public String phoneOperatorDetails;
        public String simOperatorDetails;
        public boolean isRoaming;

        NetworkOperatorDetails(final String phoneOperatorDetails, final String simOperatorDetails, final boolean isRoaming) {
            this.phoneOperatorDetails = phoneOperatorDetails;
            this.simOperatorDetails = simOperatorDetails;
            this.isRoaming = isRoaming;
        }
    }

    static {
        // The keys must be set before any `decodeString` call, and this initializer does that
        // before any static method can run.
        stateIndex = 1;
        initKeys();
        new Logger();
        // Worked example: `sequenceIndex` is still 0 on class load, so round is 29 and
        // `stateIndex` becomes 29; 29 is odd, so the branch below is skipped.
        int round = sequenceIndex + 29;
        stateIndex = round % 128;
        if ((round % 2 == 0 ? 87 : 56) == 87) {
            try {
                ((NetworkOperatorUtil) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * Returns the details, or null when the context, lookup, cast or telephony reads fail, or when
     * the service is null.
     */
    public static NetworkOperatorDetails getPhoneOperatorDetails(final IContext iContext) {
        int round = sequenceIndex + 89;
        stateIndex = round % 128;
        int parity = round % 2;
        ContextWrapper context;
        String serviceName;
        Throwable error;
        try {
            context = iContext.getContext();
            serviceName = decodeString("").intern();
        } catch (Throwable t) {
            error = t;
            decodeString("").intern();
            return null;
        }
        int lookupRound = sequenceIndex + 65;
        stateIndex = lookupRound % 128;
        int lookupParity = lookupRound % 2;
        int nullMarker = 1;
        Object service;
        try {
            // Argument array for the decoded method, which is looked up with a single `String`
            // parameter.
            Object[] args = {serviceName};
            // Reflective service lookup on the wrapped context
            service = Class.forName(decodeString("")
                    .intern())
                    .getMethod(decodeString("")
                    .intern(), String.class).invoke(context, args);
        } catch (Throwable t) {
            // Unwraps the `InvocationTargetException` from the reflective call so the inner catch
            // sees the real cause; either way the method returns null.
            try {
                Throwable cause = t.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw t;
            } catch (Throwable t2) {
                error = t2;
                decodeString("")
                        .intern();
                return null;
            }
        }
        try {
            // A service object of another type fails this cast with `ClassCastException`, which is
            // caught below and gives null.
            final TelephonyManager telephonyManager = (TelephonyManager) service;
            // `nullMarker` is 1, so the test is 0 only for a non-null manager.
            if ((telephonyManager != null ? 0 : nullMarker) == 0) {
                final String networkOperator = telephonyManager.getNetworkOperator();
                final String simOperator = telephonyManager.getSimOperator();
                final boolean networkRoaming = telephonyManager.isNetworkRoaming();
                return new NetworkOperatorDetails(networkOperator, simOperator, networkRoaming);
            }
            decodeString("")
                    .intern();
        } catch (Throwable t) {
            error = t;
            decodeString("")
                    .intern();
            return null;
        }
        // Reached only when the service lookup returned null.
        int exitRound = sequenceIndex + 17;
        stateIndex = exitRound % 128;
        if (exitRound % 2 == 0) {
            try {
                int quotient = 75 / 0;
                return null;
            } catch (Throwable t) {
                throw t;
            }
        }
        return null;
    }

    // Decodes an obfuscated string two chars at a time; the first decoded char holds the length.
    private static String decodeString(final String s) {
        int round = stateIndex + 21;
        sequenceIndex = round % 128;
        int parity = round % 2;
        char[] source = (char[]) ((s != null ? 8 : 93) == 8 ? s.toCharArray() : s);
        char[] decoded = new char[source.length];
        char[] pair = new char[2];
        int index = 0;
        // Two chars are consumed per step, so the input must have an even length or
        // `source[nextIndex]` reads past the end.
        while ((index < source.length ? 0 : 1) != 1) {
            int loopRound = sequenceIndex + 21;
            stateIndex = loopRound % 128;
            int loopParity = loopRound % 2;
            pair[0] = source[index];
            int nextIndex = index + 1;
            pair[1] = source[nextIndex];
            // Decrypts the pair in place, and the result is copied back to the same two positions.
            PairCipher.decrypt(pair, NetworkOperatorUtil.keyC, NetworkOperatorUtil.keyD, NetworkOperatorUtil.keyB, NetworkOperatorUtil.keyF);
            decoded[index] = pair[0];
            decoded[nextIndex] = pair[1];
            index += 2;
            int endRound = sequenceIndex + 67;
            stateIndex = endRound % 128;
            int endParity = endRound % 2;
        }
        char length = decoded[0];
        // The count read from `decoded[0]` must not exceed `source.length - 1`, or the `String`
        // constructor throws.
        return new String(decoded, 1, length);
    }

    /**
     * Package-private and idempotent; calling it again writes the same four constants.
     */
    static void initKeys() {
        NetworkOperatorUtil.keyB = '\uf997';
        NetworkOperatorUtil.keyF = '\u3d24';
        NetworkOperatorUtil.keyD = '\uf77b';
        NetworkOperatorUtil.keyC = '\u2d52';
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
