/*
 * Tracks the device's connection type and passes network events to registered callbacks. The
 * constructor seeds two flags from the active network's description, and onConnectivityIntent
 * refreshes them from each broadcast's extra. It then dispatches the specific event followed by
 * AllNetworkEvents. dispatchCallback reads the same flags, so a callback fires only when its event
 * matches the current state. Strings are rebuilt from a static character table that the static
 * initializer fills before any instance code runs.
 */
package com.selrotor.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selrotor.core.Exceptions.CaughtExceptionManager;
import com.selrotor.core.async.ICallback;
import com.selrotor.core.log.Logger;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Broadcast receiver that tracks whether the device is connected by WiFi, by mobile data
 * or not at all, and dispatches the matching network events.
 */
public class NetworkEventsReceiver extends BaseEventReceiver {

    /**
     * Multiplier applied per character position in decodeString; assigned once in
     * initEncodedChars.
     */
    private static long decodeKey;
    /**
     * Holds 815 chars; each decodeString call reads the slice starting at offset for length chars.
     */
    private static char[] encodedChars;

    /**
     * At most one of these two flags is true after any update; both false means not connected.
     */
    private AtomicBoolean wifiConnected = new AtomicBoolean(false);
    private AtomicBoolean mobileConnected = new AtomicBoolean(false);
    private AtomicBoolean registered = new AtomicBoolean(false);

    static {
        // Must run before any decodeString call, since the constructor and all receiver methods
        // decode their strings from this table.
        initEncodedChars();
        new Logger();
    }

