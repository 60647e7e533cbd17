/*
 * Installs itself as the JVM default uncaught-exception handler when constructed and keeps the
 * handler it replaced. An uncaught throwable that has a stack frame containing any filter string
 * goes to the listener. Otherwise, and whenever the filters or the listener are null, it goes to
 * the previous handler if there was one. The static initializer sets keyInt, keyChar and keyLong
 * through initKeys, and every character that decryptStringWithKey decodes is XORed with them.
 */
package com.selrotor.core.Exceptions;

import com.cipher.runtime.KeyStream;
import com.selrotor.core.log.Logger;

import java.util.Set;

    public class SelectiveExceptionHandler implements Thread.UncaughtExceptionHandler {

      private static int keyInt;
      private static char keyChar;
      private static long keyLong;

        static {
            initKeys();
            new Logger();
        }

        /**
         * Captured in the constructor before replacement; null when no default handler was set.
         */
        private Thread.UncaughtExceptionHandler previousHandler;
        private Listener listener;
        private Set<String> packageFilters;

        public interface Listener {
            void traceUncaughtException(Thread thread, Throwable ex);
        }

        /**
         * Construction replaces the handler for all threads; building a second instance chains it
         * in front of the first.
         */
        public SelectiveExceptionHandler(Listener listener, Set<String> filters) {
            packageFilters = filters;
            this.listener = listener;
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // Filtering needs both filters and listener; otherwise the throwable is delegated.
            if (packageFilters != null && listener != null) {
                // Report only exceptions whose stack trace matches one of the filters
                boolean shouldReport = false;
                try {
                    StackTraceElement[] stackTraceElements = ex.getStackTrace();
                    int stackLength = stackTraceElements.length;

                  for (int i = 0; i < stackLength; i++) {
                      // The frame's toString includes class, method, file and line, so a filter
                      // matches any substring of these.
                      String s = stackTraceElements[i].toString();
                      for (String filter : this.packageFilters) {
                          if (s != null && s.contains(filter)) {
                              shouldReport = true;
                              break;
                          }
                      }
                      // Stops scanning at the first matching frame.
                      if (shouldReport) break;
                  }
                } catch (Throwable t) {
                    // A failure here leaves shouldReport false unless a frame had already matched.
                    decryptStringWithKey(1353868941, "", "", '\u6DBC', "").intern();
                }

              if (shouldReport) {
                  listener.traceUncaughtException(thread,ex);
              } else if (previousHandler != null)
                  previousHandler.uncaughtException(thread, ex);
            } else if (previousHandler != null)
                previousHandler.uncaughtException(thread, ex);
            else decryptStringWithKey(0, "", "", '\u07D8', "").intern();

        }

        /** Decodes a string with a key that is advanced for every character. */
        private static String decryptStringWithKey(int shift, String data, String key, char keyMask, String state) {
            char[] stateChars = state == null ? null : state.toCharArray();
            char[] keyChars = key == null ? null : key.toCharArray();
            char[] dataChars = data == null ? null : data.toCharArray();
            // Cloning keeps the mask, shift and KeyStream updates on local copies.
            keyChars = keyChars.clone();
            stateChars = stateChars.clone();
            keyChars[0] ^= keyMask;
            stateChars[2] += shift;
            char[] out = new char[dataChars.length];
            // KeyStream.advance updates the key for position j before use, and slot (j + 3) % 4 is
            // chosen cyclically: j = 0 uses slot 3 and j = 1 uses slot 0.
            for (int j = 0; j < dataChars.length; j++) {
                KeyStream.advance(keyChars, stateChars, j);
                // The char cast keeps only the low 16 bits of the long XOR result.
                out[j] = (char) (dataChars[j] ^ keyChars[(j + 3) % 4] ^ keyLong ^ keyInt ^ keyChar);
            }
            return new String(out);
        }

        static void initKeys() {
            // These three values are XORed into every decoded character.
            keyInt = 0;
            keyChar = 1338;
            keyLong = 0L;
        }

    }
