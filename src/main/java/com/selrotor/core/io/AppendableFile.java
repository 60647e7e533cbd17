/*
 * Wraps one File, fixed at construction, and offers appends of text or bytes, whole-file reads as
 * text or as bytes, saves that replace the content, deletion, and size, timestamp and existence
 * queries. Each operation opens its own stream and closes it before returning, so no stream is
 * held between calls and calls may come in any order. When opening a stream raises
 * FileNotFoundException, the writing methods pass it to CaughtExceptionManager and rethrow it,
 * while the read methods return null on I/O errors. A character table and a long key, both set
 * when the class loads, feed the private decode helper that builds message strings.
 */
package com.selrotor.core.io;

import com.selrotor.core.Exceptions.CaughtExceptionManager;
import com.selrotor.core.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * *
 * @brief Classe representant un fichier ouvert en ecriture
 *
 */

public class AppendableFile implements IAppendableFile {

    /**
     * Filled by initStrings from the static initializer, so it is set before any constructor or
     * instance method can call decode.
     */
    private static char[] encodedChars;
    private static long stringKey;
    /**
     * Assigned once in a constructor; both constructors reject null, so instance methods can use
     * it without a null check.
     */
    private File file;

    static {
        // The static block runs once when the class loads, so the table and key are set before the
        // constructors reach their decode calls.
        initStrings();
        new Logger();
    }

    /**
     *
     * @param $filePath
     * @throws NullPointerException if the path is null
     */
    public AppendableFile(String $filePath) throws NullPointerException {
        super();
        // The check comes before new File, so a null path fails here with a message built by
        // decode.
        if ($filePath == null) {
            throw new NullPointerException(decode('\u7adf', 0, 46).intern());
        }

        this.file = new File($filePath);
    }

    /**
     *
     * @param $file
     * @throws NullPointerException if the file is null
     */
    public AppendableFile(File $file) throws NullPointerException {
        super();
        if ($file == null) {
            throw new NullPointerException(decode('\u7adf', 0, 46).intern());
        }
        this.file = $file;
    }

