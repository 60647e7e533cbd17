/*
 * Runs tasks one at a time on its own HandlerThread, sending each as a Message whose what is the
 * task's token and whose obj is the task. start() launches the thread. Tasks posted before its
 * looper is ready wait in pendingTasks with their delays. flushPendingTasks then runs on that
 * thread, builds the Handler, sends the waiting tasks, switches to Running and reports to the
 * start callback. messageCallback executes each task there and records its outcome. State moves
 * Initialized, Starting, Running, then Quitting, and the start, post, stop, removal and quit
 * methods all synchronize on the queue instance.
 */
package com.selrotor.core.async;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.selrotor.core.Exceptions.CaughtExceptionManager;
import com.selrotor.core.log.ILogger;
import com.selrotor.core.log.Logger;
import com.selrotor.core.util.IContext;
import com.selrotor.core.util.Status;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 用HandlerThread实现的任务队列.
 * 队列start后、线程就绪前提交的task先暂存，线程就绪后再统一发送执行.
 */
public class AsyncTaskQueue<T extends Task> {

    /**
     * These follow android.os.Process thread priorities, where a lower number means a higher
     * priority.
     */
    public static final int PRIORITY_DEFAULT = 0;
    public static final int PRIORITY_FOREGROUND = -2;
    public static final int PRIORITY_BACKGROUND = 10;
    /**
     * Filled once by the static initializer and read only by decodeString.
     */
    private static char[] decodeTable;
    private static long decodeKey;
    /**
     * Guards pendingTasks, pendingDelays and the switch to Running, so a posted task either joins
     * the pending list before the flush or is sent straight to the handler after it.
     */
    private final Object queueLock = new Object();
    private static final ILogger logger;
    private final HandlerThread handlerThread;
    /**
     * Stays null until flushPendingTasks runs on the queue thread, and is set back to null by
     * quit; the other methods treat null as "no looper yet".
     */
    private Handler handler;
    /**
     * Called with true on the queue thread after the pending tasks are sent; it is not called if
     * quit came first.
     */
    private ICallback<Boolean> startCallback;
    private final List<T> pendingTasks = new ArrayList<T>();
    /**
     * Holds the delay for each pending task. A task instance cannot appear twice, because after
     * its first post its status is Pending, and a second post is rejected.
     */
    private final Map<T, Long> pendingDelays = new HashMap<T, Long>();
    private volatile TaskQueueState state;

    /**
     * Attached to each task just before it is sent; it is null when the one-argument constructor
     * is used.
     */
    private IContext context;

    public AsyncTaskQueue(String queueName) {
        this(queueName, null, PRIORITY_DEFAULT);
    }

    public AsyncTaskQueue(String queueName, IContext context) {
        this(queueName, context, PRIORITY_DEFAULT);
    }

    /**
     * Rejects a null name before any thread is created; the thread is built here but not started.
     */
    @SuppressWarnings("unchecked")
    public AsyncTaskQueue(String queueName, IContext context, int priority) throws NullPointerException {
        if (queueName == null)
            throw new NullPointerException(decodeString('\0', 0, 51).intern());
        this.context = context;
        handlerThread = new HandlerThread(queueName, priority) {
            // Runs on the new thread once its looper exists, so getLooper() in flushPendingTasks
            // returns at once; any Throwable goes to CaughtExceptionManager instead of ending the
            // thread.
            @Override
            protected void onLooperPrepared() {
                try {
                    super.onLooperPrepared();
                    AsyncTaskQueue.this.flushPendingTasks();
                } catch (Throwable th) {
                    CaughtExceptionManager.handleException(th);
                }
            }

        };
        state = TaskQueueState.Initialized;
    }

    /**
     * Only works from Initialized; later calls return without effect. The thread starts while this
     * lock is held, so the synchronized flushPendingTasks cannot run until state is Starting.
     */
    public synchronized void start(ICallback<Boolean> callback) {
        if (state != TaskQueueState.Initialized) {
            decodeString('\0', 51, 42).intern();
            state.toString();
            return;
        }
        startCallback = callback;
        handlerThread.start();
        state = TaskQueueState.Starting;
    }

    /**
     * 清空队列中所有尚未执行的task
     */
    @SuppressWarnings("unchecked")
    public synchronized void removeAllTasks() {
        // Before the looper is ready only the pending list is cleared; afterwards a null token
        // removes every queued message and callback.
        if (handler == null) {
            pendingTasks.clear();
            return;
        }
        handler.removeCallbacksAndMessages((null));
    }

