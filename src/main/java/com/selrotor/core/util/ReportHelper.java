/*
 * Converts a raw Map into a Fuj tree by turning every value into something Fuj can hold. to builds
 * the object and hands each value to wrap. wrap returns Fuj and FujArr values as they are, turns
 * any Iterable into a FujArr and any nested Map into a Fuj by calling to again, and keeps boxed
 * primitives and strings. Other objects become their toString text only if their class's package
 * name starts with a prefix produced by decryptString; otherwise they become null.
 */
package com.selrotor.core.util;

import com.codec.text.CharDecoder;
import com.selrotor.core.io.fuj.Fuj;
import com.selrotor.core.io.fuj.FujArr;
import com.selrotor.core.io.fuj.FujException;

import java.util.Iterator;
import java.util.Map;

public class ReportHelper {
   private static long xorKey = 7527591886373051169L;
   // Counters that drive the opaque branch checks
   private static int counter = 1;
   private static int key;

   /**
    * Each key is stored under its toString form. Each value goes through wrap, which can call back
    * into this method for nested maps, so a map of maps becomes a Fuj of Fuj objects.
    */
   public static Fuj to(Map map) throws FujException, OutOfMemoryError {
      Fuj fuj = new Fuj();
      for(Iterator iterator = map.keySet().iterator(); iterator.hasNext(); counter = (key + 0x3) % 0x80) {
         Object mapKey = iterator.next();
         fuj.put(mapKey.toString(), wrap(map.get(mapKey)));
      }

      counter = (key + 0x7b) % 0x80;
      return fuj;
   }

   /**
    * Returns null for any value it cannot represent instead of throwing, so the caller gets a null
    * entry rather than a failure.
    */
   private static Object wrap(Object value) {
      if (value == null) {
         int next = key + 0x2b;
         counter = next % 0x80;
         if (next % 2 == 0) {
            int crash = 95 / 0;
         }
         return null;
      } else if (value instanceof FujArr) {
         return value;
      } else {
         int next = counter + 0x49;
         key = next % 0x80;
         if (next % 2 != 0) {
            int length = ((Object[]) null).length;
         }
         if (value instanceof Fuj) {
            return value;
         } else if (value.equals(null)) {
            key = (counter + 0x1d) % 0x80;
            return value;
         } else {
            try {
               // Elements are wrapped one by one in iteration order. An exception thrown while
               // iterating or storing turns the whole collection into null.
               if (value instanceof Iterable) {
                  FujArr array = new FujArr();
                  Iterator iterator = ((Iterable)value).iterator();

                  while(iterator.hasNext()) {
                     Object item = iterator.next();
                     array.put(wrap(item));
                  }

                  return array;
               } else if (value instanceof Map) {
                  return to((Map)value);
               }
            } catch (Exception e) {
               return null;
            }

            // Booleans, Bytes, Characters, Doubles, Floats, Integers, Longs, Shorts and Strings
            // all reach the final return unchanged.
            if (!(value instanceof Boolean)) {
               int step = counter + 0x41;
               key = step % 0x80;
               if (step % 2 != 0) {
                  int length = ((Object[]) null).length;
               }
               if (value instanceof Byte) {
                  return value;
               }
               if (!(value instanceof Character) && !(value instanceof Double)) {
                  key = (counter + 0x55) % 0x80;
                  if (!(value instanceof Float) && !(value instanceof Integer) && !(value instanceof Long)
                        && !(value instanceof Short)) {
                     counter = (key + 0x1f) % 0x80;
                     if (!(value instanceof String)) {
                        try {
                           // Objects from other packages are dropped. Any exception while reading
                           // the class's package also yields null.
                           if (!value.getClass().getPackage().getName().startsWith(decryptString("").intern())) {
                              return null;
                           }

                           // A matching object is stored as its text, not as a nested structure.
                           value = value.toString();
                        } catch (Exception e) {
                           return null;
                        }
                     }
                  }
               }
            }

            return value;
         }
      }
   }

   /**
    * The first four decoded chars act as a mask for the rest and are not part of the returned
    * text.
    */
   private static String decryptString(String encoded) {
      int next = counter + 0x29;
      key = next % 0x80;
      if (next % 2 != 0) {
         int crash = 50 / 0;
      }

      char[] chars = null;
      if (encoded != null) {
         chars = encoded.toCharArray();
         counter = (key + 0x27) % 0x80;
      }
      chars = CharDecoder.decode(xorKey, chars);

      // Each char from index 4 onward is XORed with one of the four leading chars, cycling by
      // index, and with xorKey times its distance from index 4. For example, index 6 uses chars[2]
      // and xorKey*2, while index 4 uses chars[0] and zero.
      for(int i = 4; i < chars.length; ++i) {
         counter = (key + 0x6b) % 0x80;
         chars[i] = (char)(chars[i] ^ chars[i % 4] ^ xorKey * (long)(i - 4));
      }

      // Skips the four mask chars, so the result is four shorter than the decoded array.
      return new String(chars, 4, chars.length - 4);
   }
}
