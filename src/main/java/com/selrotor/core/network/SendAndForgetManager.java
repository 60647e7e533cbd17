/*
 * Keeps a per-key, disk-backed queue of JSON POST requests and sends them one at a time through an
 * INetworkManager while the device is connected. createInstance builds and caches one manager per
 * key, start registers connectivity callbacks and triggers a send pass, and stop undoes the
 * registrations. Send passes run on a one-thread scheduled executor: sendPendingRequests peeks the
 * head item and posts it, then SendCallback either removes it and schedules the next pass or bumps
 * its retry count and schedules RetryRunnable. The running, networkAvailable and sending flags are
 * shared by all these paths, and sending keeps a single request in flight.
 */
package com.selrotor.core.network;

import android.content.Context;
import android.content.Intent;

import com.codec.strings.KeyStream;
import com.codec.strings.LongKeyDecoder;
import com.selrotor.core.Exceptions.CaughtExceptionManager;
import com.selrotor.core.async.SuccessCallback;
import com.selrotor.core.io.BaseRestrictedFolder;
import com.selrotor.core.io.IRestrictedFolder;
import com.selrotor.core.io.ObjRequestItem;
import com.selrotor.core.log.ILogger;
import com.selrotor.core.log.Logger;
import com.selrotor.core.security.SecureUtility;
import com.selrotor.core.util.GenericEventType;
import com.selrotor.core.util.NetworkEventsReceiver;
import com.selrotor.core.util.SerializeException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Unchecked warnings come from the generic cast in sneakyRethrow.
 */
@SuppressWarnings("unchecked")
public class SendAndForgetManager {
	private static long decodeKey;
	private static char[] encodedChars;

	static {
		// This block precedes the other static initializers, so encodedChars is filled before any
		// decode call can happen.
		loadEncodedStrings();
	}

	private static final ILogger logger = new Logger();

	/**
	 * One manager per caller key, with null mapped to a fixed default; reads and writes go through
	 * the synchronized static factory methods.
	 */
	private static final Map<String, SendAndForgetManager> instances = new HashMap<String, SendAndForgetManager>();

	// Lookup tables for the connected callback's messages
	private static short[] messageShorts;
	/**
	 * Constants combined with decodeIndexed's arguments to form table positions, the length and
	 * the first character.
	 */
	private static int messageCharBase = -504910049;
	private static int messageIndexBase = -1367652014;
	private static int messageLengthBias = 9;
	private static byte[] messageBytes = {};

	// Key for the disconnected callback's messages
	private static long streamKey = 2225865352360739399L;

	/**
	 * The md5 of this key names the queue folder, so distinct keys get separate on-disk queues.
	 */
	private final String uniqueKey;
	/**
	 * Entries are keyed by the item's timestamp as text; SendCallback and requeueForRetry use that
	 * key to remove or rewrite one entry.
	 */
	final IRestrictedFolder<ObjRequestItem> requestQueue;
	final INetworkManager networkManager;
	/**
	 * A single worker thread, so send passes and retries scheduled here run one after another.
	 */
	final ScheduledExecutorService executor = Executors
			.newScheduledThreadPool(1);

	private final Context context;
	private final NetworkEventsReceiver networkEventsReceiver;
	/**
	 * networkAvailable is toggled by the receiver callbacks, running by start and stop, and
	 * sending is held while one request is in flight; sendPendingRequests checks all three before
	 * posting.
	 */
	AtomicBoolean networkAvailable = new AtomicBoolean(false);
	AtomicBoolean running = new AtomicBoolean(false);
	AtomicBoolean sending = new AtomicBoolean(false);

	/**
	 * Shared by the WiFi and mobile events: it marks the network reachable and starts a pass, so
	 * items queued while offline go out on reconnect.
	 */
	private SuccessCallback<Intent> connectedCallback = new SuccessCallback<Intent>() {
		@Override
		public void onFinished(Intent data) {
			decodeIndexed((byte) -21, 1367652014, 17, (short) 24, 504910159)
					.intern();
			networkAvailable.set(true);
			
			scheduleSend();
		}
	};

	/**
	 * Only clears the flag; a request already in flight is not cancelled, and its error path
	 * releases sending once it sees the flag cleared.
	 */
	private SuccessCallback<Intent> disconnectedCallback = new SuccessCallback<Intent>() {
		@Override
		public void onFinished(Intent data) {
			decodeStream("").intern();
			networkAvailable.set(false);
		}
	};

