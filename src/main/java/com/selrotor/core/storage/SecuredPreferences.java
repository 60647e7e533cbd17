package com.selrotor.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrotor.core.Exceptions.CaughtExceptionManager;
import com.selrotor.core.Exceptions.SecurePreferencesException;
import com.selrotor.core.log.Logger;
import com.selrotor.core.security.ISecureUtility;
import com.selrotor.core.security.SecureUtility;

import java.nio.ByteBuffer;

/**
 * Used to manage the read write of values to preferences.
 * Uses context associated with the file and the encryption and decryption methods
 * of the given {@link com.selrotor.core.security.ISecureUtility} object.
 */
public class SecuredPreferences implements ISharedPreferences {

    private static char[] encodedChars;
    private static long charMask;

    private final SharedPreferences mPreferences;
    private final ISecureUtility secureUtility;
    private final boolean encryptKeys;

    private SharedPreferences.Editor pendingEditor;

    static {
        loadStrings();
        new Logger();
    }

    /**
     * @param context       Context used to open the Shared Preferences
     * @param fileName      Name of the preferences file
     * @param secureUtility Reference to secure utilities for shared preference data
     * @param encryptKeys   whether keys are encrypted as well as values
     */
    public SecuredPreferences(Context context, String fileName,
                              ISecureUtility secureUtility, boolean encryptKeys) {

        if (!(context == null | secureUtility == null | fileName == null)) {
            this.mPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            this.secureUtility = secureUtility;
            this.encryptKeys = encryptKeys;
        } else {
            throw new SecurePreferencesException(decodeString('\u3142', 0, 14).intern());
        }
    }

    public SecuredPreferences(SharedPreferences sharedPreferences, SecureUtility secureUtility, boolean encryptKeys) {
        this.mPreferences = sharedPreferences;
        this.secureUtility = secureUtility;
        this.encryptKeys = encryptKeys;
    }

    /**
     * Encrypts and stores a single value of a supported type, written with apply.
     */
    @Override
    public void applyValue(String key, Object value)
            throws NullPointerException, IllegalArgumentException {

        if (value == null) {
            throw new NullPointerException(decodeString('\0', 52, 22).intern());
        }

        if ((value instanceof Integer) || (value instanceof Long) || (value instanceof Double)
                || (value instanceof Boolean) || (value instanceof String)) {

            final String encryptedValue = secureUtility.encrypt(String.valueOf(value));

            final SharedPreferences.Editor editor = mPreferences.edit();

            final String encryptedKey = encryptKeys ? secureUtility.encrypt(key) : key;

            // Commit
            editor.putString(encryptedKey, encryptedValue).apply();

        } else {
            throw new IllegalArgumentException(decodeString('\0', 74, 18).intern());
        }
    }

    /**
     * Add encrypted String value of a string into encrypted preference file, Can be get with
     * {@link SecuredPreferences#getString(String, String)} method.
     * <p/>
     * To guarantee immediate retrieval it uses commit.
     *
     * @param key   String key to put string with is an encrypted string
     * @param value String Value to put is an encrypted string
     */
    @Override
    public void commitString(String key, String value) throws NullPointerException {

        if (value != null) {
            // encrypt the key when required
            final String encryptedKey = encryptKeys ? secureUtility.encrypt(key) : key;
            // encrypt the value
            putEncryptedString(encryptedKey, value);
        } else {
            throw new NullPointerException(decodeString('\0', 52, 22).intern());
        }
    }

    /**
     * Add encrypted String value of a string into encrypted preference file, Can be get with
     * {@link SecuredPreferences#getInt(String, Integer)} method.
     *
     * @param key   String key to put integer with is an encrypted string
     * @param value integer value type to put which converts to string
     */

    @Override
    public void commitInt(String key, Integer value) throws NullPointerException {

        if (value != null) {
            final String encryptedKey = encryptKeys ? secureUtility.encrypt(key) : key;
            putEncryptedString(encryptedKey, String.valueOf(value));
        } else {
            throw new NullPointerException(decodeString('\0', 52, 22).intern());
        }
    }

