/*
 * Registers the app's job creator with the job library's JobManager once ContextInitializer has
 * been given the context. Static counters are stepped modulo 128 on each call and only pick
 * branches. decodeString unpacks ints into chars and deciphers them in blocks of four with
 * BlockCipher.
 */
package com.selrotor;

import android.content.Context;

import com.strings.cipher.BlockCipher;
import com.selrotor.com.evernote.android.job.JobManager;
import com.selrotor.core.log.Logger;

public class AddJobCreatorReceiver extends
		com.selrotor.com.evernote.android.job.JobCreator.AddJobCreatorReceiver {
	/**
	 * Counters stepped modulo 128; they steer branches only and never feed the decoded text.
	 */
	private static int counter = 1;
	private static int nextCounter;
	/**
	 * Key passed to BlockCipher.decipher. It is cloned on each decode so any change the cipher
	 * makes to its key array stays out of this shared field.
	 */
	private static int[] keyTable;

	@Override
	protected void addJobCreator(final Context context, final JobManager manager) {
		decodeString(new int[]{}, 26).intern();
		ContextInitializer.initialize(context);

		manager.addJobCreator(new AppJobCreator());
		counter = (nextCounter + 105) % 128;
	}

	/**
	 * Initialise the tables.
	 */
	static {
		initTables();
		new Logger();
		nextCounter = (counter + 23) % 128;
		if (((counter + 23) % 2 != 0)) {
			try {
				((AddJobCreatorReceiver) null).hashCode();
			} catch (Throwable e) {
				throw e;
			}
		}

	}

	/**
	 * Initialise the tables.
	 */
	static void initTables() {
		keyTable = new int[]{};
	}

	/**
	 * Decodes a string whose characters are packed two to an int.
	 */
	private static String decodeString(int[] encodedString, int length) {
		counter = (nextCounter + 9) % 128;
		char[] chars = new char[4];
		// Each int yields two chars, so 4 ints give 8 chars; length must not exceed this.
		char[] decryptedChars = new char[encodedString.length << 1];
		int[] localKeyTable = keyTable.clone();

		// Each pair of ints holds one block of four characters.
		for (int i = 0; i < encodedString.length; i += 2) {
			nextCounter = (counter + 99) % 128;
			// The high 16 bits give the first char and the cast keeps the low 16 bits for the
			// second, so 0x00410042 yields 'A' then 'B'.
			chars[0] = (char) (encodedString[i] >> 16);
			chars[1] = (char) encodedString[i];
			chars[2] = (char) (encodedString[i + 1] >> 16);
			chars[3] = (char) encodedString[i + 1];
			BlockCipher.decipher(chars, localKeyTable, false);
			decryptedChars[i << 1] = chars[0];
			decryptedChars[(i << 1) + 1] = chars[1];
			decryptedChars[(i << 1) + 2] = chars[2];
			decryptedChars[(i << 1) + 3] = chars[3];
		}

		// Only the first length chars are kept, dropping any trailing chars of the last four-char
		// block.
		String s = new String(decryptedChars, 0, length);
		nextCounter = (counter + 121) % 128;
		if ((counter + 121) % 2 != 0) {
			try {
				int l = ((Object[]) null).length;
				return s;
			} catch (Throwable e) {
				throw e;
			}
		} else {
			return s;
		}
	}
}
