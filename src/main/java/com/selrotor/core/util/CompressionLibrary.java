/*
 * Compresses and decompresses byte arrays and strings with deflate or gzip, choosing the stream
 * class at run time through reflection. The two generic methods compress(byte[], Class) and
 * decompress(byte[], Class) do all the stream work. The string overloads convert text through a
 * charset named by a decoded constant. The overloads without a class argument fix the stream class
 * and turn any exception into a null result. Null input gives null from every method.
 */
package com.selrotor.core.util;

import com.cipher.strings.KeyedDecoder;
import com.selrotor.core.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

public class CompressionLibrary {

	// Key for the encoded string constants
	private static long stringKey = 1498095261470771810L;

	static {
		new Logger();
	}

	/**
	 * A null string yields null; otherwise the text is encoded with the decoded charset name and
	 * passed to the byte-array overload.
	 */
	public static byte[] compress(String string, Class<? extends OutputStream> compressor) throws IOException,
			InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
			NoSuchMethodException, SecurityException {
		if(string != null) {
			return compress(string.getBytes(decryptString("").intern()), compressor);
		}

		return null;
	}

	public static byte[] compress(byte[] uncompressedData, Class<? extends OutputStream> compressor) throws IOException,
			InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
			NoSuchMethodException, SecurityException {

		if(uncompressedData != null) {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// The compressor class must declare a constructor taking exactly one OutputStream, or
			// NoSuchMethodException is thrown.
			OutputStream compressedOutputStream = compressor.getDeclaredConstructor(OutputStream.class).newInstance(
					byteArrayOutputStream);
			try {
				compressedOutputStream.write(uncompressedData);
				compressedOutputStream.flush();
			}
			finally {
				// Closing finishes the compressed stream and writes its remaining data and trailer
				// before toByteArray runs; flush alone does not finish a deflate stream, so the
				// output would be cut short.
				compressedOutputStream.close();
			}

			return byteArrayOutputStream.toByteArray();
		}

		return null;
	}

	/**
	 * All failures become null here, so callers cannot tell a failure apart from a null input.
	 */
	public static byte[] compress(String string) {
		try {
			return compress(string, DeflaterOutputStream.class);
		}
		catch (Exception e) {
			decryptString("").intern();
			return null;
		}
	}

	public static byte[] compress(byte[] uncompressedData) {
		try {
			return compress(uncompressedData, DeflaterOutputStream.class);
		}
		catch (Exception e) {
			decryptString("").intern();
			return null;
		}
	}

	public static byte[] compressGzip(String string) {
		try {
			return compress(string, GZIPOutputStream.class);
		}
		catch (Exception e) {
			decryptString("").intern();
			return null;
		}
	}

	public static byte[] compressGzip(byte[] uncompressedData) {
		try {
			return compress(uncompressedData, GZIPOutputStream.class);
		}
		catch (Exception e) {
			decryptString("").intern();
			return null;
		}
	}

	public static byte[] decompress(byte[] compressed, Class<? extends InputStream> decompressor) throws IOException,
			InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
			NoSuchMethodException, SecurityException {
		if(compressed != null) {

			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(compressed);
			InputStream decompressedInputStream = decompressor.getDeclaredConstructor(InputStream.class).newInstance(byteArrayInputStream);


			// The compressed length is only a starting capacity; the buffer grows as the
			// decompressed output exceeds it.
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(compressed.length);

			byte[] buffer = new byte[4096];

			try {
				int read;
				// Reads 4096-byte chunks until read returns -1 at the end of the stream.
				while (true) {
					read = decompressedInputStream.read(buffer);
					if (read != -1)
						byteArrayOutputStream.write(buffer, 0, read);
					else
						break;
				}

				byteArrayOutputStream.flush();
			}
			finally {
				// Closing the decompressing stream also closes the ByteArrayInputStream it wraps.
				decompressedInputStream.close();
			}
			return byteArrayOutputStream.toByteArray();
		}

		return null;
	}

	/**
	 * If compressed is null, the inner call returns null, new String then throws
	 * NullPointerException, and the catch turns that into null; corrupt input ends the same way.
	 */
	public static String decompress(byte[] compressed) {
		try {
			byte[] bytes = decompress(compressed, InflaterInputStream.class);
			return new String(bytes, decryptString("").intern());
		}
		catch (Exception e) {
			decryptString("").intern();
			return null;
		}
	}

	public static String decompressGzip(byte[] compressed) {
		try {
			byte[] bytes = decompress(compressed, GZIPInputStream.class);
			return new String(bytes, decryptString("").intern());
		}
		catch (Exception e) {
			decryptString("").intern();
			return null;
		}
	}

	/**
	 * Returns the raw decompressed bytes with no charset decoding.
	 */
	public static byte[] decompressGzipToByteArray(byte[] compressed) {
		try {
			return decompress(compressed, GZIPInputStream.class);
		}
		catch (Exception e) {
			decryptString("").intern();
			return null;
		}
	}

	public static byte[] decompressToByteArray(byte[] compressed) {
		try {
			return decompress(compressed, InflaterInputStream.class);
		}
		catch (Exception e) {
			decryptString("").intern();
			return null;
		}
	}

	// Decodes an encoded string constant; the first four chars are the per-string seed
	private static String decryptString(String encoded) {
		char[] chars = encoded != null ? encoded.toCharArray() : null;
		char[] decoded = KeyedDecoder.decode(stringKey, chars);
		for (int i = 4; i < decoded.length; i++) {
			decoded[i] = (char) (decoded[i] ^ decoded[i % 4] ^ (i - 4) * stringKey);
		}
		return new String(decoded, 4, decoded.length - 4);
	}
}
