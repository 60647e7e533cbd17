package com.selrotor.core.network;

import com.codec.strings.KeyStream;
import com.selrotor.core.io.ObjRequestItem;

import java.util.Map;
import java.util.concurrent.TimeUnit;

final class SendAndForgetManager$4 implements NetworkCallback {
	private static long addKey;
	private String key;
	private SendAndForgetManager manager;
	private static char xorChar;
	private ObjRequestItem item;
	private static int mulKey = 285528047;

	SendAndForgetManager$4(SendAndForgetManager manager, String key,
			ObjRequestItem item) {
		this.manager = manager;
		this.key = key;
		this.item = item;
	}

	@Override
	public final void onError(Object ob) {
		BaseNetworkError error = (BaseNetworkError) ob;
		decodeChars(-1517403866, "", "", '\u3ad4', "").intern();
		error.toString();

		try {
			// If the network is not available then stop sending and
			// do nothing
			if (!manager.networkAvailable.get()) {
				manager.sending.set(false);
				return;
			}

			// Increase the number of retries
			manager.requeueForRetry(key, item);

			// Try again after a second
			manager.scheduleRetry(TimeUnit.SECONDS);
		} catch (Throwable e) {
			decodeChars(-201438394, "", "", '\u71a9', "").intern();
		}
	}

	@Override
	public final void onFinished(Object ob) {
		decodeChars(1428756755, "", "", '\ua9c4', "").intern();
		// Success! Remove it from the queue
		manager.requestQueue.remove(key);

		// Set the sending boolean to false and
		// reschedule to
		// send all the pending requests
		manager.sending.set(false);
		manager.scheduleSend();
	}

	@Override
	public final void onHeaders(Map headers) {
	}

	private static String decodeChars(int shift, String encoded,
			String stateSeed, char mask, String counterSeed) {
		char[] counterChars = counterSeed != null ? counterSeed.toCharArray()
				: null;
		char[] stateChars = stateSeed != null ? stateSeed.toCharArray() : null;
		char[] encodedChars = encoded != null ? encoded.toCharArray() : null;
		char[] state = stateChars.clone();
		char[] counter = counterChars.clone();
		state[0] = (char) (mask ^ state[0]);
		counter[2] += (char) shift;
		int length = encodedChars.length;
		char[] decoded = new char[length];
		for (int i = 0; i < length; i++) {
			KeyStream.advance(state, counter, i);
			decoded[i] = (char) (encodedChars[i] ^ state[(i + 3) % 4]
					^ addKey
					^ mulKey
					^ xorChar);
		}
		return new String(decoded);
	}
}