    /**
     * A null active network leaves both flags false; any failure is rethrown unchecked.
     */
    public NetworkEventsReceiver(Context context){
        try {
            String serviceName = decodeString('\0', 23, 12).intern();
            Object connectivityManager;
            // The system service is looked up reflectively
            try {
                connectivityManager = Class.forName(decodeString('\0', 35, 23).intern())
                        .getMethod(decodeString('\u8238', 58, 16).intern(), String.class)
                        .invoke(context, serviceName);
            }
            catch (Throwable e) {
                // Reflective invoke wraps the callee's exception, so the cause is rethrown to
                // surface the real failure.
                Throwable cause = e.getCause();
                if (cause != null)
                    throw cause;
                throw e;
            }

            // The reflective result is cast to ConnectivityManager; toString of the NetworkInfo is
            // what parseEventType inspects.
            NetworkInfo activeNetwork = ((ConnectivityManager) connectivityManager).getActiveNetworkInfo();
            if (activeNetwork != null)
                updateState(activeNetwork.toString());
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    final boolean acceptsEvent(GenericEventType eventType) {
        switch (eventType){
            case ConnectedByMobile:
            case ConnectedByWiFi:
            case NotConnected:
            case AllNetworkEvents:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void registerReceiver(Context context) {
        if (registered.get())
            return;

        // The flag is set before registering and cleared on failure, so a later call can retry.
        registered.set(true);
        try {
            context.registerReceiver(this, new IntentFilter(decodeString('\0', 104, 36).intern()));
        }
        catch (Throwable e) {
            CaughtExceptionManager.handleException(e);
            registered.set(false);
        }
    }

    @Override
    public void unregisterReceiver(Context context){
        if (!registered.get())
            return;
        try {
            context.unregisterReceiver(this);
        }
        catch (Throwable t){
            CaughtExceptionManager.handleException(t);
        }
        finally {
            // Cleared even if unregistering throws, so the receiver is treated as unregistered
            // afterwards.
            registered.set(false);
        }
    }

    @Override
    final void onConnectivityIntent(Context context, Intent intent) {
        try {
            if (intent.getAction().equals(decodeString('\0', 104, 36).intern())) {
                String value = intent.getExtras().get(decodeString('\uc20a', 238, 11).intern()).toString();
                if (value != null){
                    // Flags are updated first, and the branches below read them; the mobile state
                    // is checked before WiFi.
                    updateState(value);
                    if (mobileConnected.get()){
                        wifiConnected.set(false);
                        mobileConnected.set(true);
                        dispatchEvent(GenericEventType.ConnectedByMobile, intent);
                        dispatchEvent(GenericEventType.AllNetworkEvents, intent);
                    }
                    else if (wifiConnected.get()){
                        wifiConnected.set(true);
                        mobileConnected.set(false);
                        dispatchEvent(GenericEventType.ConnectedByWiFi, intent);
                        dispatchEvent(GenericEventType.AllNetworkEvents, intent);
                    }
                    else {
                        wifiConnected.set(false);
                        mobileConnected.set(false);
                        dispatchEvent(GenericEventType.NotConnected, intent);
                        dispatchEvent(GenericEventType.AllNetworkEvents, intent);
                    }
                }
            }
        }
        catch (Throwable t){
            // Failures such as missing extras go to the handler instead of escaping the broadcast
            // callback.
            CaughtExceptionManager.handleException(t);
        }
    }

    private void updateState(String stateChanged) {
        // A null result leaves both flags as they were.
        GenericEventType event = parseEventType(stateChanged);
        if (event != null){
            switch (event){
                case ConnectedByWiFi:
                    mobileConnected.set(false);
                    wifiConnected.set(true);
                    break;
                case ConnectedByMobile:
                    mobileConnected.set(true);
                    wifiConnected.set(false);
                    break;
                case NotConnected:
                    mobileConnected.set(false);
                    wifiConnected.set(false);
                    break;
            }
        }
    }

    private static GenericEventType parseEventType(String stateChanged){
        // Locale.US keeps lowercasing independent of the device locale, so matching behaves the
        // same on every device.
        String lowerState = stateChanged.toLowerCase(Locale.US);
        // The first marker means connected; it is mobile unless the second marker also appears,
        // which means WiFi. Without the first marker, the third marker means not connected, else
        // null.
        if (lowerState.contains(decodeString('\u41bb', 403, 19).intern())) {
            if (!lowerState.contains(decodeString('\0', 478, 4).intern()))
                return GenericEventType.ConnectedByMobile;
            else
                return GenericEventType.ConnectedByWiFi;
        }
        if (lowerState.contains(decodeString('\0', 612, 25).intern()))
            return GenericEventType.NotConnected;
        return null;
    }

    @Override
    final void dispatchCallback(GenericEventType event, ICallback<Intent> callback){
        // Only fires when the event agrees with the flags. For example, ConnectedByWiFi while
        // mobileConnected is true and wifiConnected is false returns without calling back.
        switch (event){
            case ConnectedByMobile:
                if (!mobileConnected.get())
                    return;
                break;
            case ConnectedByWiFi:
                if (!wifiConnected.get())
                    return;
                break;
            case NotConnected:
                if (mobileConnected.get() || wifiConnected.get())
                    return;
                break;
            // AllNetworkEvents reaches the callback whatever the flags hold.
            case AllNetworkEvents:
                if (wifiConnected.get() || mobileConnected.get());
                break;
            default:
                return;
        }

        // Hands the callback whatever getCurrentIntent returns, not the intent that triggered the
        // dispatch.
        callback.onFinished(getCurrentIntent());
    }

    // Decodes a string stored in the encoded character table
    private static String decodeString(char key, int offset, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // The long product is XORed and then truncated to its low 16 bits. At i = 0 the
            // product is zero, so the first char is the stored char XOR key, unchanged when key is
            // '\0'.
            chars[i] = (char) (int) (encodedChars[offset + i] ^ i * decodeKey ^ key);
        }
        return new String(chars);
    }

    static void initEncodedChars() {
        try {
            decodeKey = 3365505681567016979L;
            char[] chars = new char[815];
            // ISO-8859-1 maps each char to one byte, and the CharBuffer pairs bytes big-endian
            // into chars, two bytes per char.
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 815);
            encodedChars = chars;
        }
        catch (Throwable t) {
            // Runs inside the static initializer, so a failure here surfaces when the class is
            // first used.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at call sites, and the RuntimeException return type
        // lets callers write throw sneakyThrow(t) so the compiler sees the path end.
        throw (T) thrown;
    }
}
