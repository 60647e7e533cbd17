package com.selrotor.core.io;

import com.selrotor.core.Exceptions.CaughtExceptionManager;
import com.selrotor.core.Exceptions.SecureUtilityException;
import com.selrotor.core.log.Logger;
import com.selrotor.core.security.ISecureUtility;
import com.selrotor.core.security.SecureUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringWriter;

/**
 * This is a basic implementation of the IFile interface
 * that encrypts the contents of the file it accesses.
 *
 * @see IFile
 */
public class SecuredFile implements IFile
{

	/**
	 * This sets the path for this instance.
	 */
	private final String path;

	/**
	 * This is used to perform encryption and decryption.
	 */
	private ISecureUtility crypto;

	/**
	 * This instantiates a new File I/O-based instance.
	 *
	 * @param path The path to the file to be accessed.
	 * @param key  The key to be used in encryption and decryption.
	 */
	public SecuredFile(String path, String key) throws NullPointerException
	{
		if (path == null)
			throw new NullPointerException(decodeString('\0', 0, 43).intern());
		this.path = path;
		crypto = new SecureUtility(key);
	}


	@Override
	public String filePath()
	{
		return this.path;
	}

	/**
	 * Reads the file and returns its decrypted text.
	 *
	 * @return The contents of the file. Returns null if the
	 * 	file cannot be read.
	 */
	@Override
	public String read() throws SecureUtilityException
	{
		decodeString('\0', 43, 17).intern();
		File file = new File(path);
		int size = (int) file.length();

		InputStream fileStream = null;
		BufferedReader reader = null;

		/* A zero-length buffer would never reach the end of the stream. */
		char[] rawData = new char[Math.max(size, 1)];

		try {
			fileStream = new FileInputStream(file);

			/* Open the reading methods. */
			reader = new BufferedReader(new InputStreamReader(fileStream));
			StringWriter writer = new StringWriter();


			/* Use a method to read the data. */
			int charsRead = 0;
			while ((charsRead = reader.read(rawData)) != -1) {
				writer.write(rawData, 0, charsRead);
			}

			/* Close */
			reader.close();
			fileStream.close();

			String text = crypto.decrypt(writer.toString());
			decodeString('\0', 60, 29).intern();
			return text;
		} catch (IOException e) {
			CaughtExceptionManager.handleException(e);
			decodeString('\0', 89, 37).intern();
			e.getMessage();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {}
			try {
				if (fileStream != null) {
					fileStream.close();
				}
			} catch (IOException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Reads the bytes of a file into a byte array.
	 *
	 * @return The bytes stored in a file, or null if they
	 * 	cannot be read.
	 *
	 * @throws FileNotFoundException If the file is not found.
	 */
	@Override
	public byte[] readBytes() throws FileNotFoundException
	{
		decodeString('\u0772', 126, 22).intern();

		/* Get the file. */
		File file = new File(path);

		/* Define the size. */
		int size = (int) file.length();

		/* Allocate sizes. */
		byte[] totalBuffer = new byte[size];
		byte[] partialBuffer = new byte[size];
		int bytesRead = 0;

		/* Instantiate an InputStream. */
		InputStream stream = new FileInputStream(file);
		try {
			/* Read the bytes. */
			bytesRead = stream.read(totalBuffer, 0, size);
			int remaining = size - bytesRead;
			while (bytesRead > 0 && remaining > 0) {
				bytesRead = stream.read(
					partialBuffer,
					0,
					remaining
				);
				System.arraycopy(partialBuffer, 0, totalBuffer, size - remaining,
					bytesRead);
				remaining -= bytesRead;
			}

			/* Close the stream. */
			stream.close();

			/* Decrypt and return. */
			return crypto.decrypt(totalBuffer);
		} catch (IOException e) {
			CaughtExceptionManager.handleException(e);
			decodeString('\0', 148, 44).intern();
			e.getMessage();
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {}
		}

		return null;
	}

	/**
	 * Saves some string to be written to the file.
	 *
	 * @param str The string to write to the file.
	 */
	@Override
	public void save(String str)
	{
		decodeString('\u21e8', 192, 18).intern();
		File file = new File(path);
		PrintStream writer = null;
		try {
			decodeString('\0', 210, 35).intern();
			writer = new PrintStream(new FileOutputStream(file));
			writer.print(crypto.encrypt(str));
		} catch (FileNotFoundException e) {
			CaughtExceptionManager.handleException(e);
			decodeString('\uc53e', 245, 52).intern();
			e.getMessage();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * Writes a byte array to a file.
	 *
	 * @param bytes The bytes to be written to the file.
	 * @param off	The offset (not used).
	 * @param len	The length of the bytes (not used).
	 */
	@Override
	public void save(byte[] bytes, int off, int len) throws IOException
	{
		decodeString('\0', 297, 22).intern();
		File file = new File(path);
		FileOutputStream writer = null;
		try {
			decodeString('\0', 210, 35).intern();
			writer = new FileOutputStream(file);
			byte[] enc = crypto.encrypt(bytes);
			writer.write(enc, 0, enc.length);
		} catch (FileNotFoundException e) {
			CaughtExceptionManager.handleException(e);
			decodeString('\uc53e', 245, 52).intern();
			e.getMessage();
			throw e;
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * Completely deletes the file associated with this object.
	 *
	 * @exception IOException If the file does not exist.
	 */
	@Override
	public void deleteFile() throws IOException
	{
		decodeString('\0', 319, 23).intern();
		File file = new File(path);
		if (file.exists()) {
			decodeString('\0', 342, 35).intern();
			file.delete();
		} else {
			decodeString('\0', 377, 52).intern();
			throw new IOException(decodeString('\0', 429, 14).intern());
		}
	}

	/**
	 * Accesses whether the file exists or not.
	 */
	@Override
	public boolean exists()
	{
		decodeString('\u5bf8', 443, 19).intern();
		return new File(path).exists();
	}


	/**
	 * Returns the time the file was last modified.
	 *
	 * @return The date the file was last modified, or 0
	 * 			if there was a problem.
	 */
	@Override
	public long lastModified()
	{
		try {
			return new File(path).lastModified();
		} catch (Exception e) {
			CaughtExceptionManager.handleException(e);
			return 0L;
		}
	}

	static
	{
		initKeys();
		new Logger();
	}

	/**
	 * Decodes a string stored in the encoded table.
	 */
	private static String decodeString(char mask, int offset, final int length)
	{
		char[] decoded =
			new char[length];
		for (int i = 0; i < decoded.length; i += 1)
			decoded[i] = (char)
				(decodeTable[offset + i] ^ (i * decodeKey) ^ mask);
		return new String(decoded);
	}

	private static long decodeKey;

	private static char[] decodeTable;

	static void initKeys()
	{
		decodeKey = -845615377971364340L;
		decodeTable = new char[]{};
	}

}