    /**
     * 结束队列：移除尚未执行的task并退出线程，之后提交的task会被忽略
     */
    @SuppressWarnings("unchecked")
    public synchronized void quit() throws IllegalStateException {
        // Repeated calls return early; quitting before start() throws, since there is neither a
        // handler nor a starting thread.
        if (state == TaskQueueState.Quitting) return;
        boolean starting = state == TaskQueueState.Starting;
        state = TaskQueueState.Quitting;
        if (handler == null) {
            // In this case flushPendingTasks sees Quitting and ends the thread without sending
            // anything.
            if (starting) return; // 线程就绪后由flushPendingTasks退出线程
            throw new IllegalStateException((decodeString('\0', 93, 41)).intern());
        }
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quit();
        handler = null;
        // quitSafely exists only from API 18.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            (decodeString('\0', 134, 21)).intern();
            String.valueOf(Build.VERSION.SDK_INT);
            handlerThread.quitSafely();
        } else {
            (decodeString('\0', 134, 21)).intern();
            String.valueOf(Build.VERSION.SDK_INT);
            handlerThread.quit();
        }
    }

    private synchronized void flushPendingTasks() {
        // quit() ran while starting, so the pending tasks are dropped and the thread exits.
        if (state == TaskQueueState.Quitting) {
            handlerThread.quit();
            return;
        }
        handler = new Handler(handlerThread.getLooper(), messageCallback);
        synchronized (queueLock) {
            for (T task : pendingTasks) {
                try {
                    (decodeString('\u5196', 155, 44)).intern();
                    String.valueOf(task.getToken());
                    task.setContext(this.context);
                    // A failure on one task is reported and the loop goes on with the rest.
                    handler.sendMessageDelayed(Message.obtain(null, task.getToken(), task), pendingDelays.get(task));
                } catch (Throwable th) {
                    CaughtExceptionManager.handleException(th);
                }
            }
            pendingTasks.clear();
            pendingDelays.clear();
            state = TaskQueueState.Running;
        }
        // Runs after the lock is released, still on the queue thread.
        if (startCallback != null) {
            startCallback.onFinished(true);
        }
    }

    /**
     * Same as postDelayedTask with a delay of 0.
     */
    @SuppressWarnings("unchecked")
    public synchronized void postTask(T task) throws NullPointerException, IllegalStateException {
        postDelayedTask(task, 0);
    }

    /**
     * Silently ignores tasks once quitting, throws if start() was never called, and throws on
     * null. Only tasks in Initialize or FinishedSuccessfully status are accepted, so a finished
     * task can be posted again. A task that is Pending, Running or FinishedWithError throws, with
     * its status appended to the message.
     */
    @SuppressWarnings("unchecked")
    public synchronized void postDelayedTask(T task, long delayTime) throws NullPointerException, IllegalStateException {
        if (state == TaskQueueState.Quitting) {
            (decodeString('\u4b6c', 199, 48)).intern();
            return;
        }
        if (state == TaskQueueState.Initialized)
            throw new IllegalStateException((decodeString('\u8223', 247, 54)).intern());
        if (task == null)
            throw new NullPointerException((decodeString('\0', 456, 18)).intern());

        switch (task.getTaskStatus()) {
            case Initialize:
            case FinishedSuccessfully:
                (decodeString('\0', 474, 44)).intern();
                String.valueOf(task.getToken());
                task.updateStatus(Status.Pending);
                synchronized (queueLock) {
                    // While Starting the task waits in the pending list with its delay; once
                    // Running it goes straight to the handler.
                    if (state == TaskQueueState.Running) {
                        (decodeString('\0', 301, 40)).intern();
                        String.valueOf(task.getToken());
                        task.setContext(this.context);
                        handler.sendMessageDelayed(Message.obtain(null, task.getToken(), task), delayTime);
                    } else {
                        (decodeString('\0', 341, 73)).intern();
                        String.valueOf(task.getToken());
                        pendingTasks.add(task);
                        pendingDelays.put(task, delayTime);
                    }
                }
                break;
            default:
                throw new IllegalStateException((decodeString('\u2e69', 518, 34)).intern() + task.getTaskStatus());
        }
    }

    /**
     * Removes every queued task with the token, from the pending list before the looper is ready
     * and from the handler's messages after it; a task that is already executing is not
     * interrupted.
     */
    @SuppressWarnings("unchecked")
    public synchronized void stopTasks(int token) {
        if (state == TaskQueueState.Quitting) {
            (decodeString('\0', 414, 42)).intern();
            return;
        }
        if (handler == null) {
            for (Iterator<T> it = pendingTasks.iterator(); it.hasNext(); )
                if (it.next().getToken() == token) it.remove();
            return;
        }
        // 任务消息以token作为what发送
        handler.removeMessages(token);
    }

    /**
     * Runs each task on the queue thread and returns false for a message without a task. A
     * Throwable from execute or onFinished is wrapped with the token and timings and reported,
     * then onError runs. A task whose onFinished throws therefore ends as FinishedWithError even
     * though it was briefly FinishedSuccessfully.
     */
    private final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        @SuppressWarnings("unchecked")
        public final boolean handleMessage(Message msg) {
            if (msg.obj == null) {
                decodeMessageString(127, null, null, "").intern();
                return false;
            }
            Task task = (Task) msg.obj;
            try {
                task.updateStatus(Status.Running);
                Object result = task.execute();
                task.updateStatus(Status.FinishedSuccessfully);
                task.onFinished(result);
                decodeMessageString(127, null, null, "").intern();
                String.format(decodeMessageString(127, null, null, "").intern(),
                        task.getToken(),
                        task.getTotalTime(),
                        task.getRunTime());
                return true;
            } catch (Throwable ex) {
                String s = String.format(decodeMessageString(127, null, null, "").intern(),
                        task.getToken(),
                        task.getTotalTime(),
                        task.getRunTime());
                CaughtExceptionManager.handleException(new Exception(s, ex));
                decodeMessageString(127, null, null, "").intern();
                ex.getMessage();
                task.onError(ex);
                task.updateStatus(Status.FinishedWithError);
                return false;
            }
        }
    };

    /**
     * Table, key and source-selection flags read by decodeMessageString.
     */
    private static char[] messageDecodeTable = {};
    private static int messageDecodeKey = 230;
    private static boolean decodeFromBytes = true;
    private static boolean decodeFromChars = true;

    // 按逆序查表还原任务执行日志所用的字符串
    private static String decodeMessageString(int offset, String chars, int[] codes, String bytes) {
        byte[] data = null;
        if (bytes != null) {
            try {
                // Checked encoding exceptions are rethrown unchecked through sneakyThrow.
                data = bytes.getBytes("");
            } catch (Throwable th) {
                throw sneakyThrow(th);
            }
        }
        char[] source = chars != null ? chars.toCharArray() : null;
        char[] table = messageDecodeTable;
        int key = messageDecodeKey;
        if (decodeFromBytes) {
            int length = data.length;
            char[] decoded = new char[length];
            for (int i = 0; i < length; i++) {
                decoded[i] = (char) (table[data[length - 1 - i] + offset] - key);
            }
            return new String(decoded);
        }
        if (!decodeFromChars) {
            int length = codes.length;
            char[] decoded = new char[length];
            for (int i = 0; i < length; i++) {
                decoded[i] = (char) (table[codes[length - 1 - i] - offset] - key);
            }
            return new String(decoded);
        }
        int length = source.length;
        char[] decoded = new char[length];
        for (int i = 0; i < length; i++) {
            decoded[i] = (char) (table[source[length - 1 - i] - offset] - key);
        }
        return new String(decoded);
    }

    // 从解码表中还原字符串
    private static String decodeString(final char decodeChar, final int ciphertext, final int decodeLength) {
        final char[] decodedText = new char[decodeLength];
        for (int i = 0; i < decodeLength; ++i) {
            decodedText[i] = (char) ((AsyncTaskQueue.decodeTable[ciphertext + i] ^ i * AsyncTaskQueue.decodeKey) ^ decodeChar);
        }
        return new String(decodedText);
    }

    /**
     * Reads 552 chars as big-endian pairs, ByteBuffer's default order; 552 is the largest offset
     * plus length used here, 518 + 34.
     */
    static void initDecodeTable() {
        try {
            decodeKey = 3858742618396741570L;
            final char[] chars = new char[552];
            ByteBuffer.wrap("".getBytes("")).asCharBuffer().get(chars, 0, 552);
            AsyncTaskQueue.decodeTable = chars;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * The cast to E is erased, so a checked Throwable escapes without being declared; the
     * RuntimeException return type lets callers write throw sneakyThrow(th).
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

    static {
        // The table must be loaded before any constructor or method calls decodeString.
        initDecodeTable();
        logger = new Logger();
    }
}
