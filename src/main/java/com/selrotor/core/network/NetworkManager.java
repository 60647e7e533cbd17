/*
 * Keeps a registry of keyed network managers, each owning a request queue backed by a disk cache
 * and an AndroidHttpClient-based HTTP stack. A manager comes from createInstance and must be
 * started with a Context before it accepts requests. It is stopped either directly or when a local
 * broadcast reaches its StopReceiver, which runs stop on a fresh HandlerThread. Starting builds a
 * dedicated HandlerThread whose handler delivers responses, falling back to the main looper if
 * that thread could not be built. Fixed strings are rebuilt at run time by the decodeString
 * helpers, so the static char table must be filled before any decode.
 */
package com.selrotor.core.network;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.cipher.stream.KeyStream;
import com.selrotor.core.Exceptions.CaughtExceptionManager;
import com.selrotor.core.async.ICallback;
import com.selrotor.core.async.SuccessCallback;
import com.selrotor.core.log.ILogger;
import com.selrotor.core.log.Logger;
import com.selrotor.core.messaging.LocalMessageReceiver;
import com.selrotor.core.messaging.LocalMessagesManager;
import com.selrotor.core.volley.DefaultRetryPolicy;
import com.selrotor.core.volley.ExecutorDelivery;
import com.selrotor.core.volley.Request;
import com.selrotor.core.volley.RequestQueue;
import com.selrotor.core.volley.toolbox.BasicNetwork;
import com.selrotor.core.volley.toolbox.DiskBasedCache;
import com.selrotor.core.volley.toolbox.HttpClientStack;
import com.selrotor.core.volley.toolbox.HttpStack;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class NetworkManager implements INetworkManager {
    /**
     * running is set only after the queue has started, and starting marks a start in progress.
     * Both are volatile, so the unsynchronized isRunning, isStarted and addToRequestQueue see
     * updates made on other threads.
     */
    private volatile boolean running = false;
    private volatile boolean starting = false;

    protected Context ctx;
    private RequestQueue mRequestQueue;
    protected final String uniqueKey;
    protected static final String defaultUniqueIdentifier = "Default";

    /**
     * A plain HashMap whose lookups, inserts and removals are done only inside the synchronized
     * static methods.
     */
    private static final Map<String, INetworkManager> instances = new HashMap<String, INetworkManager>();

    private Handler handler;
    private HandlerThread handlerThread;

    private AndroidHttpClient httpClient;

    protected static final String USER_AGENT = "CoreUtils/0";

	protected static final ILogger logger = new Logger();
	
	public static final String CERTIFICATE_CHANGE_KEY="";
	
    /**
     * Returns the registered manager for the key if there is one, otherwise creates and registers
     * a new one, so repeated calls with one key yield one instance. A null key is replaced by a
     * decoded default key, so all null callers share one entry. The nested getInstance call
     * reenters the same class lock.
     */
    public static synchronized INetworkManager createInstance(String uniqueKey){
    	String not_nullString;
    			if(uniqueKey != null){
    				not_nullString=uniqueKey;
    			}else{
    				not_nullString=decodeString('\u72ff', 16, 7).intern();
    			}
    	    	if(instances.containsKey(not_nullString)){
    	    		return getInstance(not_nullString);
    	    	}
    	    	NetworkManager nm= new NetworkManager(not_nullString);
    	    	instances.put(not_nullString, nm);
    	    	return nm;
    }
    
    /**
     * Uses the same null-key mapping as createInstance, so a manager created with null is found
     * with null. Returns null when nothing is registered under the key.
     */
    public static synchronized INetworkManager getInstance(String uniqueKey){
    	String not_nullString;
    			if(uniqueKey != null){
    				not_nullString=uniqueKey;
    			}else{
    				not_nullString=decodeString('\u72ff', 16, 7).intern();
    			}
    	return instances.get(not_nullString);
    }
    
    /**
     * Only unregisters the manager and does not stop it. Its queue and thread keep running unless
     * stop was called first, as the stop documentation asks.
     */
    public static synchronized INetworkManager removeInstance(String uniqueKey){
    	String not_nullString;
    			if(uniqueKey != null){
    				not_nullString=uniqueKey;
    			}else{
    				not_nullString=decodeString('\u72ff', 16, 7).intern();
    			}
    	return instances.remove(not_nullString);
    }
    
    public String getUniqueKey(){
    	return uniqueKey;
    }
    
    protected NetworkManager(String uniqueKey) {
    	this.uniqueKey = uniqueKey;
    }
    
    /**
     * Managers stay registered after this, and since stop clears starting, each can be started
     * again.
     */
    public static void stopAll(){
    	for(INetworkManager nm: instances.values()){
    		nm.stop();
    	}
    }
    
    /**
     * Every manager receives the same context; those already running just report success to their
     * (absent) callback and return.
     */
    public static void startAll(Context ctx){
    	for(INetworkManager nm: instances.values()){
    		nm.start(ctx);
    	}
    }

    /**
     * Starts the network manager with no callback
     */
    @Override
    public synchronized void start(Context ctx) throws NullPointerException{
    	start(ctx, null);
    }
    
    /**
     * Starts the network manager and provides a callback to know when it has finished starting
     */
    @Override
    public synchronized void start(Context ctx, SuccessCallback<Boolean> callback) throws NullPointerException{
        // Checked before any state changes, so a null context leaves the manager untouched.
        if (ctx == null) {
            throw new NullPointerException(decodeString('\ud45d', 77, 21).intern());
        }
        // A start on a running manager reports success at once instead of rebuilding the queue.
        if (running) {
            // Already running
        	if(callback != null){
        		callback.onFinished(Boolean.TRUE);
        	}
            return;
        }
        // Returns without calling the callback while starting is still set.
        if (starting) {
            return;
        }
        starting = true;
        this.ctx = ctx;

        try {
            // The thread name joins a decoded prefix with the unique key. A failure here is only
            // reported, handler stays null, and the queue below falls back to the main looper.
            handlerThread = new HandlerThread(decodeString('\0', 145, 12).intern()+uniqueKey);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }catch(Throwable e){
        	CaughtExceptionManager.handleException(e);
        }

        try {
            File cacheDir = new File(ctx.getCacheDir(), decodeString('\0', 372, 9).intern());
            BasicNetwork network = new BasicNetwork(createHttpStack(ctx));
            Handler handler = this.handler != null ? this.handler : new Handler(Looper.getMainLooper());
            // The queue gets four network threads. Responses are posted through the chosen
            // handler, so delivery happens on that handler's thread.
            mRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), network, 4, new ExecutorDelivery(handler));
            mRequestQueue.start();

            // running turns true only after the queue has started, so addToRequestQueue never sees
            // running with a missing queue during startup.
            running = true;
            starting = false;

            // Register the receiver that stops this manager
            LocalMessagesManager.getInstance(ctx).registerReceiver(getReceiver(), new IntentFilter(decodeString('\0', 210, 36).intern()));

            if(callback != null){
            	callback.onFinished(Boolean.TRUE);
            }
        }catch(Throwable e){
        	CaughtExceptionManager.handleException(e);
        	// If the failure came before running was set, stop tears down whatever thread or
        	// client exists and clears starting, so a later start can retry. A failure after that
        	// point, such as in receiver registration or the callback, leaves the manager running.
        	if (!running) {
        		stop();
        	}
        }
    }
    

    /**
     * Returns the receiver registered when the manager starts
     * @return receiver
     */
    protected LocalMessageReceiver getReceiver(){
    	// Both start and stop call this, so an override must return the same object each time for
    	// unregistering to match the registration.
    	return messageReceiver;
    }
    
    //Receiver that stops this manager on a background thread
    private LocalMessageReceiver messageReceiver = new StopReceiver(this);
	
	public boolean isRunning(){
		return running;
	}

    /**
     * Stops the Network manager. If this module is removed you must stop it before.
     */
    @Override
	public synchronized void stop(){
        // running is cleared first, so addToRequestQueue stops handing requests to the queue
        // before it is torn down.
        running = false;

        // The client built in createHttpStack belongs to this manager and is closed here.
        if (httpClient != null) {
            httpClient.close();
            httpClient = null;
        }
        if (mRequestQueue != null) {
            mRequestQueue.stop();
            mRequestQueue = null;
        }

        if(handlerThread != null){
        	handlerThread.quit();
        	handlerThread = null;
        }
        if (ctx != null) {
        	LocalMessagesManager.getInstance(ctx).unregisterReceiver(getReceiver());
        }
        
        // Clearing starting lets start run again after a stop or a failed start.
        starting = false;
    }
    
    @Override
    public <T, P extends Request<T>> void addToRequestQueue(IRequest<T, P> requestObject, String tag){
    	// When the manager is not running, the request is dropped silently and no callback is
    	// invoked.
    	if (running) {
	    	try{
	    	
	    	    if(TextUtils.isEmpty(tag)){
	    	    	// A null or empty tag gets the same default tag that the one-argument overload
	    	    	// passes.
	    	    	tag = decodeString('\0', 333, 11).intern();
	    	    }
	    	    requestObject.setRequestTag(tag);
	    	    // These settings overwrite whatever the caller set. Caching is disabled, and the
	    	    // retry policy starts at a 30000 ms timeout with one retry and a backoff
	    	    // multiplier of 1f, wrapped in RetryPolicyWrapper.
	    	    requestObject.setRequestShouldCache(false);
	    	    requestObject.setRequestRetryPolicy(new RetryPolicyWrapper<T, P>(new DefaultRetryPolicy(30000, 1, 1f)));
	    	    requestObject.setErrorCallback(getNetworkErrorCallback());

	    	    mRequestQueue.add(requestObject.getRequest());
	    	}catch(Exception e){
	    		CaughtExceptionManager.handleException(e);
	    	}
    	}
    }
    
    /**
     * This is a hook for subclasses. The base returns null, so requests carry no network error
     * callback unless it is overridden.
     */
    protected ICallback<Exception> getNetworkErrorCallback(){
    	return null;
    }
    
    @Override
    public <T, P extends Request<T>> void addToRequestQueue(IRequest<T, P> requestObject){
    	addToRequestQueue(requestObject, decodeString('\0', 333, 11).intern());
    }
    
    @Override
    public boolean isStarted() {
        return running;
    }
    
    @Override
    public void cancelPendingRequests(String tag) {
        // Does nothing before start or after stop, when the queue is null.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    /**
     * Creates the HTTP stack used by the request queue.
     * The user agent is built through reflection on the context and falls back
     * to a default value when the lookup reports NameNotFoundException.
     */
    protected HttpStack createHttpStack(Context context){
        // This default stays in place when the lookup below ends in NameNotFoundException.
        String userAgent = decodeString('\ua628', 381, 11).intern();
        try {
            String versionName;
            Object manager;
            Object info;
            try {
                // The first reflected call's string result is passed, together with the flag 0, to
                // a method on the second call's result, and the returned object supplies the int
                // read further down.
                versionName = (String) Class.forName(decodeString('\0', 392, 23).intern()).getMethod(decodeString('\u4817', 415, 14).intern(), new Class[0]).invoke(context, new Object[0]);
                manager = Class.forName(decodeString('\0', 392, 23).intern()).getMethod(decodeString('\0', 429, 17).intern(), new Class[0]).invoke(context, new Object[0]);
                info = Class.forName(decodeString('\0', 446, 33).intern()).getMethod(decodeString('\ucc60', 479, 14).intern(), String.class, int.class).invoke(manager, versionName, 0);
            } catch (Throwable e) {
                // Rethrow the exception raised by the reflected call itself
                Throwable cause = e.getCause();
                // Method.invoke wraps the target's exception in InvocationTargetException.
                // Rethrowing the cause lets the NameNotFoundException handler below see the real
                // exception.
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
	        // The user agent is built from the looked-up string, a one-character separator, and an
	        // int field read from the info object.
	        userAgent = new StringBuilder().append(versionName).append(decodeString('\0', 493, 1).intern()).append(Class.forName(decodeString('\uec26', 494, 30).intern()).getField(decodeString('\0', 524, 11).intern()).getInt(info)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // Keep the default user agent
        } catch (Throwable e) {
            // Any other failure propagates unchanged and unchecked.
            throw sneakyThrow(e);
        }
        // The client is kept in a field so that stop can close it. Each call replaces the
        // previously stored reference.
        httpClient = AndroidHttpClient.newInstance(userAgent);

        return new HttpClientStack(httpClient);
    }
	private static long xorKeyLong;
	private static char[] charTable;

	static {
		initCharTable();
	}
	/**
	 * Each output char is the table char at offset+i, XORed with i times the long key and with the
	 * given key, then truncated to 16 bits. For i = 0 that is just the table char XOR key. offset
	 * + length must not exceed the 535 table entries.
	 */
	private static String decodeString(char key, int offset, int length) {
		char[] xorChars = new char[length];

		for (int i = 0; i < length; i++) {
			xorChars[i] = (char) (charTable[(offset + i)] ^ i * xorKeyLong ^ key);
		}

		String xor = new String(xorChars);

		return xor;
	}

	/**
	 * Runs from the static initializer, so the table and the long key are set before any
	 * decodeString call made by the static methods.
	 */
	static void initCharTable() {
		try {
			xorKeyLong = 4756630730408974302L;

			char[] xorChars = new char[535];

			ByteBuffer.wrap("".getBytes("ISO-8859-1"))
					.asCharBuffer().get(xorChars, 0, 535);

			charTable = xorChars;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original throwable propagates as is. The
		// RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}

	/**
	 * Holds the manager it was built for and, on a matching local broadcast, stops it away from
	 * the receiving thread.
	 */
	static final class StopReceiver extends LocalMessageReceiver {
	    private static long xorKeyLong = -2550384689042432844L;
	    private static int xorKeyInt;
	    private static char xorKeyChar;
		final NetworkManager networkManager;

		StopReceiver(NetworkManager nm) {
	        super();
	        networkManager = nm;
	    }
	
		@Override
		public final void onReceive(Context context, Intent intent) {
			// A new HandlerThread is started for each broadcast and quits itself after the stop
			// has run, so stopping never blocks the thread that delivers the message.
			HandlerThread localHandlerThread = new HandlerThread(decodeString(1302766095,
	                "",
	                "", '\0',
	                "").intern());
			localHandlerThread.start();
			Runnable r = new StopRunnable(this, localHandlerThread);
			Handler localThreadHandler = new Handler(localHandlerThread.getLooper());
			localThreadHandler.post(r);
		}

	    /**
	     * Two of the inputs are cloned before they are changed, so the caller's arrays stay
	     * intact. value, value2 and value3 must be non-null, value3 needs at least three chars and
	     * value2 at least four, since (i+3)%4 reaches index 3. Each round, KeyStream.step advances
	     * the state before one state char is mixed with the static keys.
	     */
	    private static String decodeString(int key, String value,
	                                       String value2, char hiddenKey, String value3) {
	        char[] characterArray3 = value3 != null ? value3.toCharArray() : null;

	        char[] characterArray1 = value2 != null ? value2.toCharArray() : null;

	        char[] characterArray2 = value != null ? value.toCharArray() : null;
	        characterArray1 = (char[]) characterArray1.clone();
	        char[] workingValueCharacters = (char[]) characterArray3
	                .clone();
	        characterArray1[0] = (char) (characterArray1[0] ^ hiddenKey);
	        workingValueCharacters[2] = (char) (workingValueCharacters[2] + key);
	        int length = characterArray2.length;
	        char[] decodedCharacters = new char[length];

	        for (int i = 0; i < length; i++) {

	            KeyStream.step(characterArray1, workingValueCharacters, i);

	            decodedCharacters[i] = (char) (characterArray2[i]
	                    ^ characterArray1[(i + 3) % 4] ^ xorKeyLong ^ xorKeyInt ^ xorKeyChar);
	        }

	        return new String(decodedCharacters);
	    }

		static final class StopRunnable implements Runnable {
		    private StopReceiver receiver;
		    private HandlerThread localHandlerThread;

		    StopRunnable(StopReceiver stopReceiver,
		                              HandlerThread localThread) {
		        receiver = stopReceiver;
		        localHandlerThread = localThread;
		    }

		    @Override
		    public final void run() {
		        try {
		            // The manager is looked up by key rather than through the held reference, so
		            // one already removed from the registry is left alone, while any manager now
		            // registered under the key is stopped.
		            INetworkManager nm = NetworkManager.getInstance(
		                    receiver.networkManager.uniqueKey);
		            if (nm != null) {
		                nm.stop();
		            }
		        } catch (Throwable e) {
		            CaughtExceptionManager.handleException(e);
		        }

		        // Placed outside the try, so the temporary thread ends even when stop throws.
		        localHandlerThread.quit();
		    }
		}
	}
}
