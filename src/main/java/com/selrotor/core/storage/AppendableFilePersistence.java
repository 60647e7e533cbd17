/*
 * Stores values of type T in an appendable file as serialized records, each followed by one
 * delimiter byte, and reads them back by splitting the file contents on that byte. append(List)
 * passes each element through append(T), which serializes it with the injected serializer and
 * hands the bytes and delimiter to the file; read() reverses this with the same serializer. The
 * file and serializer are fixed in the constructor and shared by every method, while delete,
 * lastSavedTimestamp and getFileSize forward to the file.
 */
package com.selrotor.core.storage;

import com.cipher.strings.BlockCipher;
import com.selrotor.core.Exceptions.CaughtExceptionManager;
import com.selrotor.core.io.IAppendableFile;
import com.selrotor.core.log.ILogger;
import com.selrotor.core.log.Logger;
import com.selrotor.core.util.ISerialize;
import com.selrotor.core.util.SerializeException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppendableFilePersistence<T> implements IAppendablePersistence<T> {
	
	// Key for the encoded string constants
	private static int[] stringKey = new int[]{};

	protected static final ILogger logger = new Logger();

	protected IAppendableFile file;
	protected ISerialize<T> serializer;
	
	/**
	 * No serialized record may contain this byte, because read splits on every occurrence of it.
	 */
	protected final char delimeter;
	
	public AppendableFilePersistence(IAppendableFile appendableFile, ISerialize<T> serializer, char delimeter) {
		
		// Null file or serializer is rejected here, so append, read and delete use both without
		// checking.
		if(appendableFile == null || serializer == null) 
			throw new NullPointerException(decryptString(new int[]{}, 21).intern());
				
		this.file = appendableFile;
		this.serializer = serializer;
		this.delimeter = delimeter;
	}
	
	@Override
	public void append(List<T> events) throws SerializeException, IOException {
		decryptString(new int[]{}, 13).intern();
		this.file.filePath();
		
		if (events == null) throw new NullPointerException(decryptString(new int[]{}, 24).intern());
		// Elements are written one at a time, so an exception partway through leaves the earlier
		// elements already in the file.
		for (int i = 0; i < events.size(); i++) {
			this.append(events.get(i));
		}
	}

	@Override
	public void append(T thing) throws SerializeException, IOException {
		decryptString(new int[]{}, 13).intern();
		this.file.filePath();
		
		if (thing == null) throw new NullPointerException(decryptString(new int[]{}, 24).intern());
		byte[] bytes = serializer.toBytes(thing);
		// A null serialization result is skipped: neither a record nor a delimiter is written.
		if(bytes != null) this.file.append(bytes, (byte)this.delimeter);
	}

	@Override
	public List<T> read() throws FileNotFoundException, SerializeException {
		List<T> items = new ArrayList<T>();
		decryptString(new int[]{}, 11).intern();
		file.filePath();
		if (!file.exists()) throw new FileNotFoundException(decryptString(new int[]{}, 30).intern() + file.filePath());
		
		byte[] content = this.file.readBytes();
		// Unreadable content gives null rather than an empty list, so callers must handle both.
		if (content == null) {
			decryptString(new int[]{}, 26).intern();
			this.file.filePath();
			return null;
		}
		int current = 0;
		// For content "ab|c|" with delimiter '|', this yields the records [0,2) "ab" and [3,4)
		// "c". Bytes after the last delimiter are never returned, and two adjacent delimiters pass
		// an empty array to fromBytes.
		for (int i = 0; i < content.length; i++) {
			if (content[i] != delimeter) continue;
			byte[] object = Arrays.copyOfRange(content, current, i);
			items.add(this.serializer.fromBytes(object));
			current = i + 1;
			
		}
		return items;
	}
	
	/**
	 * Deletes the backing file if it exists.
	 */
	@Override
	public void delete() {
		
		// A missing file counts as already deleted; an IOException during deletion goes to
		// CaughtExceptionManager and is not rethrown.
		if (!file.exists()) return;
		try {
			decryptString(new int[]{}, 25).intern();
			this.file.filePath();
			file.deleteFile();
		} catch (IOException e) {
			CaughtExceptionManager.handleException(e);
			decryptString(new int[]{}, 29).intern();
			this.file.filePath();
		}
	}

	@Override
	public long lastSavedTimestamp() {
		return file.lastModified();
	}

	@Override
	public long getFileSize() {
		// A null or nonexistent file reports size 0.
		return this.file == null ? 0 : this.file.exists() ? this.file.getFileSize() : 0 ;
	}

	// Decodes an encoded string constant, two chars per int, four chars per block
	private static String decryptString(int[] encoded, int length) {
		// Each pair of ints becomes one four-char block, high 16 bits before low 16 bits, so
		// encoded must have even length. Blocks are decoded against one copy of the key per call,
		// so stringKey itself is never handed to the cipher. The result keeps only the first
		// length chars: four ints give eight chars, and a length of 6 drops the last two.
		char[] block = new char[4];
		char[] decoded = new char[encoded.length << 1];
		int[] key = stringKey.clone();
		for (int i = 0; i < encoded.length; i += 2) {
			block[0] = (char) (encoded[i] >> 16);
			block[1] = (char) encoded[i];
			block[2] = (char) (encoded[i + 1] >> 16);
			block[3] = (char) encoded[i + 1];
			BlockCipher.decryptBlock(block, key, false);
			int offset = i << 1;
			decoded[offset] = block[0];
			decoded[offset + 1] = block[1];
			decoded[offset + 2] = block[2];
			decoded[offset + 3] = block[3];
		}
		return new String(decoded, 0, length);
	}

}