    @Override
    public void append(String $dataToString) throws IOException {
        // FileWriter in append mode would also create a missing file, provided its parent
        // directory exists; a missing directory ends in an IOException from createNewFile.
        if (!this.file.exists()) {
            this.file.createNewFile();
        }
        Writer writer = null;
        try {
            writer = new FileWriter(this.file, true);
            writer.write($dataToString);
        } catch (FileNotFoundException e) {
            CaughtExceptionManager.handleException(e);
            // the message is built but not logged
            decode('\uae81', 46, 39).intern();
            e.getMessage();
            // Only FileNotFoundException reaches the handler; any other IOException from writing
            // or closing propagates to the caller without it.
            throw e;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    @Override
    public void append(byte[] $dataToByteArray, byte $delimiter) throws IOException {
        if (!this.file.exists()) {
            this.file.createNewFile();
        }

        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(this.file, true);
            // A null array fails here with NullPointerException before anything is written;
            // otherwise the whole array is written, then the single delimiter byte.
            outputStream.write($dataToByteArray, 0, $dataToByteArray.length);
            outputStream.write($delimiter);
        } catch (FileNotFoundException e) {
            CaughtExceptionManager.handleException(e);
            decode('\uae81', 46, 39).intern();
            e.getMessage();
            throw e;
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    @Override
    public void append(byte $byte) throws IOException {
        // Unlike the other append methods this one does not call createNewFile; opening
        // FileOutputStream in append mode still creates the file when its directory exists.
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(this.file, true);
            outputStream.write($byte);
        } catch (FileNotFoundException e) {
            CaughtExceptionManager.handleException(e);
            decode('\uae81', 46, 39).intern();
            e.getMessage();
            throw e;
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    @Override
    public long getFileSize() {
        // A missing file gives 0, the same value File.length reports for an empty file, so callers
        // cannot tell the two apart by size.
        if (this.file != null && this.file.exists()) {
            return this.file.length();
        }
        return 0;
    }

    @Override
    public String filePath() {
        return this.file.getPath();
    }

    @Override
    public String read() {
        decode('\u0c42', 85, 17).intern();
        this.file.getPath();
        // At least one slot is needed: Reader.read on an empty array returns 0 rather than -1, so
        // a zero-length file would keep the loop below running forever.
        char[] charArray = new char[Math.max((int) this.file.length(), 1)];

        InputStream inputStream = null;
        Writer writer = null;
        Reader reader = null;

        try {
            inputStream = new FileInputStream(this.file);
            // Bytes are decoded with the platform default charset, so the text can be shorter than
            // the byte count, for example 10 bytes holding 3 two-byte characters give 7 chars.
            reader = new BufferedReader(new InputStreamReader(inputStream));
            writer = new StringWriter();

            int reallen;
            // The loop runs until end of stream, so the result holds the whole file even when one
            // read fills only part of the buffer.
            while ((reallen = reader.read(charArray)) != -1) {
                writer.write(charArray, 0, reallen);
            }

            // These streams are closed again in finally; a second close on an already closed
            // stream has no effect.
            reader.close();
            inputStream.close();
            decode('\ud2d3', 102, 29).intern();
            this.file.getPath();
            return writer.toString();

        } catch (IOException e) {
            CaughtExceptionManager.handleException(e);
            decode('\0', 131, 37).intern();
            e.getMessage();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        // Only reached after an IOException was handled, so null means the read failed.
        return null;
    }

    @Override
    public byte[] readBytes() throws FileNotFoundException {
        decode('\u6a8f', 168, 22).intern();
        this.file.getPath();
        int fileSize = (int) this.file.length();
        byte[] fileContent = new byte[fileSize];
        byte[] buffer = new byte[fileSize];

        int read;
        // Opened outside the try, so a missing file throws FileNotFoundException to the caller
        // instead of returning null.
        InputStream inputStream = new FileInputStream(this.file);
        try {
            read = inputStream.read(fileContent, 0, fileSize);
            // The first read may return fewer bytes than asked; with fileSize 100 and 60 read,
            // remaining is 40 and the next chunk is copied into fileContent starting at index 60.
            int remaining = fileSize - read;
            // For an empty file fileSize is 0, the first read returns 0 and the loop is skipped,
            // so an empty array is returned.
            while (read > 0) {
                if (remaining > 0) {
                    read = inputStream.read(buffer, 0, remaining);
                    System.arraycopy(buffer, 0, fileContent, fileSize - remaining, read);
                    remaining -= read;
                } else {
                    break;
                }
            }
            inputStream.close();
        } catch (IOException e) {
            CaughtExceptionManager.handleException(e);
            decode('\0', 190, 44).intern();
            this.file.getPath();
            e.getMessage();
            try {
                inputStream.close();
            } catch (IOException e2) {
            }
            return null;
        } catch (Throwable e) {
            try {
                inputStream.close();
            } catch (IOException e2) {
            }
            throw e;
        }

        return fileContent;
    }

    @Override
    public void save(String $printString) throws IOException {
        decode('\0', 234, 18).intern();
        this.file.getPath();
        PrintStream writer = null;

        try {
            decode('\0', 252, 35).intern();
            this.file.getPath();
            // FileOutputStream without the append flag truncates the file, so the string replaces
            // the old content; PrintStream records write errors instead of throwing them, so only
            // the failure to open reaches the catch.
            writer = new PrintStream(new FileOutputStream(this.file));
            writer.print($printString);
        } catch (FileNotFoundException e) {
            CaughtExceptionManager.handleException(e);
            decode('\0', 287, 52).intern();
            this.file.getPath();
            e.getMessage();
            throw e;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    @Override
    public void save(byte[] $printByteArray, int $offset, int $length) throws IOException {
        decode('\ud32f', 339, 22).intern();
        this.file.getPath();
        OutputStream writer = null;

        try {
            decode('\0', 252, 35).intern();
            this.file.getPath();
            writer = new FileOutputStream(this.file);
            // An offset or length outside the array makes write throw IndexOutOfBoundsException,
            // which is not caught here and propagates after the stream is closed.
            writer.write($printByteArray, $offset, $length);

        } catch (FileNotFoundException e) {
            CaughtExceptionManager.handleException(e);
            decode('\0', 287, 52).intern();
            this.file.getPath();
            e.getMessage();
            throw e;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    @Override
    public void deleteFile() throws IOException {
        decode('\0', 361, 23).intern();
        this.file.getPath();
        // Deleting a missing file is reported as an IOException with a decoded message.
        if (!this.file.exists()) {
            decode('\ua732', 419, 52).intern();
            this.file.getPath();
            throw new java.io.IOException(decode('\u5374', 471, 14).intern());
        }
        decode('\u6cc0', 384, 35).intern();
        this.file.delete();
    }

    @Override
    public long lastModified() {
        // File.lastModified returns 0 for a missing file or an I/O error; the catch covers runtime
        // exceptions such as SecurityException, which also lead to 0.
        try {
            return this.file.lastModified();
        } catch (Exception e) {
            CaughtExceptionManager.handleException(e);
        }
        return 0;
    }

    @Override
    public boolean exists() {
        decode('\0', 485, 19).intern();
        this.file.getPath();
        return this.file.exists();
    }

    // Builds a string from the encoded character table
    private static String decode(char key, int offset, int length) {
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            // Each character is the table entry at offset + index, XORed with index times
            // stringKey and with key, then cut to its low 16 bits by the char cast.
            chars[index] = (char) (encodedChars[offset + index] ^ index * stringKey ^ key);
        }
        return new String(chars);
    }

    static void initStrings() {
        stringKey = 6579282442413804071L;
        encodedChars = new char[]{};
    }
}
