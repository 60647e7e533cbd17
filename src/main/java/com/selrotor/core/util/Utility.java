package com.selrotor.core.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Base64;
import android.view.Display;

import com.selrotor.core.Exceptions.CaughtExceptionManager;
import com.selrotor.core.log.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.UUID;

public class Utility {

    private static int stateA = 1;
    private static int stateB;

    static {
        initKeys();
        new Logger();
        int next = stateA + 65;
        stateB = next % 128;
        if ((next % 2 == 0 ? 'Y' : 'I') == 'Y') {
        }
    }

    /**
     * Returns a String of the specified length containing random characters.
     *
     * @param start the beginning character, inclusive
     * @param end the ending character, inclusive
     * @param length the length of random sequence to be generated.
     *
     * @return a random String of characters from {@code start} to {@code end}
     *         inclusive, or null if {@code length} is not positive.
     */
    public static String randomString(final int start, final int end, final int length) {
        if ((length > 0 ? (char) 7 : '`') != 7) {
            int next = stateB + 113;
            stateA = next % 128;
            return null;
        }
        final Random random = new Random();
        final char[] characters = new char[length];
        for (int i = 0; ((i >= length ? 0 : 1) == 1); i++) {
            int next2 = stateB + 23;
            stateA = next2 % 128;
            characters[i] = (char) (random.nextInt((end - start) + 1) + start);
        }
        return new String(characters);
    }

    public static String base64(final String toEncode) throws UnsupportedEncodingException {
        int next = stateB + 113;
        stateA = next % 128;
        if ((next % 2 == 0 ? '\'' : '%') == '%') {
        }
        String base64 = Base64.encodeToString(toEncode.getBytes(decodeString('\ucd05', 0, 5).intern()), 0);
        int next2 = stateA + 101;
        stateB = next2 % 128;
        if (next2 % 2 == 0) {
        }
        return base64;
    }

    public static byte[] unBase64Data(final String toDecode) {
        int next = stateB + 123;
        stateA = next % 128;
        boolean oddRound = (next % 2 == 0 ? '\n' : '&') != '\n';
        int flags = 0;
        if (!oddRound) {
            flags = 1;
        }
        final byte[] decode = Base64.decode(toDecode, flags);
        int next2 = stateB + 109;
        stateA = next2 % 128;
        if (next2 % 2 == 0) {
        }
        return decode;
    }

    public static String unBase64(final String toDecode) throws UnsupportedEncodingException {
        final byte[] unBase64Data = unBase64Data(toDecode);
        final String quopriString = new String(unBase64Data, decodeString('\ucd05', 0, 5).intern());
        int next = stateA + 51;
        stateB = next % 128;
        if ((next % 2 == 0 ? ',' : 'I') == 'I') {
        }
        return quopriString;
    }

    /**
     * Returns the application's META-DATA bundle, or null if it cannot be read.
     */
    @SuppressWarnings("ConstantConditions")
    public static Bundle getApplicationMetaData(Context context) {
        try {
            PackageManager pm;
            try {
                pm = (PackageManager) Class.forName(decodeString('\u0000', 5, 23).intern()
                ).getMethod(decodeString('\u0000', 28, 17).intern())
                 .invoke(context, null);
            } catch (Throwable th) {
                Throwable cause = th.getCause();
                throw cause != null ? cause : th;
            }

            int next = stateB + 71;
            stateA = next % 128;
            int next2 = stateA + 49;
            stateB = next2 % 128;
            boolean primaryLookup = next2 % 2 == 0;

            String packageName;
            try {
                packageName = (String) (primaryLookup ? Class.forName(decodeString('\0', 5, 23).intern()
                ).getMethod(decodeString('\u0000', 45, 14).intern()
                ).invoke(context, null) : Class.forName(decodeString('\u0000', 2, 64).intern()
                ).getMethod(decodeString('\u0000', 47, 32).intern()
                ).invoke(context, null));
            } catch (Throwable th) {
                Throwable cause = th.getCause();
                throw cause != null ? cause : th;
            }

            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, primaryLookup ? 128 : 32247);
            return applicationInfo.metaData;

        } catch (Throwable th) {
            CaughtExceptionManager.handleException(th);
        }