    /**
     * Add encrypted String value of a string into encrypted preference file, Can be get with
     * {@link SecuredPreferences#getBoolean(String, Boolean)} method.
     *
     * @param key   String key to put boolean with is an encrypted string
     * @param value boolean value type to put which converts to string
     */
    @Override
    public void commitBoolean(String key, Boolean value) throws NullPointerException {
        if (value == null) {
            throw new NullPointerException(decodeString('\0', 52, 22).intern());
        }

        final String encryptedKey = encryptKeys ? secureUtility.encrypt(key) : key;

        putEncryptedString(encryptedKey, String.valueOf(value));
    }

    /**
     * Add encrypted String value of a string into encrypted preference file, Can be get with
     * {@link SecuredPreferences#getLong(String, Long)} method.
     *
     * @param key   String key to put long with is an encrypted string.
     * @param value long value type to put which converts to string
     */
    @Override
    public void commitLong(String key, Long value) throws NullPointerException {
        if (value == null) {
            throw new NullPointerException(decodeString('\0', 52, 22).intern());
        }

        final String encryptedKey = encryptKeys ? secureUtility.encrypt(key) : key;

        putEncryptedString(encryptedKey, String.valueOf(value));
    }

    /**
     * Add encrypted String value of a string into encrypted preference file, Can be get with
     * {@link SecuredPreferences#getDouble(String, Double)} method.
     *
     * @param key   String key to put double with is an encrypted string
     * @param value double value type to put which converts to string
     */
    @Override
    public void commitDouble(String key, Double value) throws NullPointerException {
        if (value == null) {
            throw new NullPointerException(decodeString('\0', 52, 22).intern());
        }

        final String encryptedKey = encryptKeys ? secureUtility.encrypt(key) : key;

        putEncryptedString(encryptedKey, String.valueOf(value));
    }

    /**
     * Returns boolean which detect whether a key exists in file or not.
     *
     * @param key the key to be checked.
     * @return true if the key exists, false otherwise
     */
    @Override
    public boolean containsKey(String key) {

        final String encryptedKey = encryptKeys ? secureUtility.encrypt(key) : key;

        return mPreferences.contains(encryptedKey);
    }

    /**
     * Removes the value stored under the key and commits.
     *
     * @param key String key to be removed
     */
    @Override
    public void removeValue(String key) {
        final SharedPreferences.Editor editor = mPreferences.edit();

        final String encryptedKey = encryptKeys ? secureUtility.encrypt(key) : key;

        // Remove key.Then commit
        editor.remove(encryptedKey).commit();
    }

    /**
     * Gets String based on key
     *
     * @param key          String key to be done decryption and find value
     * @param defaultValue string default value to be returned when key is not found
     * @return Returns String value associated with key
     * @throws SecurePreferencesException when decryption fails.
     */
    @Override
    public String getString(String key, String defaultValue)
            throws SecurePreferencesException {

        final String encryptedKey = encryptKeys ? secureUtility.encrypt(key) : key;

        if (mPreferences.contains(encryptedKey)) {
            final String encryptedValue = mPreferences.getString(encryptedKey, defaultValue);
            try {
                return secureUtility.decrypt(encryptedValue);
            } catch (SecurePreferencesException e) {
                CaughtExceptionManager.handleException(e);
                throw e;
            } catch (NullPointerException nPE) {
                CaughtExceptionManager.handleException(nPE);
                throw nPE;
            } catch (Throwable throwable) {
                CaughtExceptionManager.handleException(throwable);
                return defaultValue;
            }
        }
        return defaultValue;
    }

    @Override
    public void clear() {
        mPreferences.edit().clear().commit();
    }

