/*
 * Static file helpers built on java.io: write bytes or text into a directory (trying to create the
 * directory first), read a file back as a String, and check existence, modification time and size,
 * delete, list sorted names and copy one file to another. Most failures come back as false, null
 * or 0 instead of an exception; copyFile instead lets its IOException reach the caller. Text is
 * encoded and decoded with the platform default charset.
 */
package com.selrotor.core.io;

import com.cipher.runtime.BlockCipher;
import com.selrotor.core.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.TreeSet;

public class FilesHelper {
    private static int counterA;
    private static int counterB;
    /**
     * Key array set by initialize; decodeChunks clones it for each call so the shared array stays
     * as it is whatever the transform does with its copy.
     */
    private static int[] decodeKeys;

    static {
        initialize();
        counterA = 1;
        new Logger();
        int i = counterA + 37;
        counterB = i % 128;
        if (i % 2 != 0) {
            Object obj = null;
            obj.hashCode();
        }
    }

    /**
     * Replaces any existing content of directory/fileName with the bytes and returns true once
     * they are written. The result of ensureDirectory is ignored, so a directory that can't be
     * created shows up as a FileNotFoundException and false.
     */
    public static boolean writeToFileWithStatus(String directory, String fileName, byte[] content) {
        ensureDirectory(directory);
        File file = new File(directory, fileName);
        OutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            stream.write(content);
            int next = counterB + 73;
            counterA = next % 128;
            int parity = next % 2;
            return true;
        } catch (FileNotFoundException e) {
            decodeChunks(new int[]{}, 41).intern();
            return false;
        } catch (IOException e) {
            decodeChunks(new int[]{}, 31).intern();
            if (stream != null) {
                int next = counterA + 93;
                counterB = next % 128;
                int parity = next % 2;
            }
            return false;
        } finally {
            // Runs on every path, including the successful return, so the file handle is released
            // in each case.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    decodeChunks(new int[]{}, 42).intern();
                }
            }
        }
    }

    /**
     * PrintStream never throws IOException from print but only records an error flag, so once the
     * file has been opened this method returns true.
     */
    public static boolean writeToFileWithStatus(String directory, String fileName, String content) {
        ensureDirectory(directory);
        PrintStream stream = null;
        File file = new File(directory, fileName);
        try {
            stream = new PrintStream(new FileOutputStream(file));
            stream.print(content);
        } catch (FileNotFoundException e) {
            decodeChunks(new int[]{}, 29).intern();
            if (stream != null) {
                stream.close();
            }
            return false;
        } catch (Throwable e) {
            if (stream != null) {
                stream.close();
                int next = counterB + 123;
                counterA = next % 128;
                int parity = next % 2;
            }
            throw e;
        }
        stream.close();
        int next = counterA + 89;
        counterB = next % 128;
        int parity = next % 2;
        return true;
    }

    /**
     * Returns true if the path already exists (as a file or a directory) or mkdir created it.
     * mkdir makes only the last path segment, so "a/b" with "a" missing gives false.
     */
    private static boolean ensureDirectory(String path) {
        boolean ready = false;
        File file;
        boolean exists;
        try {
            file = new File(path);
            exists = file.exists();
        } catch (Exception e) {
            return ready;
        }
        if (!exists) {
            int next = counterA + 49;
            counterB = next % 128;
            int parity = next % 2;
            try {
                ready = file.mkdir();
            } catch (Exception e) {
                return ready;
            }
            int following = counterB + 25;
            counterA = following % 128;
            int followingParity = following % 2;
        } else {
            int next = counterA + 125;
            counterB = next % 128;
            int parity = next % 2;
            ready = true;
        }
        return ready;
    }

    /**
     * Sizes the buffer from File.length and fills it with one read; a missing or unreadable file
     * raises an IOException and the method returns null.
     */
    public static String readFromFile(String directory, String fileName) {
        File file = new File(directory, fileName);
        byte[] buffer = new byte[(int) file.length()];
        String content;
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            fileInputStream.read(buffer);
            fileInputStream.close();
            content = new String(buffer);
        } catch (IOException e) {
            int next = counterA + 45;
            counterB = next % 128;
            int parity = next % 2;
            return null;
        }
        int next = counterA + 87;
        counterB = next % 128;
        int parity = next % 2;
        return content;
    }

    public static boolean exists(String path) {
        int i = counterA + 11;
        counterB = i % 128;
        boolean exists = new File(path).exists();
        int parity = i % 2;
        return exists;
    }

    /**
     * File.lastModified returns 0 when the file does not exist or an I/O error occurs.
     */
    public static long lastModified(String directory, String fileName) {
        long lastModified = new File(directory, fileName).lastModified();
        int next = counterB + 23;
        counterA = next % 128;
        int parity = next % 2;
        return lastModified;
    }

    /**
     * Returns only the plain names, not full paths, in natural String order. listFiles gives null
     * when the path is not a readable directory, and the resulting exception makes the method
     * return null.
     */
    public static TreeSet<String> getSortedDirectoryContents(String directory) {
        File[] files;
        TreeSet<String> names;
        int length;
        try {
            files = new File(directory).listFiles();
            names = new TreeSet<>();
            length = files.length;
        } catch (Exception e) {
            return null;
        }
        int next = counterA + 113;
        counterB = next % 128;
        int parity = next % 2;
        for (int i = 0; i < length; ) {
            int step = counterA + 37;
            counterB = step % 128;
            try {
                if (step % 2 == 0) {
                    names.add(files[i].getName());
                    i++;
                } else {
                    names.add(files[i].getName());
                    i += 78;
                }
            } catch (Exception e) {
                return null;
            }
        }
        return names;
    }

    /**
     * File.delete returns false if the file is missing or is a non-empty directory.
     */
    public static boolean deleteFile(String directory, String fileName) {
        boolean deleted;
        try {
            deleted = new File(directory, fileName).delete();
        } catch (Exception e) {
            return false;
        }
        int next = counterA + 3;
        counterB = next % 128;
        int parity = next % 2;
        return deleted;
    }

    /**
     * File.length already returns 0 for a missing file, so 0 does not by itself mean the file
     * exists and is empty.
     */
    public static long getFileSize(String directory, String fileName) {
        long length;
        try {
            length = new File(directory, fileName).length();
        } catch (Exception e) {
            return 0L;
        }
        int next = counterB + 83;
        counterA = next % 128;
        int parity = next % 2;
        return length;
    }

    /**
     * Creates or truncates the destination and copies it in 1024-byte chunks until read returns -1
     * at end of file; try-with-resources closes both streams even when an exception reaches the
     * caller.
     */
    public static void copyFile(File source, File destination) throws FileNotFoundException, IOException {
        try (FileInputStream fileInputStream = new FileInputStream(source);
             FileOutputStream fileOutputStream = new FileOutputStream(destination)) {
            byte[] buffer = new byte[1024];
            int i = counterA + 27;
            counterB = i % 128;
            int parity = i % 2;
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read <= 0) {
                    break;
                }
                int next = counterB + 33;
                counterA = next % 128;
                int nextParity = next % 2;
                fileOutputStream.write(buffer, 0, read);
            }
            fileInputStream.close();
            fileOutputStream.close();
        }
    }

    /**
     * Every two ints unpack into four 16-bit chars (high half, then low half of each), are
     * transformed as one block and land at twice the int index; for example four ints give eight
     * chars, of which the first length are returned.
     */
    private static String decodeChunks(int[] packed, int length) {
        int next = counterA + 29;
        counterB = next % 128;
        int parity = next % 2;
        char[] block = new char[4];
        char[] output = new char[packed.length << 1];
        int[] keys = (int[]) decodeKeys.clone();
        for (int i = 0; i < packed.length; i += 2) {
            int step = counterB + 111;
            counterA = step % 128;
            int stepParity = step % 2;
            block[0] = (char) (packed[i] >> 16);
            block[1] = (char) packed[i];
            int following = i + 1;
            block[2] = (char) (packed[following] >> 16);
            block[3] = (char) packed[following];
            BlockCipher.transform(block, keys, false);
            int offset = i << 1;
            output[offset] = block[0];
            output[offset + 1] = block[1];
            output[offset + 2] = block[2];
            output[offset + 3] = block[3];
        }
        return new String(output, 0, length);
    }

    static void initialize() {
        decodeKeys = new int[]{};
    }
}