        decodeString('\u0000', 59, 32).intern();
        return null;
    }

    public static int getUniquePhoneIdentity() {
        final StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(decodeString('\u0000', 91, 2).intern());
        strBuilder.append(Build.BOARD.length() % 10);
        strBuilder.append(Build.BRAND.length() % 8);
        strBuilder.append(Build.CPU_ABI.length() % 7);
        strBuilder.append(Build.DEVICE.length() % 6);
        strBuilder.append(Build.MANUFACTURER.length() % 10);
        strBuilder.append(Build.MODEL.length() % 8);
        strBuilder.append(Build.PRODUCT.length() % 7);

        final String pseudoId = strBuilder.toString();
        String serial = null;

        try {
            serial = Build.class.getField(decodeString('\u0000', 93, 6).intern()).get(null).toString();
        } catch (Exception e) {
            CaughtExceptionManager.handleException(e);
            final String serialName = decodeString('\u5f95', 99, 6).intern();
            return new UUID(pseudoId.hashCode(), serialName.hashCode()).toString().hashCode();
        }

        int next = stateA + 9;
        stateB = next % 128;
        return next % 2 == 0 ? new UUID(pseudoId.hashCode(), serial.hashCode()).toString().hashCode()
                : ((Utility)null).hashCode() + new UUID(pseudoId.hashCode(), serial.hashCode()).toString().hashCode();
    }

    public static String getCurrentStacktrace(Thread thread) {
        final StringBuffer sb = new StringBuffer(500);
        final StackTraceElement[] trace = thread.getStackTrace();

        int next = stateA + 3;
        stateB = next % 128;

        for (int i = 0; i < trace.length; i++) {
            sb.append(decodeString('\u0000', 105, 5).intern() + trace[i].toString() + decodeString('\u3579', 110, 1).intern());
        }

        int next2 = stateB + 73;
        stateA = next2 % 128;
        if ((next2 % 2 == 0 ? (char) 26 : '9') == '9') {
        }
        return sb.toString();
    }

    public static String getStacktraceString(Throwable throwable) {
        final StringBuffer sb = new StringBuffer(500);
        final StackTraceElement[] trace = throwable.getStackTrace();

        sb.append(throwable.getClass().getName() + decodeString('\u6d17', 111, 2).intern() + throwable.getMessage() + decodeString('\u3579', 110, 1).intern());
        for (int i = 0; i < trace.length; i++) {
            sb.append(decodeString('\u0000', 105, 5).intern() + trace[i].toString() + decodeString('\u3579', 110, 1).intern());
        }
        int next = stateA + 29;
        stateB = next % 128;

        return sb.toString();
    }

    @SuppressWarnings({"JavadocReference", "deprecation"})
    public static boolean isScreenOn(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 20) {
                return isScreenOnNew(context);
            } else {
                Object service;
                try {
                    service = Class.forName(decodeString('\0', 5, 23).intern()
                    ).getMethod(decodeString('\0', 120, 16).intern(), String.class
                    ).invoke(context, decodeString('\u0000', 136, 5).intern());
                } catch (Throwable th) {
                    Throwable cause = th.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw th;
                }
                PowerManager powerManager = (PowerManager) service;
                if (powerManager != null) {
                    int next = stateB + 99;
                    stateA = next % 128;
                    boolean screenOn = powerManager.isScreenOn();
                    if (next % 2 == 0) {
                        int fault = 66 / 0;
                    }
                    return screenOn;
                }
            }
            return false;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @TargetApi(20)
    private static boolean isScreenOnNew(Context context) throws Throwable {
        boolean screenOn = false;

        Object service;
        try {
            service = Class.forName(decodeString('\u0000', 5, 23).intern()
            ).getMethod(decodeString('\0', 120, 16).intern(), String.class
            ).invoke(context, decodeString('\u0000', 113, 7).intern());
        } catch (Throwable th) {
            Throwable cause = th.getCause();
            if (cause != null) {
                throw cause;
            }
            throw th;
        }
        DisplayManager displayManager = (DisplayManager) service;

        for (Display display : displayManager.getDisplays()) {
            int next = stateB + 47;
            stateA = next % 128;
            if ((next % 2 == 0 ? (char) 18 : 'U') == 'U') {
                if (display.getState() != Display.STATE_OFF)
                    screenOn = true;
            } else if (display.getState() != Display.STATE_OFF)
                screenOn = true;
        }

        return screenOn;
    }

    // Splits s at each occurrence of splitAt; runs of separators yield no empty pieces.
    public static String[] fastSplit(final String s, final char splitAt) {
        int next = stateA + 27;
        stateB = next % 128;
        int count = 0;
        int lastIndex = -1;
        boolean endOfLastSplit = false;
        for (int i = 0; i < s.length(); i++) {
            int next2 = stateB + 123;
            stateA = next2 % 128;
            if (s.charAt(i) == splitAt) {
                int next3 = stateB + 77;
                stateA = next3 % 128;
                if (next3 % 2 == 0) {
                    Object[] obj = null;
                    int length = obj.length;
                }
                if (endOfLastSplit && i != 0) {
                    int next4 = stateA + 67;
                    stateB = next4 % 128;
                    if ((lastIndex + 1 != i ? '3' : '(') != '(') {
                        count++;
                    }
                }
                lastIndex = i;
                endOfLastSplit = false;
            } else {
                endOfLastSplit = true;
            }
        }
        if (lastIndex < s.length() - 1) {
            count++;
            int next4 = stateA + 73;
            stateB = next4 % 128;
            if ((next4 % 2 == 0 ? (char) 11 : ']') == ']') {
            }
        }
        if ((count != 0 ? (char) 14 : 'N') == 14) {
            final String[] array = new String[count];
            int pos = 0;
            int lastpos = 0;
            for (int j = 0; (j >= count ? 'T' : 7) == 7; j++) {
                for (; pos < s.length(); pos++) {
                    int next5 = stateB + 55;
                    stateA = next5 % 128;
                    if (s.charAt(pos) != splitAt) {
                        lastpos = pos;
                        break;
                    }
                }
                pos = s.indexOf(splitAt, lastpos);
                if (pos == -1) {
                    int next6 = stateB + 113;
                    stateA = next6 % 128;
                    array[j] = s.substring(lastpos, s.length());
                } else {
                    array[j] = s.substring(lastpos, pos);
                }
                lastpos = pos + 1;
            }
            int next7 = stateB + 81;
            stateA = next7 % 128;
            if (next7 % 2 == 0) {
            }
            return array;
        }
        int next8 = stateA + 111;
        stateB = next8 % 128;
        return new String[]{""};
    }

    private static char[] keyChars;
    private static long keyMultiplier;

    private static String decodeString(char key, int offset, int length) {
        int next = stateA + 31;
        stateB = next % 128;
        if ((next % 2 == 0 ? '8' : 'W') == '8') {
        }
        final char[] temp = new char[length];
        for (int i = 0; (i >= length ? (char) 19 : 'D') == 'D'; i++) {
            temp[i] = (char)(keyChars[offset + i] ^ (keyMultiplier * i) ^ key);
        }
        String str = new String(temp);
        int next2 = stateA + 17;
        stateB = next2 % 128;
        if ((next2 % 2 == 0 ? (char) 2 : 'Q') != 'Q') {
        }
        return str;
    }

    static void initKeys() {
        keyMultiplier = 2776694171923995267L;
        keyChars = new char[]{};
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
