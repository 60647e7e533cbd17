/*
 * Broadcast receiver for package install, removal and replacement events; it turns each matching
 * broadcast into a `GenericEventType` and passes it with the intent to `notifyCallbacks`.
 * `registerReceiver` builds an `IntentFilter` from three decoded action strings and one decoded
 * data scheme. `dispatchIntent` then compares the action against the same decoded strings, reads
 * the data URI and a boolean extra, and picks the event. Every string comes from `decodeChars`,
 * which XORs a slice of a shared char table with a position-scaled key. Each method advances the
 * shared `stateIndex`/`sequenceIndex` counters mod 128.
 */
package com.selrotor.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.selrotor.core.async.ICallback;
import com.selrotor.core.log.Logger;

public class PackageEventsReceiver extends BaseEventReceiver {
    /**
     * Running counters kept in 0..127; each method writes one from the other, so their values
     * depend on call order.
     */
    private static int stateIndex;
    private static int sequenceIndex;
    /**
     * `encodedChars` holds all strings back to back, addressed by offset and length; `xorKey` is
     * scaled by each char's position within its slice.
     */
    private static long xorKey;
    private static char[] encodedChars;

    static {
        stateIndex = 1;
        initKeys();
        new Logger();
        // Worked example: `sequenceIndex` is 0 on class load, so round is 89 and `stateIndex`
        // becomes 89.
        int round = sequenceIndex + 89;
        stateIndex = round % 128;
        int parity = round % 2;
    }

    @Override
    final boolean isPackageEvent(final GenericEventType eventType) {
        int round = stateIndex + 59;
        sequenceIndex = round % 128;
        int parity = round % 2;
        // The decoded value is discarded; the call only advances the shared counters.
        decodeChars('\0', 351, 18).intern();
        switch (eventType) {
            case PackageInstalled:
            case PackageUpdated:
            case PackageRemoved:
            case AllPackageEvents:
                return true;
            default:
                {
                    int defaultRound = stateIndex + 83;
                    sequenceIndex = defaultRound % 128;
                    if ((defaultRound % 2 != 0 ? 1 : 0) != 1) {
                        return false;
                    }
                    try {
                        ((PackageEventsReceiver) null).superHashCode();
                        return false;
                    } catch (Throwable e) {
                        throw e;
                    }
                }
        }
    }

