/*
 * Provides a leveled logger with a process-wide level and enabled flag, and a per-instance tag
 * that falls back to a shared global tag. The static initializer fills the key state, sets
 * defaults, then finds two methods by name on a class loaded through reflection. The error and
 * user calls format the message, prefix it with a caller tag from buildCallerTag, and invoke those
 * methods statically. The other level methods check the same gates and build the caller tag. Every
 * string literal is produced at runtime by decodeString from charTable and keyMask.
 */
package com.selrotor.core.log;

import com.selrotor.core.Exceptions.CaughtExceptionManager;
import com.selrotor.core.util.Utility;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Locale;

public class Logger implements ILogger {
    /**
     * A call passes only when mCurrentLevel is at most its own level. For example, at WARN (5), w,
     * e, s and x pass, while v (2), d (3) and i (4) do not.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;

    /**
     * When this is null, error and user use globalTag instead.
     */
    private String mTag = null;

    private static String globalTag;

    /**
     * This is static, so setLevel or a subclass change affects every Logger instance.
     */
    protected static int mCurrentLevel;

    protected static boolean mIsEnabled = true;

    /**
     * Each stays null if no method name matched or if the lookup threw.
     */
    private static Method userMethod;
    private static Method errorMethod;

    static {
        // This must run first, because every decodeString call below reads charTable and keyMask,
        // and initKeys is what fills them.
        initKeys();

        globalTag = decodeString('\0', 92, 10).intern();
        mCurrentLevel = VERBOSE;
        mIsEnabled = true;

        // Look up the error and user logging methods of the log class
        try {
            Class logClazz = Class.forName(decodeString('\0', 102, 12).intern() + decodeString('\u8012', 114, 4).intern());
            Method[] methods = logClazz.getMethods();
            // If several methods share a matching name, the last one in getMethods order is kept.
            for (int i = 0, size = methods.length; i < size; i++) {
                if (decodeString('\ue1f0', 118, 1).intern().equals(methods[i].getName())) {
                    errorMethod = methods[i];
                } else if (decodeString('\u71bc', 119, 1).intern().equals(methods[i].getName())) {
                    userMethod = methods[i];
                }
            }
        } catch (Throwable t) {
            // The failure is reported and swallowed so class initialization still completes,
            // leaving both Method fields null.
            CaughtExceptionManager.handleException(t);
            decodeString('\u599a', 120, 6).intern();
            decodeString('\0', 126, 18).intern();
            t.getMessage();
        }
    }

    public Logger() {
    }

    public Logger(String tag) {
        this.mTag = tag;
    }

    public static void setGlobalDefaultTag(String tag) {
        globalTag = tag;
    }

    @Override
    public void setTag(String tag) {
        this.mTag = tag;
    }

    public static void setLevel(int logLevel) {
        // Values outside 2..7 are ignored without error, so setLevel(1) or setLevel(8) leaves the
        // current level unchanged.
        if (logLevel >= VERBOSE && logLevel <= ASSERT) {
            mCurrentLevel = logLevel;
        }
    }

    @Override
    public int currentLevel() {
        return mCurrentLevel;
    }

    @Override
    public void v(String msg, Object... args) {
        if (!mIsEnabled) return;
        if (mCurrentLevel <= VERBOSE) {
            buildCallerTag();
            decodeString('\0', 0, 3).intern();
        }
    }

    @Override
    public void d(String msg, Object... args) {
        if (!mIsEnabled) return;
        if (mCurrentLevel <= DEBUG) {
            buildCallerTag();
            decodeString('\0', 0, 3).intern();
        }
    }

    @Override
    public void i(String msg, Object... args) {
        if (mIsEnabled) {
            if (mCurrentLevel <= INFO) {
                buildCallerTag();
                decodeString('\0', 0, 3).intern();
            }
        }
    }

    @Override
    public void w(String msg, Object... args) {
        if (mIsEnabled) {
            if (mCurrentLevel <= WARN) {
                buildCallerTag();
                decodeString('\0', 0, 3).intern();
            }
        }
    }

    @Override
    public void e(String msg, Object... args) {
        if (mIsEnabled) {
            if (mCurrentLevel <= ERROR) {
                buildCallerTag();
                decodeString('\0', 0, 3).intern();
            }
        }
    }

    @Override
    public void e(Throwable tr) {
        if (mIsEnabled) {
            if (mCurrentLevel <= ERROR) {
                buildCallerTag();
                decodeString('\0', 0, 3).intern();
            }
        }
    }

    @Override
    public void e(Throwable tr, String msg, Object... args) {
        if (mIsEnabled) {
            if (mCurrentLevel <= ERROR) {
                buildCallerTag();
                decodeString('\0', 0, 3).intern();
            }
        }
    }

    @Override
    public void s(String msg, Object... args) {
        if (mIsEnabled) {
            // ASSERT is the highest level setLevel accepts, so s and x pass whenever logging is
            // enabled.
            if (mCurrentLevel <= ASSERT) {
                buildCallerTag();
                decodeString('\0', 0, 3).intern();
            }
        }
    }

