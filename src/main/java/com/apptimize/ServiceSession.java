/*
 * Talks to ApptimizeService from a client process over Android Messenger IPC. Events, stats,
 * handshakes, disconnects and shutdown are built as Message objects and handed to an executor
 * through HandlerMessageTask, unless settings.isLocal() sends events and stats to the Config
 * directly. sendWithRetry binds on demand and waits on bindLatch until sendRegistration has
 * delivered the pid and counted it down; a dead remote resets the session and tries again.
 * replyMessenger, built on ReplyHandler, goes out as replyTo in registration and handshake
 * messages, and checkMismatch and scheduleCheck compare checksums from messages with locally
 * computed ones.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class ServiceSession extends ServiceBridge
{
    private static final String TAG;

    /**
     * Bundle keys and log texts are looked up by index, so each index must keep its meaning
     * everywhere it is used.
     */
    static final String[] STRINGS = new String[22];

    static {
        for (int n = 0; n < STRINGS.length; n++) {
            STRINGS[n] = decode("");
        }
    }

    final Context context;
    final Environment eventSink;

    LifecycleListener listener;
    private ServiceConnection connection;
    Messenger remote;
    private Messenger replyMessenger;
    /**
     * Guarded by this; true from a bind request until reset or a refused bindService call, and
     * read by ensureBound as the bound state.
     */
    private boolean connecting;
    boolean closed;
    /**
     * Opened by sendRegistration after a successful send; reset swaps in a fresh closed latch, so
     * senders after a reset wait for the next registration.
     */
    private CountDownLatch bindLatch;
    private TaskExecutor executor;
    private final int pid;
    /**
     * Maps a participant id to its pending delayed MismatchCheckTask; scheduleCheck changes
     * entries while holding that participant's cache lock.
     */
    Map<String, Future> pendingTimers;
    final Config settings;
    private ProcessInfo processInfo;

    // Strings are stored XOR-masked with a five-value key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int mask;
            switch (n % 5) {
                case 0:
                    mask = 32;
                    break;
                case 1:
                    mask = 46;
                    break;
                case 2:
                    mask = 48;
                    break;
                case 3:
                    mask = 48;
                    break;
                default:
                    mask = 52;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Dropping remote and closing a new latch means the next send must rebind and re-register
     * before it can proceed.
     */
    public void reset() {
        this.remote = null;
        this.bindLatch = new CountDownLatch(1);

        synchronized (this) {
            this.connecting = false;
        }
    }

    final void onReady() {
    }

    @Override
    public int getPid() {
        return this.pid;
    }

    public ServiceSession(Config config, Context context, Environment environment) {
        boolean flag = Config.flag;
        this.listener = null;
        this.remote = null;
        this.connecting = false;
        this.closed = false;
        this.bindLatch = new CountDownLatch(1);
        this.executor = new TaskExecutor(Executors.newSingleThreadExecutor());
        this.pendingTimers = new HashMap<>();
        this.connection = new SessionConnection(this);
        this.settings = config;
        this.context = context;
        this.eventSink = environment;
        this.pid = android.os.Process.myPid();
        this.processInfo = ProcessInfo.current();
        this.replyMessenger = new Messenger(new ReplyHandler(this, this.processInfo.getLooper()));
        if(flag) {
            Log2.debugFlag++;
        }
    }

    @Override
    public void bindService() {
        synchronized (this) {
            if (this.connecting) {
                return;
            }
            this.connecting = true;
        }

        // If the system refuses the bind, connecting is cleared so a later call can try again; on
        // success it stays true until reset.
        if (!this.context.bindService(new Intent(this.context, ApptimizeService.class), connection, Context.BIND_AUTO_CREATE)) {
            synchronized (this) {
                this.connecting = false;
            }
        }
    }

    /**
     * Ten seconds to wait for registration after binding.
     */
    private static final long BIND_TIMEOUT_MILLIS = 10000L;

    // Binds if need be and waits, for a bounded time, until the service has our registration.
    private void ensureBound() throws InterruptedException, RemoteException {
        bindService();
        boolean bound;
        synchronized (this) {
            bound = this.connecting;
        }
        // Throwing RemoteException lets sendWithRetry handle a bind that never started, or did not
        // finish in time, through its RemoteException path.
        if (!bound || !this.bindLatch.await(BIND_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
            throw new RemoteException();
        }
    }

    /**
     * Upper bound on attempts per message in both send loops.
     */
    private static final int send_max_retries = 3;

    /**
     * Sends the pid as message code 2 with replyTo set, then opens bindLatch; remote must already
     * be set, since it is used without a null check.
     */
    final void sendRegistration() {
        boolean flag = Config.flag;
        Bundle bundle = new Bundle();
        bundle.putInt(STRINGS[10], this.pid);

        Message message = Message.obtain();
        message.what = 2;
        message.replyTo = this.replyMessenger;
        message.setData(bundle);

        boolean retry = true;
        int i = 0;
        // Only a failure whose class is assignable to TransactionTooLargeClassRef's class, on API
        // 15 or later, sets retry; any other failure ends the loop after one attempt. With
        // Config.flag set, only one attempt is made. Example: two such failures then a success use
        // all three attempts and open the latch once.
        while(retry && i < send_max_retries) {

            retry = false;
            try {
                this.remote.send(message);
                this.bindLatch.countDown();
            } catch (RemoteException e) {
                boolean report = true;
                if(Build.VERSION.SDK_INT >= 15) {
                    boolean isRetryable = TransactionTooLargeClassRef.transactionTooLargeClass.isAssignableFrom(e.getClass());
                    if(isRetryable) {
                        // Retry after a short pause instead of reporting the failure.
                        retry = true;
                        try {
                            Thread.sleep(30);
                            report = false;
                        } catch (InterruptedException ie) {
                            // An interrupted pause still retries, but the failure is then logged
                            // only when Config.flag is set.
                            report = flag;
                        }
                    }
                }

                if(report) {
                    Log2.errorAltTag(TAG, STRINGS[9], e);
                }
            }

            i++;
            if(flag) break;
        }
    }

    /**
     * Each attempt ensures binding, then sends. A DeadObjectException resets the session so the
     * next attempt rebinds and waits for a fresh registration, and retryable transaction failures
     * pause 30 ms and retry; interruption and other failures are logged and end the loop. With
     * three attempts, a message gets through after at most two consecutive dead remotes.
     */
    final void sendWithRetry(Message msg) {
        boolean flag = Config.flag;
        boolean retry = true;
        int i = 0;
        while(retry && i < send_max_retries) {
            retry = false;
            try {
                ensureBound();
                this.remote.send(msg);
            } catch(DeadObjectException doe) {
                this.reset();
                retry = true;
            } catch (RemoteException e) {
                boolean report = true;
                if(Build.VERSION.SDK_INT >= 15) {
                    boolean isRetryable = TransactionTooLargeClassRef.transactionTooLargeClass.isAssignableFrom(e.getClass());
                    if(isRetryable) {
                        // Retry after a short pause instead of reporting the failure.
                        retry = true;
                        try {
                            Thread.sleep(30);
                            report = false;
                        } catch (InterruptedException ie) {
                            report = flag;
                        }
                    }
                }
                if(report) {
                    Log2.errorAltTag(TAG, STRINGS[8], e);
                }
            } catch (InterruptedException e) {
                Log2.errorAltTag(TAG, STRINGS[7], e);
            }
            i++;
            if(flag) break;
        }
    }

    @Override
    public void reportEvent(String participantId, String eventName, long checksum, Object[] args) {
        CryptoUtils.checkSerializable(args);
        Bundle bundle = new Bundle();
        bundle.putString(STRINGS[21], participantId);
        bundle.putString(STRINGS[19], eventName);
        bundle.putLong(STRINGS[20], checksum);
        bundle.putInt(STRINGS[18], this.pid);
        bundle.putSerializable(STRINGS[17], args);
        Message message = Message.obtain();
        // Codes used here: 1 event, 2 registration, 3 stat, 4 handshake, 5 disconnect, 6 shutdown.
        message.what = 1;
        message.setData(bundle);
        // In local mode the message goes straight to the Config and is not queued, unless
        // Config.flag is set, in which case it is queued as well.
        if(settings.isLocal()) {
            settings.handleEvent(message);
            if(!Config.flag) return;
        }
        // Handed to the executor built on a single-thread pool instead of being sent on the
        // calling thread.
        this.executor.execute(new HandlerMessageTask(this, message));
    }

    @Override
    public void reportStat(String participantId, String statName, long checksum, Object[] args) {
        CryptoUtils.checkSerializable(args);
        Bundle bundle = new Bundle();
        bundle.putString(STRINGS[1], participantId);
        bundle.putString(STRINGS[4], statName);
        bundle.putLong(STRINGS[2], checksum);
        bundle.putInt(STRINGS[0], this.pid);
        bundle.putSerializable(STRINGS[3], args);
        Message message = Message.obtain();
        message.what = 3;
        message.setData(bundle);
        if(settings.isLocal()) {
            settings.handleStat(message);
            if(!Config.flag) return;
        }
        this.executor.execute(new HandlerMessageTask(this, message));
    }

    @Override
    public void setListener(LifecycleListener l) {
        this.listener = l;
    }

    @Override
    public void sendHandshake() {
        Message message = Message.obtain();
        message.what = 4;
        // arg1 carries this process's pid, the same value held in pid.
        message.arg1 = android.os.Process.myPid();
        message.replyTo = this.replyMessenger;
        this.executor.execute(new HandlerMessageTask(this, message));
    }

    @Override
    public void sendDisconnect() {
        Message message = Message.obtain();
        message.what = 5;
        message.arg1 = android.os.Process.myPid();
        this.executor.execute(new HandlerMessageTask(this, message));
    }

    @Override
    public void shutdown() {
        // closed makes shutdown one-shot for sequential calls: only the first queues message 6.
        if (!this.closed) {
            this.closed = true;
            Message message = Message.obtain();
            message.what = 6;

            this.executor.execute(new HandlerMessageTask(this, message));
        }
    }

    /**
     * Recomputes the checksum for the participant's method and args locally; when it differs from
     * the one in the message, a warning is logged and a VARIABLE_MISMATCH event recorded, except
     * for the method name held in STRINGS[13].
     */
    final void checkMismatch(Message msg) {
        Bundle data = msg.getData();
        String participantId = data.getString(STRINGS[16]);
        String methodName = data.getString(STRINGS[12]);
        long msgChecksum = data.getLong(STRINGS[11]);
        Object[] args = (Object[]) data.getSerializable(STRINGS[15]);

        long myChecksum = this.settings.forParticipant(participantId).hash(methodName, args);
        if(msgChecksum != myChecksum) {
            if(!methodName.equals(STRINGS[13])) {
                String format = String.format(STRINGS[14], methodName, participantId, Arrays.toString(args), msgChecksum, myChecksum);
                Log2.warning(TAG, format);
                this.eventSink.recordWithData(EventType.VARIABLE_MISMATCH, new ActionPayload(this, participantId, methodName, args, msgChecksum, myChecksum));
            }
        }
    }

    /**
     * Refreshes the participant's cache and compares its hash with the expected value. On a
     * mismatch, any pending check is cancelled and replaced by a MismatchCheckTask due in 2000 ms,
     * so repeated mismatches keep pushing it back; on a match, the pending check is cancelled and
     * removed. Example: mismatches at 0 and 1500 ms leave one task due at 3500 ms.
     */
    final void scheduleCheck(final Message msg) {
        Bundle data = msg.getData();
        String participantId = data.getString(STRINGS[5]);
        long expectedValue = data.getLong(STRINGS[6]);
        EnvironmentCache cacheForId = this.settings.forParticipant(participantId).cache();
        // Locking the cache keeps the refresh, the hash read and the timer update together for
        // that participant.
        synchronized (cacheForId) {
            cacheForId.refresh();
            long hash = cacheForId.getHash();
            if(expectedValue != hash) {
                Future future = this.pendingTimers.get(participantId);
                if (future != null) {
                    // cancel(false) lets a task that has already started run to completion.
                    future.cancel(false);
                }
                this.pendingTimers.put(participantId,
                        ThreadPool.scheduler.schedule(new MismatchCheckTask(this, participantId, expectedValue, hash), 2000L, TimeUnit.MILLISECONDS));
                if (!Config.flag) {
                    return;
                }
            }
            Future future = this.pendingTimers.get(participantId);
            if (future != null) {
                future.cancel(false);
                this.pendingTimers.remove(participantId);
            }
        }
    }

    static {
        // Set in a second static block; it is the log tag for every message logged in this class.
        TAG = ServiceSession.class.getSimpleName();
    }
}