    /**
     * Gets integer based on key
     *
     * @param key          String key to be done decryption and find value
     * @param defaultValue Integer default value to be returned when key is not found
     * @return Returns integer value associated with key
     * @throws SecurePreferencesException when decryption fails.
     */
    @Override
    public Integer getInt(String key, Integer defaultValue)
            throws SecurePreferencesException {

        final String encryptedKey = encryptKeys ? secureUtility.encrypt(key) : key;

        if (mPreferences.contains(encryptedKey)) {
            final String encryptedValue = mPreferences.getString(encryptedKey, String.valueOf(defaultValue));
            try {
                return Integer.valueOf(secureUtility.decrypt(encryptedValue));
            } catch (SecurePreferencesException e) {
                CaughtExceptionManager.handleException(e);
                throw e;
            } catch (NullPointerException nPE) {
                CaughtExceptionManager.handleException(nPE);
                throw nPE;
            } catch (Throwable throwable) {
                CaughtExceptionManager.handleException(throwable);
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Gets boolean based on key
     *
     * @param key          String key to be done decryption and find value
     * @param defaultValue Boolean default value to be returned when key is not found
     * @return Returns boolean value associated with key
     * @throws SecurePreferencesException when decryption of key-value pair fails.
     */
    @Override
    public Boolean getBoolean(String key, Boolean defaultValue)
            throws SecurePreferencesException {

        final String encryptedKey = encryptKeys ? secureUtility.encrypt(key) : key;

        if (mPreferences.contains(encryptedKey)) {
            final String encryptedValue = mPreferences.getString(encryptedKey, String.valueOf(defaultValue));
            try {
                return Boolean.valueOf(secureUtility.decrypt(encryptedValue));
            } catch (SecurePreferencesException e) {
                CaughtExceptionManager.handleException(e);
                throw e;
            } catch (NullPointerException nPE) {
                CaughtExceptionManager.handleException(nPE);
                throw nPE;
            } catch (Throwable throwable) {
                CaughtExceptionManager.handleException(throwable);
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Gets long based on key
     *
     * @param key          String key to be done decryption and find value
     * @param defaultValue Long default value to be returned when key is not found
     * @return Returns Long value associated with key
     * @throws SecurePreferencesException when decryption of key-value pair fails.
     */
    @Override
    public Long getLong(String key, Long defaultValue)
            throws SecurePreferencesException {

        final String encryptedKey = encryptKeys ? secureUtility.encrypt(key) : key;

        if (!mPreferences.contains(encryptedKey)) {
            return defaultValue;
        }

        final String encryptedValue = mPreferences.getString(encryptedKey, String.valueOf(defaultValue));
        try {
            return Long.valueOf(secureUtility.decrypt(encryptedValue));
        } catch (SecurePreferencesException e) {
            CaughtExceptionManager.handleException(e);
            throw e;
        } catch (NullPointerException nPE) {
            CaughtExceptionManager.handleException(nPE);
            throw nPE;
        } catch (Throwable throwable) {
            CaughtExceptionManager.handleException(throwable);
            return defaultValue;
        }

    }

    /**
     * Gets double based on key
     *
     * @param key          String key to be done decryption and find value
     * @param defaultValue Double default value to be returned when key is not found
     *                     or the stored value cannot be read
     * @return Returns Double value associated with key
     */
    @Override
    public Double getDouble(String key, Double defaultValue) {

        final String encryptedKey = encryptKeys ? secureUtility.encrypt(key) : key;

        if (mPreferences.contains(encryptedKey)) {
            final String encryptedValue = mPreferences.getString(encryptedKey, String.valueOf(defaultValue));
            try {
                return Double.valueOf(secureUtility.decrypt(encryptedValue));
            } catch (Throwable throwable) {
                CaughtExceptionManager.handleException(throwable);
                return defaultValue;
            }
        }
        return defaultValue;
    }

    private void putEncryptedString(String key, String value)
            throws SecurePreferencesException {
        final String encryptedValue = secureUtility.encrypt(value);
        //commit is used for immediate retrieval.
        mPreferences.edit().putString(key, encryptedValue).commit();
    }

    /**
     * Commits all values in pending editor. must be put and using method {@link com.selrotor.core.storage.SecuredPreferences#putStringValue(String, String)}.
     */
    @Override
    public void commitAllValues() {
        //commit all data.
        if (pendingEditor != null) {
            pendingEditor.commit();
            //Reinitializing pending editor.
            pendingEditor = null;
        } else {
            pendingEditor = mPreferences.edit();
            pendingEditor.commit();
            //Reinitializing pending editor.
            pendingEditor = null;
        }
    }

    /**
     * Applies all values in pending editor. must be put and using method {@link com.selrotor.core.storage.SecuredPreferences#putStringValue(String, String)}.
     */
    @Override
    public void applyAllValues() {
        if (pendingEditor != null) {
            pendingEditor.apply();
            //Reinitializing pending editor.
            pendingEditor = null;
        } else {
            pendingEditor = mPreferences.edit();
            pendingEditor.apply();
            //Reinitializing pending editor.
            pendingEditor = null;
        }
    }

    /**
     * Stages an encrypted String value in the pending editor; it is written by
     * {@link SecuredPreferences#commitAllValues()} or {@link SecuredPreferences#applyAllValues()}.
     *
     * @param key String key to put string
     * @param value string value to put
     */
    private void stagePutString(String key, String value)
            throws SecurePreferencesException {
        final String encryptedValue = secureUtility.encrypt(value);
        if (pendingEditor == null) {
            pendingEditor = mPreferences.edit();
        }
        pendingEditor.putString(key, encryptedValue);
    }

    /** Add encrypted String value of a string into encrypted preference file, Can be get with
     *  {@link SecuredPreferences#getString(String, String)} method.
     *
     * @param key String key to put string is an encrypted string.
     * @param value String value to put is an encrypted string
     */
    @Override
    public void putStringValue(String key, String value)
            throws NullPointerException {
        if (value != null) {
            final String encryptedKey = encryptKeys ? secureUtility.encrypt(key) : key;

            stagePutString(encryptedKey, String.valueOf(value));
        } else {
            throw new NullPointerException(decodeString('\0', 52, 22).intern());
        }
    }

    /**
     * Add encrypted String value of a string into encrypted preference file, Can be get with
     * {@link SecuredPreferences#getInt(String, Integer)} method.
     *
     * @param key   String key to put integer with is an encrypted key
     * @param value integer value type to put which converts to string
     */
    @Override
    public void putIntValue(String key, Integer value)
            throws NullPointerException {

        if (value != null) {
            final String encryptedKey = encryptKeys ? secureUtility.encrypt(key) : key;
            stagePutString(encryptedKey, String.valueOf(value));
        } else {
            throw new NullPointerException(decodeString('\0', 52, 22).intern());
        }
    }

    @Override
    public void putBooleanValue(String key, Boolean value) throws NullPointerException {
        if (value != null) {
            final String encryptedKey = encryptKeys ? secureUtility.encrypt(key) : key;
            stagePutString(encryptedKey, String.valueOf(value));
        } else {
            throw new NullPointerException(decodeString('\0', 52, 22).intern());
        }
    }

    @Override
    public void putLongValue(String key, Long value)
            throws NullPointerException {
        if (value != null) {
            final String encryptedKey = encryptKeys ? secureUtility.encrypt(key) : key;
            stagePutString(encryptedKey, String.valueOf(value));
        } else {
            throw new NullPointerException(decodeString('\0', 52, 22).intern());
        }
    }

    @Override
    public void putDoubleValue(String key, Double value)
            throws NullPointerException {
        if (value == null) {
            throw new NullPointerException(decodeString('\0', 52, 22).intern());
        }

        final String encryptedKey = encryptKeys ? secureUtility.encrypt(key) : key;

        stagePutString(encryptedKey, String.valueOf(value));
    }

    /**
     * Decodes a string from the static character table.
     */
    private static String decodeString(char key, int offset, int length) {
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            chars[index] = (char) (int) (encodedChars[offset + index] ^ index * charMask ^ key);
        }
        return new String(chars);
    }

    static void loadStrings() {
        try {
            charMask = 1570502108638883772L;
            char[] chars = new char[865];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 865);
            encodedChars = chars;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