    @Override
    public void x(String msg, Object... args) {
        if (!mIsEnabled) return;
        if (mCurrentLevel <= ASSERT) {
            buildCallerTag();
            decodeString('\0', 0, 3).intern();
        }
    }

    @Override
    public void error(String msg, Object... args) {
        if (!mIsEnabled) return;
        if (mCurrentLevel <= ASSERT) {
            // String.format runs outside the try, so a null msg or a format/argument mismatch
            // throws to the caller. Locale.US keeps number formatting independent of the default
            // locale.
            String log = buildCallerTag() + decodeString('\0', 0, 3).intern() + String.format(Locale.US, msg, args);
            try {
                // The method is invoked with a null receiver, as a static method, with tag, line
                // and null. An unresolved errorMethod makes this throw NullPointerException, which
                // the catch hands to CaughtExceptionManager.
                errorMethod.invoke(null, mTag != null ? mTag : globalTag, log,
                        null);
            } catch (Throwable t) {
                CaughtExceptionManager.handleException(t);
                t.getMessage();
            }
        }
    }

    @Override
    public void user(String msg, Object... args) {
        if (mIsEnabled) {
            if (mCurrentLevel <= ASSERT) {
                String log = buildCallerTag() + decodeString('\0', 0, 3).intern() + String.format(Locale.US, msg, args);
                try {
                    // Same path as error, but through userMethod.
                    userMethod.invoke(null, mTag != null ? mTag : globalTag, log,
                            null);
                } catch (Throwable t) {
                    CaughtExceptionManager.handleException(t);
                    t.getMessage();
                }
            }
        }
    }

    @Override
    public String getLogLine() {
        try {
            // A fixed frame depth is read here. With fewer than five frames, the index throws, the
            // catch reports it, and the method returns "".
            StackTraceElement element = Thread.currentThread().getStackTrace()[4];
            String filename = element.getFileName();
            int lineNumber = element.getLineNumber();
            return decodeString('\u9c7e', 3, 1).intern() + filename + decodeString('\u54ec', 4, 1).intern() + lineNumber + decodeString('\0', 5, 1).intern();
        } catch (Exception e) {
            CaughtExceptionManager.handleException(e);
            e.getMessage();
        }
        return "";
    }

    /**
     * Returns a tag built from the thread name and the class name of stack frame 4. On a shallow
     * stack or any failure, it returns a variant that carries only the thread name.
     */
    private static String buildCallerTag() {
        String threadName = Thread.currentThread().getName();

        StackTraceElement[] traces;
        try {
            traces = Thread.currentThread().getStackTrace();
            // traces[4] needs at least five frames, so shallower stacks take the fallback.
            if (traces.length < 5) {
                // Stack too shallow to find the caller: report the current stack instead
                String stackTrace = Utility.getCurrentStacktrace(Thread.currentThread());

                // The exception is created through its String constructor only so the current
                // stack text can be reported. It is never thrown.
                Constructor<Exception> exceptionConstructor =
                        Exception.class.getDeclaredConstructor(String.class);
                Throwable throwable = exceptionConstructor.newInstance(stackTrace);
                CaughtExceptionManager.handleException(throwable);
                decodeString('\uac54', 11, 47).intern();
                return String.format(Locale.ENGLISH, decodeString('\u69ed', 58, 15).intern(), threadName);
            }
        } catch (Exception e) {
            CaughtExceptionManager.handleException(e);
            decodeString('\u73ed', 73, 19).intern();
            return String.format(Locale.ENGLISH, decodeString('\u69ed', 58, 15).intern(), threadName);
        }
        // This try covers both the traces[4] access and the formatting, and any failure falls back
        // to the thread-only tag.
        try {
            String className = traces[4].getClassName();
            return String.format(Locale.ENGLISH, decodeString('\u0d35', 6, 5).intern(), threadName, className);
        } catch (Exception e) {
            CaughtExceptionManager.handleException(e);
            decodeString('\u73ed', 73, 19).intern();
            return String.format(Locale.ENGLISH, decodeString('\u69ed', 58, 15).intern(), threadName);
        }
    }

    private static char[] charTable;
    private static long keyMask;

    static void initKeys() {
        // keyMask and charTable are zero and null until this runs.
        keyMask = 123222165708008511L;
        charTable = new char[] {
        };
    }

    /**
     * Output char i is charTable[start + i] XOR the low 16 bits of keyMask * i XOR key. At i = 0
     * the product is 0, so the first char is charTable[start] ^ key. This requires start + length
     * <= charTable.length. A length of 0 returns an empty string without reading the table.
     */
    private static String decodeString(char key, int start, int length) {
        char[] buffer = new char[length];
        int i = 0;
        while (i < length) {
            buffer[i] = (char) ((charTable[start + i] ^ (keyMask * i)) ^ key);
            i++;
        }
        return new String(buffer);
    }

}
