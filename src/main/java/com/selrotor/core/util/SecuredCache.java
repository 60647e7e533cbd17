/*
 * Keeps values in an inner LRU cache only as encrypted, serialized bytes, and converts them on
 * every access. put serializes a value with SerializeUtility, encrypts the result with a
 * SecureUtility built from the constructor key, and wraps it in a ByteArrayWrapper. get and remove
 * reverse these steps by decrypting and then deserializing. The inner cache's sizeOf override runs
 * the same decrypt-and-deserialize path to weigh each entry. Serialization failures go to
 * CaughtExceptionManager and show up as null results or a skipped write.
 */
package com.selrotor.core.util;

import com.cipher.runtime.KeyedCharDecoder;
import com.selrotor.core.Exceptions.CaughtExceptionManager;
import com.selrotor.core.security.ISecureUtility;
import com.selrotor.core.security.SecureUtility;

public class SecuredCache<V extends ISizable> implements ICache<String, V> 
{

    // Encrypts and decrypts the cached bytes
    private final ISecureUtility secureUtility;
    // The serializer
    private final ISerialize<V> serializer;
    // The map
    private ICache<String, ByteArrayWrapper> store;

    
    /**
     * Returns null for a null key, a missing key, or bytes that fail to deserialize, so callers
     * cannot tell these three cases apart.
     */
    @Override
    public V get(String key) {
        if (key == null) {
            return null;
        }

        ByteArrayWrapper array = store.get(key);

        if (array != null) {
            try {
                byte[] bytes = secureUtility.decrypt(array.getBytes());
                return serializer.fromBytes(bytes);
                
            } catch (SerializeException ex) {
                CaughtExceptionManager.handleException(ex);
                return null;
            }
        }

        return null;
    }

    /**
     * Throws NullPointerException when the key or the value is null. When serialization fails, the
     * error is handled and nothing is written, so any earlier entry under the key stays in place.
     */
    @Override
    public void put(String key, V value) {
        if (key == null || (value == null)) {
            throw new NullPointerException(decodeString("").intern());
        }

        if (value != null) {
            byte[] bytes = null;
            try {
                bytes = serializer.toBytes(value);
            } catch (SerializeException ex) {
                CaughtExceptionManager.handleException(ex);
            }

            // bytes is still null when toBytes threw, so both encryption and the store write are
            // skipped.
            if (bytes != null) {
                bytes = secureUtility.encrypt(bytes);
                store.put(key, new ByteArrayWrapper(bytes));
            }
        }
    }

    /**
     * The entry is taken out of the store before it is decoded, so it is gone even when
     * deserialization fails and null is returned.
     */
    @Override
    public V remove(String key) throws NullPointerException {
        if (key == null) {
            throw new NullPointerException(decodeString("").intern());
        }

        ByteArrayWrapper array = store.remove(key);

        if (array == null) {
            return null;
        }

        try {
            byte[] bytes = secureUtility.decrypt(array.getBytes());
            return serializer.fromBytes(bytes);
        } catch (SerializeException ex) {
            CaughtExceptionManager.handleException(ex);
            return null;
        }

    }

    /**
     * maxSize is measured in the units that sizeOf returns, meaning the sum of the values' own
     * sizeOf results rather than an entry count or a byte length.
     */
    @SuppressWarnings({"rawtypes"})
    public SecuredCache(int maxSize, String key) {

        // The anonymous subclass reads secureUtility and serializer through the enclosing
        // instance, so they must be assigned before the store first weighs an entry. They are set
        // just below.
        this.store = new LruCache<String, ByteArrayWrapper>(maxSize) {

            @Override
            protected final int sizeOf(String k, ByteArrayWrapper v) {

                return wrapperSize(v);
            }

            // Entry size is taken from the decrypted and deserialized value
            private int wrapperSize(ByteArrayWrapper v) {
                ISizable value = null;

                try {
                    byte[] bytes = secureUtility.decrypt(v.getBytes());
                    value = serializer.fromBytes(bytes);

                } catch (SerializeException ex) {
                    CaughtExceptionManager.handleException(ex);
                }

                // An entry whose bytes fail to deserialize counts as size 0 toward maxSize.
                if (value != null) {
                    return value.sizeOf();
                }
                return 0;
            }

        };
        this.secureUtility = new SecureUtility(key);
        this.serializer = new SerializeUtility();
    }

    @Override
    public int size() {

        return store.size();
    }

    @Override
    public void clearAll() {
        store.clearAll();
    }

    // Decodes an obfuscated string constant
    private static String decodeString(String str0)
    {
        // Runs the characters through KeyedCharDecoder with a fixed key. It then XORs each
        // character from index 4 onward with ca2[index % 4] and with (index - 4) * l1, and returns
        // only the part after the first four characters. At index 5, for example, the character is
        // XORed with ca2[1] and with 1 * l1.
        long l0 = -696935377025768881L;
        long l1 = -696935377025768881L;
        char[] ca1;
        if (str0 != null) {
            ca1 = str0.toCharArray();
        }
        else {
            ca1 = null;
        }
        char[] ca2 = KeyedCharDecoder.decode(l0, ca1);
        for (int iii = 4; iii < ca2.length; iii++) {
            ca2[iii] = (char)(ca2[iii] ^ ca2[iii % 4] ^ (iii - 4) * l1);
        }
        return new String(ca2, 4, ca2.length - 4);
    }

}
