/*
 * Builds an IContext from any Context by wrapping its application context in a ContextWrapper and
 * obtaining an ActivityManager through a reflective method call made on the passed context. The
 * class name, method name and argument for that call are strings rebuilt by decodeText from the
 * static encodedChars table. Any failure during construction escapes unchecked through
 * sneakyThrow, so callers see the original exception type. The PackageManager is read from the
 * wrapper on each request.
 */
package com.selrotor.core.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;

            public final class ContextHelper implements IContext {
               /**
                * Only this wrapper around the application context is kept, so the helper holds no
                * reference to the Context passed in.
                */
               private ContextWrapper contextWrapper;
               private ActivityManager activityManager;

              public ContextHelper(Context context) {
                  try {
                      this.contextWrapper = new ContextWrapper(context.getApplicationContext());

                      // Rebuilt before the reflective lookup because it is the single String
                      // argument passed to the invoked method.
                      final String serviceName = decodeText(new int[]{}, "", false).intern();

                      Object service;
                      try {
                          final Class<?> clazz = Class.forName(decodeText(new int[]{}, "", false).intern());
                          final Class<?>[] params = new Class<?>[] {String.class};
                          // getMethod finds only public methods, inherited ones included, taking
                          // exactly one String parameter.
                          final Method method = clazz.getMethod(decodeText(new int[]{}, "", true).intern(), params);

                          // The call is made on the original context, not the stored
                          // application-context wrapper.
                          service = method.invoke(context, serviceName);
                      } catch (Throwable e) {
                          // Reflection wraps the real failure; rethrow its cause when there is one
                          Throwable cause = e.getCause();
                          // A failure with no cause, such as a missing class or method, falls
                          // through and is rethrown unchanged.
                          if (cause != null) {
                              throw cause;
                          }
                          throw e;
                      }
                      // A result of any other type throws ClassCastException here, which the outer
                      // catch rethrows.
                      this.activityManager = (ActivityManager) service;
                  } catch (Throwable e) {
                      // sneakyThrow lets checked exceptions leave the constructor without a throws
                      // clause.
                      throw sneakyThrow(e);
                  }
              }

              @Override
              public ContextWrapper getContext() {
                  return contextWrapper;
              }

              @Override
              public ActivityManager getActivityManager() {
                  return activityManager;
              }

              @Override
              public PackageManager getPackageManager() {
                  // Not cached; each call asks the wrapper again.
                  return contextWrapper.getPackageManager();
              }
              













              private static char[] encodedChars = {};

              /**
               * Rebuilds a string in up to four steps: copy a slice of encodedChars, optionally
               * undo a running difference driven by the bytes of input, rotate, optionally
               * reverse, then subtract a constant from every char.
               */
              private static String decodeText(int[] params, String input, boolean reversal) {
                  try {
                      byte[] data = (input != null) ? input.getBytes("") : null;

                      // params holds offset into encodedChars, slice length, amount to subtract
                      // and rotation amount, in indices 0, 1, 2 and 3.
                      int offset = params[0];
                      int decodeLength = params[1];
                      int arrayOffset = params[3];

                      char[] chars = new char[decodeLength];

                      System.arraycopy(encodedChars, offset, chars, 0, decodeLength);

                      if (data != null) {
                          char[] decoded = new char[decodeLength];
                          char lastChar = 0;
                          for (int i = 0; i < decodeLength; i++) {
                              // Each output char is twice the stored char plus the data bit, minus
                              // the previous output; e.g. chars {3,4} with bits {1,0} give 7 then
                              // 8-7=1.
                              if (data[i] == 1) {
                                  decoded[i] = (char) ((chars[i] << 1) + 1 - lastChar);
                              } else {
                                  decoded[i] = (char) ((chars[i] << 1) - lastChar);
                              }
                              lastChar = decoded[i];
                          }
                          chars = decoded;
                      }

                      // Rotates left by arrayOffset: for "abcde" and 2, "ab" moves to the end and
                      // "cde" to the front, giving "cdeab".
                      if (arrayOffset > 0) {
                          char[] buffer = new char[decodeLength];
                          System.arraycopy(chars, 0, buffer, 0, decodeLength);
                          System.arraycopy(buffer, 0, chars, decodeLength - arrayOffset, arrayOffset);
                          System.arraycopy(buffer, arrayOffset, chars, 0, decodeLength - arrayOffset);
                      }

                      if (reversal) {
                          char[] reversedChars = new char[decodeLength];
                          for (int i = 0; i < decodeLength; i++)
                              reversedChars[i] = (char) (chars[decodeLength - i - 1]);
                          chars = reversedChars;
                      }

                      // Applied last, after reversal; e.g. char value 100 with params[2]=3 becomes
                      // 97.
                      if (params[2] > 0) {
                          for (int i = 0; i < decodeLength; i++) {
                              chars[i] -=  params[2];
                          }
                      }

                      return new String(chars);
                  } catch (Throwable e) {
                      throw sneakyThrow(e);
                  }
              }

              // Rethrows any throwable without declaring it
              @SuppressWarnings("unchecked")
              private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                  // The cast to T is erased at runtime, so nothing is checked; the
                  // RuntimeException return type only lets callers write throw sneakyThrow(e).
                  throw (T) thrown;
              }

  }