	/**
	 * Builds the queue folder under the app's files directory, in a subfolder named from the split
	 * package name, with md5(key) as the leaf; an IOException from this propagates out of
	 * createInstance.
	 */
	private SendAndForgetManager(String key, Context context,
			INetworkManager networkManager) throws IOException {
		decode('\u00f4', 10, 22).intern();
		this.context = context;
		this.uniqueKey = key;

		// Create a new folder for the request queue
		final String[] packageParts = SendAndForgetManager.class.getPackage()
				.getName().split(decode('\0', 0, 2).intern());
		String packageName = packageParts.length > 0 ? packageParts[1]
				: decode('\0', 2, 7).intern();
		String path = context.getFilesDir()
				+ decode('\u3caf', 9, 1).intern() + packageName;
		requestQueue = new BaseRestrictedFolder<>(new File(path,
				SecureUtility.md5(key)),
				BaseRestrictedFolder.CAPACITY_10MB);

		// Save the network manager
		this.networkManager = networkManager;

		// Create a new network events receiver
		this.networkEventsReceiver = new NetworkEventsReceiver(context);
	}

	/**
	 * running is set only after the callbacks are registered, and the closing scheduleSend flushes
	 * items persisted earlier; that pass still returns early until a connected event has set
	 * networkAvailable.
	 */
	public void start() {
		decode('\0', 32, 7).intern();
		this.networkManager.start(context);
		this.networkEventsReceiver.registerReceiver(context);
		// All three registrations use the same tag string, which stop passes back to unregister
		// them.
		this.networkEventsReceiver.registerCallback(
				GenericEventType.ConnectedByWiFi,
				decode('\0', 39, 20).intern(), connectedCallback);
		this.networkEventsReceiver.registerCallback(
				GenericEventType.ConnectedByMobile,
				decode('\0', 39, 20).intern(), connectedCallback);
		this.networkEventsReceiver.registerCallback(
				GenericEventType.NotConnected,
				decode('\0', 39, 20).intern(), disconnectedCallback);
		this.running.set(true);

		// Send all the pending requests
		scheduleSend();
	}

	/**
	 * Clearing running makes later passes return at once; items stored on disk are kept and are
	 * sent after the next start.
	 */
	public void stop() {
		decode('\ud699', 59, 6).intern();
		this.networkManager.stop();
		this.running.set(false);
		this.networkEventsReceiver.unregisterCallback(
				GenericEventType.ConnectedByWiFi,
				decode('\0', 39, 20).intern());
		this.networkEventsReceiver.unregisterCallback(
				GenericEventType.ConnectedByMobile,
				decode('\0', 39, 20).intern());
		this.networkEventsReceiver.unregisterCallback(
				GenericEventType.NotConnected,
				decode('\0', 39, 20).intern());
		this.networkEventsReceiver.unregisterReceiver(context);
	}

	/**
	 * Returns the cached manager when the key exists, ignoring the new context and network
	 * manager; otherwise builds, registers and returns a new one. A null key becomes the same
	 * default getInstance uses.
	 */
	public static synchronized SendAndForgetManager createInstance(
			String key, Context context, INetworkManager networkManager)
			throws IOException {
		decode('\0', 65, 16).intern();
		key = (null == key) ? decode('\0', 81, 7).intern() : key;
		decode('\u06cf', 88, 23).intern();

		// If the instance already exists then return a link to it
		if (instances.containsKey(key)) {
			return getInstance(key);
		}

		// Otherwise create a new instance, put it into the dictionary, and
		// finally return the new instance
		SendAndForgetManager instance = new SendAndForgetManager(key, context,
				networkManager);
		instances.put(key, instance);
		return instance;
	}

	/**
	 * Returns null when createInstance has not been called for that key.
	 */
	public static synchronized SendAndForgetManager getInstance(String key) {
		decode('\0', 111, 13).intern();
		key = (null == key) ? decode('\0', 81, 7).intern() : key;
		return instances.get(key);
	}

