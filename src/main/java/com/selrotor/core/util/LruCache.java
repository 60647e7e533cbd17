/*
 * Keeps a size-bounded cache on an access-ordered LinkedHashMap, where each get or put moves the
 * entry to the end and the head is the least recently used. size is the sum of sizeOf over
 * entries, one per entry by default, and every put or successful create is followed by trimToSize,
 * which evicts from the head until size fits capacity. Subclasses can override create to fill
 * misses, sizeOf to weight entries and entryRemoved to observe removals; all three run outside the
 * lock. Counters for hits, misses, creates, puts and evictions are read under the same lock.
 */
package com.selrotor.core.util;

import java.util.LinkedHashMap;
import java.util.Map;

          public class LruCache<K, V> implements ICache<K, V> {

              private  final LinkedHashMap<K, V> map;

              private  int capacity;
              /**
               * Running total of sizeOf for all entries, not the entry count unless sizeOf stays
               * at 1.
               */
              private  int size;

              private  int evictTotal;
              private  int hitTotal;
              private  int missTotal;
              private  int createTotal;

              /**
               * Counts every put call, including ones that replace an existing value.
               */
              private  int putAttempts;

              public LruCache(int capacity) {
                  if (capacity <= 0) {
                      throw new IllegalArgumentException( decodeString((byte) 0,2010351500,-57,(short) 0,-242847996).intern());
                  }
                  this.capacity = capacity;
                  // The true third argument selects access order, which trimToSize relies on to
                  // find the least recently used entry first.
                  map = new LinkedHashMap<K, V>(0, 0.75f, true);
              }

              @Override
              public final V get(K key) {
                  if (key == null) {
                      return null;
                  }
                  V mapValue;
                  // Only the lookup is locked; create may be slow, so it runs unlocked below.
                  synchronized (this) {
                      mapValue = map.get(key);
                      if (mapValue != null) {
                          hitTotal++;
                          return mapValue;
                      }
                      missTotal++;
                  }

                  // The default create returns null, so a miss just returns null without inserting
                  // anything.
                  V createdValue = create(key);
                  if (createdValue == null) {
                      return null;
                  }

                  V previous;
                  synchronized (this) {
                      createTotal++;
                      previous = map.put(key, createdValue);
                      // Another thread may have stored this key while create ran; its value is
                      // kept and the created one is reported as discarded.
                      if (previous != null) {
// There was a conflict so undo that last put
                          map.put(key, previous);
                      } else {
                          size += safeSizeOf(key, createdValue);
                      }
                  }

                  if (previous != null) {
                      entryRemoved(false, key, createdValue, previous);
                      return previous;
                  } else {
                      // Trimming happens outside the lock, so the cache can briefly exceed
                      // capacity.
                      trimToSize(capacity);
                      return createdValue;
                  }
              }


              @Override
              public final void put(K key, V value) {
                  if (key == null || value == null) {
                      throw new NullPointerException( decodeString((byte) 0,2010351512,-57,(short) 0,-242847998).intern());
                  }

                  V previous;
                  synchronized (this) {
                      putAttempts++;
                      // The new size is added before the put and the replaced value's size is
                      // subtracted after, so a replacement changes size by the difference.
                      size += safeSizeOf(key, value);
                      previous = map.put(key, value);
                      if (previous != null) {
                          size -= safeSizeOf(key, previous);
                      }
                  }

                  if (previous != null) {
                      // Called with the old value and its replacement, so listeners can tell a
                      // replacement from an eviction.
                      entryRemoved(false, key, previous, value);
                  }

                  trimToSize(capacity);
              }

              public void trimToSize(int maxSize) {
                  while (true) {
                      K key;
                      V value;
                      synchronized (this) {
                          // A negative size or a nonzero size with no entries means sizeOf
                          // returned different results for the same entry over time.
                          if (size < 0 || (map.isEmpty() && size != 0)) {
                              throw new IllegalStateException(
                                      getClass().getName() +  decodeString((byte) 0,2010351540,-57,(short) 0,-242848059).intern());
                          }

                          if (size <= maxSize || map.isEmpty()) {
                              break;
                          }

                          // The iterator's first entry is the least recently accessed one because
                          // of access ordering.
                          Map.Entry<K, V> toEvict = map.entrySet().iterator().next();
                          key = toEvict.getKey();
                          value = toEvict.getValue();
                          map.remove(key);
                          size -= safeSizeOf(key, value);
                          evictTotal++;
                      }
                      // Notified after leaving the lock, once per evicted entry, before the loop
                      // checks size again.
                      entryRemoved(true, key, value, null);
                  }
              }

              @Override
              public final V remove(K key) {
                  if (key == null) {
                      throw new NullPointerException( decodeString((byte) 0,2010351584,-57,(short) 0,-242847998).intern());
                  }
                  V previous;
                  synchronized (this) {
                      // A missing key returns null without adjusting size or calling entryRemoved.
                      previous = map.remove(key);
                      if (previous != null) {
                          size -= safeSizeOf(key, previous);
                      }
                  }

                  if (previous != null) {
                      entryRemoved(false, key, previous, null);
                  }

                  return previous;
              }

              protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {}

              protected V create(K key) {
                  return null;
              }

              /**
               * Rejects negative sizes, which would let size drift below zero and break the
               * accounting in trimToSize.
               */
              private int safeSizeOf(K key, V value) {
                  int result = sizeOf(key, value);
                  if (result < 0) {
                      throw new IllegalStateException(
                              decodeString((byte) 0,2010351595,-57,(short) 0,-242848027).intern() + key + decodeString((byte) 0,2010351610,-57,(short) 0,-242848044).intern() + value);
                  }
                  return result;
              }

              protected int sizeOf(K key, V value) {
                  return 1;
              }

              protected final void evictAll() {
                  // Since size is never negative, size <= -1 never holds, so the loop runs until
                  // the map is empty.
                  trimToSize(-1); // -1 will evict 0-sized elements
              }

              @Override public void clearAll() {
                  evictAll();
              }

              @Override
              public final synchronized int size() {
                  return size;
              }

              protected final synchronized int maxSize() {
                  return capacity;
              }

              protected final synchronized int hitCount() {
                  return hitTotal;
              }

              protected final synchronized int missCount() {
                  return missTotal;
              }

              protected final synchronized int createCount() {
                  return createTotal;
              }

              protected final synchronized int putCount() {
                  return putAttempts;
              }

              protected final synchronized int evictionCount() {
                  return evictTotal;
              }

              protected final synchronized Map<K, V> snapshot() {
                  return new LinkedHashMap<K, V>(map);
              }

              @Override
              public final synchronized String toString() {
                  int accesses = hitTotal + missTotal;
                  // Integer percentage, e.g. 3 hits and 1 miss give 300 / 4 = 75; with no accesses
                  // it is 0 rather than dividing by zero.
                  int hitPercent = accesses != 0 ? (100 * hitTotal / accesses) : 0;
                  return String.format( decodeString((byte) 0,2010351611,-57,(short) 0,-242848029).intern(),
                          capacity, hitTotal, missTotal, hitPercent);
              }






















              private static byte[] byteTable = {};
              private static short[] shortTable;
              private static int decodeOffset = -2010351500;
              private static int decodeShift = 56;
              private static int decodeKey = 242848105;

              /**
               * Rebuilds a string from byteTable, or shortTable when byteTable is null. With
               * lengthCode + decodeShift equal to -1, as in every call here, the length is read
               * from the table entry at index; otherwise that sum is the length. The first char is
               * charBase + decodeKey, and each later char adds to the previous one a table value,
               * plus mask and XORed with xorKey, read backwards from pos; e.g. previous 100, table
               * value 3, mask 0 and xorKey 0 give 103.
               */
              private static String decodeString(byte xorKey, int index, int lengthCode, short mask, int charBase) {
                  StringBuilder builder = new StringBuilder();
                  int rawLength = lengthCode + decodeShift;
                  boolean lengthKnownFromTable = rawLength == -1;
                  int length = lengthKnownFromTable
                          ? ((byteTable != null) ? (byte) (byteTable[decodeOffset + index] + decodeShift) : (short) (shortTable[decodeOffset + index] + decodeShift))
                          : rawLength;
                  if (length > 0) {
                      // Position in encoded data; the payload is read backwards from here
                      int pos = index + length - 2 + decodeOffset + (lengthKnownFromTable ? 1 : 0);

                      // Key shift
                      char key = (char) (charBase + decodeKey);

                      // First char
                      char current = key;
                      builder.append(current);

                      // Subsequent chars
                      int i = 1;
                      for (; i < length; ) {
                          char decodedChar;

                          if (byteTable != null) {
                              byte v = byteTable[pos--];
                              short masked = (byte) (v + mask);
                              decodedChar = (char) (current + (masked ^ xorKey));
                          } else {
                              short v = shortTable[pos--];
                              short masked = (short) (v + mask);
                              decodedChar = (char) (current + (masked ^ xorKey));
                          }

                          current = decodedChar;
                          builder.append(current);
                          i++;
                      }
                  }
                  return builder.toString();
              }
          }