    @Override
    final void dispatchIntent(final Context context, final Intent intent) {
        // The whole body is wrapped so that throwables rethrown from the reflective calls leave
        // through `sneakyThrow` without a throws clause.
        try {
            int round = stateIndex + 73;
            sequenceIndex = round % 128;
            String action;
            Uri data;
            // Both branches read the same action and data and return on a missing URI; they differ
            // only in which discarded string is decoded.
            if (round % 2 != 0) {
                decodeChars('\0', 105, 73).intern();
                action = intent.getAction();
                data = intent.getData();
                if (data == null) {
                    decodeChars('\u8fd7', 133, 32).intern();
                    return;
                }
            } else {
                decodeChars('\0', 117, 16).intern();
                action = intent.getAction();
                data = intent.getData();
                if ((data == null ? 1 : 0) == 1) {
                    decodeChars('\u8fd7', 133, 32).intern();
                    return;
                }
            }
            // For package broadcasts the data URI has the form package:name, so this part is the
            // affected package name.
            final String encodedSchemeSpecificPart = data.getEncodedSchemeSpecificPart();
            decodeChars('\0', 165, 22).intern();
            decodeChars('\ue62a', 187, 1).intern();
            decodeChars('\u1983', 188, 25).intern();
            int lookupRound = sequenceIndex + 51;
            stateIndex = lookupRound % 128;
            int lookupParity = lookupRound % 2;
            try {
                // Reflective no-argument call on the context whose result is discarded; an
                // invocation failure is unwrapped to its cause and rethrown.
                Class.forName(decodeChars('\0', 213, 23).intern()).getMethod(decodeChars('\udd58', 236, 14).intern(), null)
                        .invoke(context, null);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            // A boolean extra that defaults to false when absent; it separates replacements from
            // fresh installs and removals.
            final boolean replacing = intent.getBooleanExtra(decodeChars('\0', 250, 30).intern(), false);
            // First filter action: a replacing broadcast returns without notifying, and any other
            // notifies `PackageInstalled`.
            if (action.equals(decodeChars('\0', 0, 35).intern())) {
                if (replacing) {
                    decodeChars('\u7921', 280, 29).intern();
                    return;
                }
                notifyCallbacks(GenericEventType.PackageInstalled, intent);
                return;
            }
            // The ternary is 84 only when the action matches the second filter action. A
            // non-replacing broadcast notifies `PackageRemoved`, and a replacing one is dropped.
            if ((action.equals(decodeChars('\u63f6', 35, 37).intern()) ? 84 : 82) != 82) {
                if ((replacing ? 1 : 0) != 1) {
                    notifyCallbacks(GenericEventType.PackageRemoved, intent);
                    return;
                }
                decodeChars('\0', 309, 31).intern();
                return;
            }
            // The third action always notifies `PackageUpdated`; the package-name comparison below
            // only decodes a discarded string, so this app's own updates are reported too.
            if (action.equals(decodeChars('\0', 72, 38).intern())) {
                Object contextPackageName;
                try {
                    contextPackageName = Class.forName(decodeChars('\0', 213, 23).intern()).getMethod(decodeChars('\udd58', 236, 14).intern(), null)
                            .invoke(context, null);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                // Compares the broadcast's package name with the object returned by the reflective
                // call, using `String.equals` on an `Object`.
                if (encodedSchemeSpecificPart.equals(contextPackageName)) {
                    decodeChars('\0', 340, 11).intern();
                    int selfRound = stateIndex + 69;
                    sequenceIndex = selfRound % 128;
                    int selfParity = selfRound % 2;
                }
                notifyCallbacks(GenericEventType.PackageUpdated, intent);
            }
            // Also reached for an action matching none of the three, which notifies nothing.
            int exitRound = sequenceIndex + 103;
            stateIndex = exitRound % 128;
            if (exitRound % 2 == 0) {
                try {
                    ((PackageEventsReceiver) null).superHashCode();
                    return;
                } catch (Throwable e) {
                    throw e;
                }
            }
        } catch (Throwable thrown) {
            // `sneakyThrow` always throws the original throwable unchanged, so this throw
            // statement is never executed.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public boolean hasCallbacks(final GenericEventType eventType) {
        int round = stateIndex + 37;
        sequenceIndex = round % 128;
        int parity = round % 2;
        // Delegates to the base class; the override only advances the counters around the call.
        final boolean hasCallbacks = super.hasCallbacks(eventType);
        int exitRound = sequenceIndex + 125;
        stateIndex = exitRound % 128;
        if ((exitRound % 2 == 0 ? 91 : 4) != 91) {
            return hasCallbacks;
        }
        try {
            int length = ((Object[]) null).length;
            return hasCallbacks;
        } catch (Throwable t) {
            throw t;
        }
    }

    @Override
    public boolean isRegistered(final GenericEventType eventType, final String key) {
        int round = stateIndex + 121;
        sequenceIndex = round % 128;
        int parity = round % 2;
        // Delegates to the base class; the counters are advanced before and after.
        final boolean registered = super.isRegistered(eventType, key);
        int exitRound = sequenceIndex + 109;
        stateIndex = exitRound % 128;
        if ((exitRound % 2 == 0 ? 0 : 1) != 0) {
            return registered;
        }
        try {
            ((PackageEventsReceiver) null).superHashCode();
            return registered;
        } catch (Throwable t) {
            throw t;
        }
    }

    @Override
    final void registerCallback(final GenericEventType eventType, final ICallback<Intent> callback) {
        // This override only advances `sequenceIndex`; it neither stores the callback nor calls
        // the base class.
        int round = stateIndex + 31;
        sequenceIndex = round % 128;
        int parity = round % 2;
    }

    @Override
    public void setReturnCallbackOnDefaultThread(final boolean returnCallbackOnDefaultThread) {
        int round = stateIndex + 101;
        sequenceIndex = round % 128;
        int parity = round % 2;
        // Delegates to the base class, which owns the thread setting.
        super.setReturnCallbackOnDefaultThread(returnCallbackOnDefaultThread);
        int exitRound = sequenceIndex + 53;
        stateIndex = exitRound % 128;
        int exitParity = exitRound % 2;
    }

    @Override
    public void registerReceiver(final Context context) {
        // Uses the same offset/length pairs as the action comparisons in `dispatchIntent`, so the
        // two must change together.
        final IntentFilter intentFilter = new IntentFilter(decodeChars('\0', 0, 35).intern());
        intentFilter.addAction(decodeChars('\u63f6', 35, 37).intern());
        intentFilter.addAction(decodeChars('\0', 72, 38).intern());
        // Limits matching to intents whose data URI has this decoded scheme.
        intentFilter.addDataScheme(decodeChars('\ucd0d', 110, 7).intern());
        // Registers this instance on the given context; it must later be unregistered on the same
        // context.
        context.registerReceiver(this, intentFilter);
        int round = sequenceIndex + 5;
        stateIndex = round % 128;
        if ((round % 2 == 0 ? 18 : 35) != 35) {
            try {
                ((PackageEventsReceiver) null).superHashCode();
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public void unregisterReceiver(final Context context) {
        int round = sequenceIndex + 117;
        stateIndex = round % 128;
        int evenRound = round % 2 == 0 ? 1 : 0;
        // `Context.unregisterReceiver` throws `IllegalArgumentException` if this receiver is not
        // registered there.
        context.unregisterReceiver(this);
        if (evenRound != 0) {
            try {
                ((PackageEventsReceiver) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        int exitRound = sequenceIndex + 19;
        stateIndex = exitRound % 128;
        if ((exitRound % 2 == 0 ? 81 : 79) != 81) {
            return;
        }
        try {
            int length = ((Object[]) null).length;
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    // XOR-decodes a slice of the encoded char table.
    private static String decodeChars(final char key, final int offset, final int length) {
        // Each output char is `encodedChars[offset + i]` XOR `(i * xorKey)` XOR `key`; offset +
        // length must stay within the table. Worked example: at i = 0 the position term is zero,
        // so with key '\0' the first char is the table char unchanged.
        final char[] array = new char[length];
        int round = sequenceIndex + 49;
        stateIndex = round % 128;
        int parity = round % 2;
        for (int index = 0; (index < length ? 1 : 0) == 1; index++) {
            int loopRound = stateIndex + 75;
            sequenceIndex = loopRound % 128;
            int loopParity = loopRound % 2;
            // The XOR runs in long arithmetic, and the cast keeps only the low 16 bits.
            array[index] = (char) (int) (PackageEventsReceiver.encodedChars[offset + index] ^ index * PackageEventsReceiver.xorKey ^ key);
        }
        return new String(array);
    }

    /**
     * Called from the static initializer, so the table and key are set before any `decodeChars`
     * call.
     */
    static void initKeys() {
        PackageEventsReceiver.xorKey = 2429999468008833450L;
        PackageEventsReceiver.encodedChars = new char[] {};
    }

    /**
     * `T` is inferred at the call site, which lets a checked throwable escape without a throws
     * clause; the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