	/**
	 * The item is persisted before scheduling, so it is kept even while offline or stopped; the
	 * third constructor argument is now plus 604,800,000 ms, which is seven days.
	 */
	public void postJsonStringToUrl(String json, String url) {
		decode('\0', 124, 29).intern();
		// Create a new item and add it to the request queue
		ObjRequestItem item = new ObjRequestItem(url, json,
				System.currentTimeMillis() + 604800000L);
		this.requestQueue.put(item);

		// Schedule sending of the pending requests
		scheduleSend();
	}

	/**
	 * Hands the pass to the executor so callers, including network callbacks, do not wait on disk
	 * or network work.
	 */
	final void scheduleSend() {
		decode('\0', 153, 32).intern();
		// Send the request through network
		this.executor.execute(new Runnable() {
			@Override
			public void run() {
				sendPendingRequests();
			}
		});
	}

	/**
	 * Posts at most one item per call; the next pass is started from SendCallback, so the queue
	 * drains as a chain of callbacks rather than a loop.
	 */
	final void sendPendingRequests() {
		// No reason to continue if the manager has stopped
		if (!running.get()) {
			decode('\u9400', 291, 38).intern();
			return;
		}

		// Can not continue the process since no network connection is
		// reachable
		if (!networkAvailable.get()) {
			decode('\ucdc8', 254, 37).intern();
			return;
		}

		// Can not continue the process if it is already in the middle
		// of the sending pipeline!
		if (!sending.compareAndSet(false, true)) {
			decode('\uec1c', 219, 35).intern();
			return;
		}

		decode('\0', 185, 34).intern();
		decode('\0', 329, 26).intern();
		ObjRequestItem item = null;
		boolean queueEmpty = false;
		// Items that can not be read are removed and the next one is tried
		while (null == item && !queueEmpty) {
			try {
				// peek leaves the entry in place; it is removed only by SendCallback.onFinished or
				// after a serialization failure.
				item = requestQueue.peek();
				queueEmpty = null == item;
			} catch (SerializeException ex) {
				CaughtExceptionManager.handleException(ex);
				decode('\0', 355, 73).intern();
				requestQueue.remove();
			}
		}

		if ((null != item)) {
			decode('\0', 428, 34).intern();
			final String key = String.valueOf(item.getItemTimestamp());
			decode('\0', 516, 19).intern();
			String data = item.getData();
			// A null body stays null; otherwise getBytes encodes with the platform default
			// charset.
			byte[] requestContent = null == data ? null : data.getBytes();
			String url = item.getUrl();

			// Add a new request to the network manager's request queue
			decode('\0', 567, 43).intern();
			// sending stays true after this returns; only SendCallback or RetryRunnable releases
			// it.
			PostRequestWithObjResponse request = new PostRequestWithObjResponse(
					url, requestContent, true, false,
					new SendCallback(this, key, item));

			networkManager.addToRequestQueue(request,
					decode('\0', 535, 32).intern());
		} else {
			// sending is released here only when the queue is empty, so the next post or connected
			// event can start a fresh pass.
			decode('\ube59', 462, 54).intern();
			// No more requests have been left
			sending.set(false);
		}
	}

	// Counts a failed attempt for a request that is still queued
	void requeueForRetry(String key, ObjRequestItem item) {
		// replace is only called for a key still present, so an entry already removed is not
		// written again.
		if (!requestQueue.contains(key)) {
			return;
		}
		item.increaseNumberOfRetries();
		try {
			// Rewrites the item with its higher retry count under the same key; a
			// FileNotFoundException leaves the stored entry as it was, while a SerializeException
			// drops it so it cannot stall the head of the queue.
			requestQueue.replace(item, key);
		} catch (FileNotFoundException ex) {
			CaughtExceptionManager.handleException(ex);
			decode('\0', 610, 22).intern();
		} catch (SerializeException ex) {
			CaughtExceptionManager.handleException(ex);
			decode('\0', 632, 48).intern();
			requestQueue.remove(key);
		}
	}

	/**
	 * Runs RetryRunnable after one unit of the given time; SendCallback passes SECONDS, giving a
	 * one-second delay.
	 */
	void scheduleRetry(TimeUnit unit) {
		executor.schedule(new RetryRunnable(this), 1L, unit);
	}

