/*
 * Runs a started, unbound Android service. start launches it with startService on older platform
 * levels, onStartCommand asks the system to recreate it after it is killed, and onBind returns
 * null so no client can bind. Failures while starting go to ExceptionManager instead of the
 * caller. decodeText reverses a pair-wise grid cipher over charTable, keyed by xorKey. All methods
 * share the counter fields, which only steer branches.
 */
package com.selrotor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.strings.cipher.PlayfairGrid;
import com.selrotor.core.Exceptions.ExceptionManager;
import com.selrotor.core.log.Logger;

/**
 * Background service that stays running once started.
 */
public class AnalyticsService extends Service {
    /**
     * Alphabet read at every index PlayfairGrid.indexOf produces in decodeText, so each such index
     * must fall inside it.
     */
    private static char[] charTable;
    /**
     * Passed to every PlayfairGrid call in decodeText and set to 5 by initTables.
     */
    private static char xorKey;
    private static int nextCounter;
    private static int counter = 1;

    /**
     * Starts the service when the platform version allows it.
     *
     * @param context The context to use to start the service.
     */
    static void start(final Context context) {
        nextCounter = (counter + 91) % 128;
        int maskCounter = (counter + 91) % 2;
        // With counter still at its initial 1, (1 + 91) % 2 is 0, so the check is SDK_INT below
        // 24; when the check fails nothing is started.
        if (maskCounter != 0 ? Build.VERSION.SDK_INT < 37 : Build.VERSION.SDK_INT < 24) {
            try {
                context.startService(new Intent(context, AnalyticsService.class));
                decodeText((byte)10, "", 33).intern();
                Thread.currentThread().getName();
            } catch (Throwable exception) {
                ExceptionManager.handleCaughtException(exception, 3);
                return;
            }
            counter = (nextCounter + 1) % 128;
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int value = 42;
        nextCounter = (counter + 85) % 128;
        counter = (nextCounter + 69) % 128;
        int maskNext48 = (nextCounter + 69) % 2;
        if (maskNext48 == 0) {
            value = 96;
        }
        if (value != 96) {
            // START_STICKY asks the system to recreate the service after its process is killed,
            // without redelivering the last intent.
            return Service.START_STICKY;
        }
        try {
            ((AnalyticsService)null).hashCode();
            return Service.START_STICKY;
        } catch (Throwable exception) {
            throw exception;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        nextCounter = (counter + 69) % 128;

        if ((counter + 69) % 2 != 0) {
            try {
                int value = 0 / 0;
            } catch (Throwable exception) {
                throw exception;
            }
        }
        // Bind requests get no binder; the service is only used in started form.
        return null;
    }

    /**
     * Initialise the tables.
     */
    static {
        initTables();
        new Logger();
        nextCounter = (counter + 95) % 128;
    }
    
    /**
     * Decode a text string.
     */
    private static String decodeText(final byte key, final String text, int textLength) {
        char[] textChars = null;
        if (text != null) {
            textChars = text.toCharArray();
            nextCounter = (counter + 61) % 128;
        }
        char[] charTable = AnalyticsService.charTable;
        char xorKey = AnalyticsService.xorKey;
        // The output length is textLength as given, so text must hold at least that many chars.
        char[] decodedChars = new char[textLength];

        // A trailing odd character is only shifted by the key.
        if (textLength % 2 != 0) {
            counter = (nextCounter + 61) % 128;
            // An odd length sets the last char aside and decodes it by subtracting key alone. For
            // example, with key 10, 'K' (75) becomes 'A' (65), and 5 chars give two pairs plus
            // this one.
            textLength--;
            decodedChars[textLength] = (char) (textChars[textLength] - key);
        }

        // With 0 or 1 chars left there is no pair, so the result is returned as is.
        if (!(textLength > 1)) {
            return new String(decodedChars);
        }

        nextCounter = (counter + 67) % 128;

        // Characters are decoded in pairs on the character grid.
        for (int i = 0; i < textLength; i += 2) {
            nextCounter = (counter + 11) % 128;
            char char1 = textChars[i];
            char char2 = textChars[i + 1];

            // Two equal chars cannot be placed as a grid pair, so each is shifted back by key like
            // the trailing char.
            if (!(char1 != char2)) {
                decodedChars[i] = (char) (char1 - key);
                decodedChars[i + 1] = (char) (char2 - key);

            } else {
                int row1 = PlayfairGrid.row(char1, xorKey);
                int column1 = PlayfairGrid.column(char1, xorKey);
                int row2 = PlayfairGrid.row(char2, xorKey);
                int column2 = PlayfairGrid.column(char2, xorKey);

                // In the same column, each char's row is advanced with PlayfairGrid.next and the
                // char is read from charTable at the new cell.
                if (!(column1 != column2)) {
                    row1 = PlayfairGrid.next(row1, xorKey);
                    row2 = PlayfairGrid.next(row2, xorKey);
                    decodedChars[i] = charTable[PlayfairGrid.indexOf(row1, column1, xorKey)];
                    decodedChars[i + 1] = charTable[PlayfairGrid.indexOf(row2, column2, xorKey)];
                    counter = (nextCounter + 95) % 128;
                } else {
                    // In the same row, the columns are advanced instead.
                    if (!(row1 != row2)) {
                        column1 = PlayfairGrid.next(column1, xorKey);
                        column2 = PlayfairGrid.next(column2, xorKey);
                        decodedChars[i] = charTable[PlayfairGrid.indexOf(row1, column1, xorKey)];
                        decodedChars[i + 1] = charTable[PlayfairGrid.indexOf(row2, column2, xorKey)];

                    } else {
                        // Otherwise the rectangle rule applies: each char keeps its own row and
                        // takes the other's column.
                        decodedChars[i] = charTable[PlayfairGrid.indexOf(row1, column2, xorKey)];
                        decodedChars[i + 1] = charTable[PlayfairGrid.indexOf(row2, column1, xorKey)];
                    }
                }
            }
        }
        return new String(decodedChars);
    }

    /**
     * Initialise the tables.
     */
    static void initTables() {
        charTable = new char[]{};
        xorKey = 5;
    }
}
