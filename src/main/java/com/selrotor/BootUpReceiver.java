package com.selrotor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrotor.core.log.Logger;

/**
 * Reschedules the drizzle job when a broadcast is received.
 */
public class BootUpReceiver extends BroadcastReceiver {
    private static long xorKey;
    private static char[] charTable;
    private static int nextCounter;
    private static int counter;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        nextCounter = (counter + 99) % 128;
        decodeChars((char)0, 10, 0).intern();
        TaskScheduler.reschedule(context, DrizzleJob.class);
        counter = (nextCounter + 81) % 128;
        int maskNext = (nextCounter + 81) % 2;
    }

    /**
     * Decodes a string of characters.
     *
     * @param decodeKey The decoding key.
     * @param size The size of the string being decoded.
     * @param tableIndex The starting index into the encoded characters within the table.
     *
     * @return The decoded string.
     */
    private static String decodeChars(final char decodeKey, final int size, final int tableIndex) {
        nextCounter = (counter + 61) % 128;
        int maskNext39 = (counter + 61) % 2;
        
        char[] chars = new char[size];
        for (int i = 0; (i < size);) {
            nextCounter = (counter + 65) % 128;
            if ((counter + 65) % 2 != 0) {
                chars[i] = (char)(charTable[tableIndex << i] * (i ^ xorKey) + decodeKey);
                i += 83;
            } else {
                chars[i] = (char)((charTable[i + tableIndex] ^ i * xorKey) ^ decodeKey);
                i++;
            }
        }

        String s = new String(chars);
        counter = (nextCounter + 17) % 128;
        int maskNext45 = (nextCounter + 17) % 2;
        if (maskNext45 == 0) {
            try {
                int j1 = ((Object[]) null).length;
            } catch (Throwable throwable) {
                throw throwable;
            }
        }
        return s;
    }
    
    /**
     * Initialise the tables.
     */
    static {
        counter = 1;
        initTables();
        new Logger();
        counter = (nextCounter + 5) % 128;
        int maskNext11 = (nextCounter + 5) % 2;
    }

    /**
     * Initialise the tables.
     */
    static void initTables() {
        xorKey = -2639210653876330135l;
        charTable = new char[] {};
    }
}