	/**
	 * Each output char is the table char at offset+i XORed with the low 16 bits of i*decodeKey and
	 * with key; at i=0 the middle term is zero. offset+length must not exceed the 680 loaded
	 * chars.
	 */
	static String decode(char key, int offset, int length) {
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			chars[i] = (char) (encodedChars[offset + i] ^ i * decodeKey ^ key);
		}
		return new String(chars);
	}

	/**
	 * Fills the 680-char table by reading a string's bytes as big-endian UTF-16 chars; any failure
	 * is rethrown unchecked and surfaces during class initialization.
	 */
	static void loadEncodedStrings() {
		try {
			decodeKey = 1569663214722146649L;
			char[] chars = new char[680];
			ByteBuffer.wrap("".getBytes("")).asCharBuffer()
					.get(chars, 0, 680);
			encodedChars = chars;
		} catch (Throwable thrown) {
			throw sneakyRethrow(thrown);
		}
	}

	/**
	 * Casting to the inferred type parameter throws a checked Throwable without declaring it; the
	 * RuntimeException return type only lets callers write throw, as the method never returns
	 * normally.
	 */
	private static <T extends Throwable> RuntimeException sneakyRethrow(
			Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * The first char is firstChar plus messageCharBase, and each following char adds (table value
	 * + shift) XOR mask to the previous one, walking the table backwards from position. If length
	 * plus messageLengthBias is -1, the count is read from the table at the index and the walk
	 * starts one slot further on.
	 */
	private static String decodeIndexed(byte mask, int index, int length,
			short shift, int firstChar) {
		StringBuilder builder = new StringBuilder();
		int count = length + messageLengthBias;
		boolean lengthStored = count == -1;
		if (lengthStored) {
			// The real length is kept in the table itself
			count = messageBytes != null
					? (byte) (messageBytes[messageIndexBase + index] + messageLengthBias)
					: (short) (messageShorts[messageIndexBase + index] + messageLengthBias);
		}
		if (count > 0) {
			int position = index + count - 2 + messageIndexBase
					+ (lengthStored ? 1 : 0);
			char c = (char) (firstChar + messageCharBase);
			builder.append(c);
			for (int i = 1; i < count; i++) {
				short delta = messageBytes != null
						? (byte) (messageBytes[position] + shift)
						: (short) (messageShorts[position] + shift);
				position--;
				c += delta ^ mask;
				builder.append(c);
			}
		}
		return builder.toString();
	}

	/**
	 * LongKeyDecoder's output is XORed again from index 4 on, with chars[i % 4] and the low 16
	 * bits of (i-4)*streamKey; the first four chars serve only as key material and are left out of
	 * the result.
	 */
	private static String decodeStream(String encoded) {
		char[] chars = LongKeyDecoder.decode(streamKey,
				encoded != null ? encoded.toCharArray() : null);
		for (int i = 4; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ chars[i % 4] ^ (i - 4) * streamKey);
		}
		return new String(chars, 4, chars.length - 4);
	}

	// Try again after a second
	static final class RetryRunnable implements Runnable {
		private SendAndForgetManager manager;

		RetryRunnable(SendAndForgetManager manager) {
			this.manager = manager;
		}

		/**
		 * The failed request left sending set, so it is released first or the pass would stop at
		 * the compareAndSet check.
		 */
		@Override
		public final void run() {
			manager.sending.set(false);
			manager.sendPendingRequests();
		}
	}

	/**
	 * Bound to one queued item by its key; its callbacks decide whether that item is removed,
	 * retried or kept for the next connection.
	 */
	static final class SendCallback implements NetworkCallback {
		private static long addKey;
		private String key;
		private SendAndForgetManager manager;
		private static char xorChar;
		private ObjRequestItem item;
		private static int mulKey = 285528047;

		SendCallback(SendAndForgetManager manager, String key,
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
					// The item keeps its retry count and stays queued; releasing sending lets
					// connectedCallback's pass proceed later.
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
			// The new pass posts the next head item, continuing the chain started in
			// sendPendingRequests.
			manager.scheduleSend();
		}

		@Override
		public final void onHeaders(Map headers) {
		}

		/**
		 * Works on copies of both seeds, XORs mask into state[0] and adds shift to counter[2],
		 * then for each position advances the key stream and XORs the encoded char with
		 * state[(i+3)%4] and the low 16 bits of addKey, mulKey and xorChar.
		 */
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
}
