/*
 * Reports caught throwables. It builds a name string from the throwable's class and its chain of
 * causes, and reads the simple name of the calling class from the current stack. Both go to
 * TelemetryUtils with a screen number and an optional extra message, and the throwable is then
 * passed to CaughtExceptionManager. Any failure while building or sending the telemetry is caught
 * before that hand-off. String constants come from decryptString, which reads the static charTable
 * and charKey that the static initializer sets once through initKeyTables.
 */
package com.selrotor.core.Exceptions;

import com.cipher.runtime.GridCipher;
import com.selrotor.core.util.TelemetryUtils;

public class ExceptionManager {

    /**
     * Character grid that decryptString indexes through GridCipher.cellIndex for every pair of
     * unequal characters.
     */
    private static char[] charTable;
    /**
     * Key passed as the last argument to every GridCipher call in decryptString.
     */
    private static char charKey;

    static {
        initKeyTables();
    }

    /**
     * Reports with screen -1 and no extended message.
     */
    public synchronized static void handleException(Throwable exception){
        handleCaughtException(exception, -1);
    }

    public static String buildExceptionType(Throwable e){
        // Starts from the outer throwable's simple class name; a null throwable gives a null
        // result.
        String causeMessage = (e == null) ? null : e.getClass().getSimpleName();
        if (e != null) {
            Throwable cause = e.getCause();
            // Each cause's simple name is formatted together with the string built so far, so for
            // A caused by B caused by C the pattern is applied first with B and then with C.
            while (cause != null) {
                causeMessage = String.format(decryptString("", 5, (byte) 85).intern(), cause.getClass().getSimpleName(), causeMessage);
                cause = cause.getCause();
            }
        }

        decryptString("", 16, (byte) 65).intern();

        decryptString("", 22, (byte) 118).intern();

        return causeMessage;
    }

    /**
     * A null extended message selects the shorter telemetry call below.
     */
    public synchronized static void handleCaughtException(Throwable e, int screen){
        handleCaughtException(e, screen, null);
    }

    public synchronized static void handleCaughtException(Throwable e, int screen, String extendedMessage){
        try{
            // A throwable from here or from telemetry is caught below, so CaughtExceptionManager
            // still receives e.
            String exceptionInfo = buildExceptionType(e);
            if (extendedMessage != null){
                TelemetryUtils.saveExceptionInfoEvent(screen ,callerClassName(), exceptionInfo, extendedMessage);
            }else{
                TelemetryUtils.saveExceptionInfoEvent(screen ,callerClassName(), exceptionInfo);
            }

        }catch (Throwable t){
            decryptString("", 16, (byte) 65).intern();
            t.getMessage();
        }
        // Runs whether or not the telemetry step succeeded.
        CaughtExceptionManager.handleException(e);
        decryptString("", 16, (byte) 65).intern();
        e.getMessage();
    }

    /** Returns the simple name of the first class on the stack after this class. */
    private synchronized static String callerClassName() {
        // This default is returned if no frame follows this class or if the stack walk throws.
        String result = decryptString("", 7, (byte) 118).intern();
        try {
            StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
            boolean thisClassReached = false;
            for (int i = 0; i < stElements.length; i++) {
                StackTraceElement ste = stElements[i];
                // Matches any class name containing this simple name, so CaughtExceptionManager
                // frames also count; frames before the first match, such as Thread.getStackTrace,
                // are skipped.
                if (ste.getClassName().contains(ExceptionManager.class.getSimpleName())) {
                    thisClassReached = true;
                } else if (thisClassReached) {
                    result = ste.getClassName();
                    // Splits the qualified class name on the decoded separator and keeps only the
                    // last piece.
                    String[] parts = result.split(decryptString( "", 2, (byte) 113).intern());
                    return parts[parts.length - 1];
                }
            }
        } catch (Throwable e) {
            decryptString("", 16, (byte) 65).intern();
            e.getMessage();
        }
        return result;
    }

    /** Decodes an encoded string pair by pair using the character grid. */
    private static String decryptString(String a, int b, byte c) {
        // b is the output length, not the input length; c is subtracted from equal-pair characters
        // and from the lone odd character.
        char[] d = a == null ? null : a.toCharArray();
        char[] e = charTable;
        char f = charKey;
        char[] o = new char[b];
        int i, j;

        if ((b % 2) == 1) { // odd length: the last char is decoded alone
            // Pre-decrement removes the last index from the pair loop: for b = 5, index 4 is
            // decoded alone and pairs 0-1 and 2-3 follow.
            j = (int) d[--b];
            o[b] = (char) (j - c);
        }

        if (b > 1) { // pairs
            for (i = 0; i < b; ) {
                char c1 = d[i];
                char c2 = d[i + 1];

                // An identical pair bypasses the grid and both characters are shifted down by c.
                if (c1 == c2) {
                    o[i] = (char) ((int) c1 - c);
                    o[i + 1] = (char) ((int) c2 - c);
                } else {
                    int iRow = GridCipher.row(c1, f);
                    int iCol = GridCipher.column(c1, f);
                    int jRow = GridCipher.row(c2, f);
                    int jCol = GridCipher.column(c2, f);
                    // Same column moves each character to the next row, same row moves it to the
                    // next column, and otherwise the column indices are swapped between the two.
                    if (iCol == jCol) {
                        iRow = GridCipher.next(iRow, f);
                        jRow = GridCipher.next(jRow, f);
                        int ipos = GridCipher.cellIndex(iRow, iCol, f);
                        int jpos = GridCipher.cellIndex(jRow, jCol, f);
                        o[i] = e[ipos];
                        o[i + 1] = e[jpos];
                    } else if (iRow == jRow) {
                        iCol = GridCipher.next(iCol, f);
                        jCol = GridCipher.next(jCol, f);
                        int ipos = GridCipher.cellIndex(iRow, iCol, f);
                        int jpos = GridCipher.cellIndex(jRow, jCol, f);
                        o[i] = e[ipos];
                        o[i + 1] = e[jpos];
                    } else {
                        int ipos = GridCipher.cellIndex(iRow, jCol, f);
                        int jpos = GridCipher.cellIndex(jRow, iCol, f);
                        o[i] = e[ipos];
                        o[i + 1] = e[jpos];
                    }
                }
                i = i + 2;
            }
        }
        return new String(o);
    }

    /** Initializes the decoding table and key. */
    static void initKeyTables() {
        // Called from the static initializer; assigning other values here changes every later
        // decoding.
        charTable = new char[]{};
        charKey = 6;
    }

}
