/*
 * Keeps at most one owned input channel at a time and tags each attachment with an increasing
 * epoch, so readers, queued results and callbacks from a replaced channel are recognised and
 * dropped. Daemon workers do the work: a recovery loop that reports status snapshots and opens new
 * channels through the Connector, a writer that sends queued apply outcomes back, and one reader
 * per attached channel that splits incoming messages and hands acknowledgements and apply batches
 * to callbacks. authority supplies the session id and the active and permission flags that gate
 * reconnects. All shared state is guarded by lock, while listener calls, channel I/O and
 * cancellation run outside it. A transport failure retires the current owner so the loop can
 * reconnect; other failures run fatal.
 */
package com.dalratec.overmobile.client.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

final class MobileClientInputLane implements AutoCloseable {
    /**
     * The supplier passed to create reports whether the pending attempt is still wanted; it is
     * backed by current(attempt).
     */
    interface Connector {
        MobileClientConnection.ChannelAttempt create(BooleanSupplier current) throws Exception;
    }

    /**
     * One attached channel and the epoch it was given. resetApplied and resetSid are changed only
     * under lock and record that a reset batch for that session was applied over this channel,
     * which ready() requires.
     */
    private static final class Owner {
        final long epoch;
        final DirectChannel channel;
        boolean resetApplied;
        String resetSid = "";

        Owner(long epoch, DirectChannel channel) {
            this.epoch = epoch;
            this.channel = channel;
        }
    }

    /**
     * A connect attempt in flight for one session id. attempt is volatile because the recovery
     * thread sets it while authority and close read it to cancel.
     */
    private static final class Pending {
        final String sid;
        volatile MobileClientConnection.ChannelAttempt attempt;

        Pending(String sid) {
            this.sid = sid;
        }
    }

    /**
     * A send-ready outcome: the wire payload is built up front, and the flags hold only for the
     * exact outcomes "failed" and "applied"; any other outcome sets neither.
     */
    private static final class Result {
        final Owner owner;
        final InputApplyProtocol.Batch batch;
        final byte[] payload;
        final boolean failed;
        final boolean applied;

        Result(Owner owner, InputApplyProtocol.Batch batch, String outcome) {
            this.owner = owner;
            this.batch = batch;
            payload = InputApplyProtocol.result(batch, outcome);
            failed = "failed".equals(outcome);
            applied = "applied".equals(outcome);
        }
    }

    private final Object lock = new Object();
    private final Connector connector;
    private final MobileClientConnection.Listener listener;
    private final Consumer<JSONObject> report;
    private final Runnable fatal;
    private final ClientFailureTrace trace;
    private final Object dispatchLock;
    private final Consumer<String> renderAck;
    private final ClientInputRecovery recovery = new ClientInputRecovery();
    /**
     * Bounded to 32 entries; when full, result() treats the rejected offer as a write failure and
     * retires the owner.
     */
    private final LinkedBlockingDeque<Result> results = new LinkedBlockingDeque<>(32);
    /**
     * Live worker threads; close interrupts and joins them and uses the set to spot a close call
     * made from a worker.
     */
    private final Set<Thread> workers = ConcurrentHashMap.newKeySet();
    /**
     * Released when the first close finishes, so later close calls from other threads can wait for
     * shutdown.
     */
    private final CountDownLatch stopped = new CountDownLatch(1);

    private String sid = "";
    private String lastReport = "";
    private boolean active;
    private boolean permission = true;
    /**
     * Stays true until recovery has been told of the initial connection once a non-empty session
     * is known after start.
     */
    private boolean bootstrapUnassigned = true;
    private boolean started;
    private boolean closed;
    private long epoch;
    private Owner owner;
    private Pending pending;
    private Thread closingThread;

    MobileClientInputLane(
            Connector connector,
            MobileClientConnection.Listener listener,
            Consumer<JSONObject> report,
            Runnable fatal,
            ClientFailureTrace trace,
            Object dispatchLock,
            Consumer<String> renderAck
    ) {
        this.connector = connector;
        this.listener = listener;
        this.report = report;
        this.fatal = fatal;
        this.trace = trace;
        this.dispatchLock = dispatchLock;
        this.renderAck = renderAck;
    }

    /**
     * Only the first call on an open lane takes effect; a repeated call, or a call after close,
     * just closes the channel it was given. On a fresh lane the initial channel gets epoch 1.
     */
    void start(DirectChannel initial) {
        Owner start;
        synchronized (lock) {
            if (closed || started) {
                if (initial != null) {
                    initial.close();
                }
                return;
            }
            started = true;
            start = initial == null ? null : new Owner(++epoch, initial);
            owner = start;
            if (!sid.isEmpty()) {
                recovery.observe(sid, start != null, false, now());
                recovery.connectedInitially();
                bootstrapUnassigned = false;
            }
        }
        // Listener notification and the reader thread start happen outside the lock.
        if (start != null) connected(start);
        worker("input-result", this::writeResults);
        worker("input-recovery", this::connectLoop);
    }

    boolean isConnected() {
        synchronized (lock) {
            Owner current = owner;
            return current != null && !current.channel.isClosed();
        }
    }

    /**
     * True only while open and while the candidate matches the latest epoch, which changes on
     * every attach, retire and close.
     */
    boolean isCurrent(long candidate) {
        synchronized (lock) {
            return !closed && epoch == candidate;
        }
    }

    /**
     * Applies the latest session, active and permission values. Cancelling a discarded attempt and
     * retiring a denied owner both happen after the lock is released.
     */
    void authority(String nextSessionId, boolean nextActive, boolean nextPermission) {
        Pending discard = null;
        Owner deny = null;
        synchronized (lock) {
            if (closed) return;
            // A session change drops queued results, the last reported snapshot and the owner's
            // reset marks, so readiness needs a fresh reset batch for the new session.
            if (!sid.equals(nextSessionId)) {
                results.clear();
                lastReport = "";
                if (owner != null) {
                    owner.resetApplied = false;
                    owner.resetSid = "";
                }
            }
            sid = nextSessionId;
            active = nextActive;
            permission = nextPermission;
            recovery.observe(sid, owner != null, ready(), now());
            if (owner != null) recovery.connectedInitially();
            if (started && !sid.isEmpty() && bootstrapUnassigned) {
                recovery.connectedInitially();
                bootstrapUnassigned = false;
            }
            if (!nextPermission) {
                recovery.deny();
                deny = owner;
            }
            // A pending attempt is abandoned if the lane went inactive, lost permission, or the
            // attempt belongs to a different session.
            if (pending != null && (
                    !active
                            || !permission
                            || !pending.sid.equals(sid)
            )) {
                discard = pending;
                pending = null;
            }
            // Wakes the recovery loop so it reacts now rather than after its 100 ms wait.
            lock.notifyAll();
        }
        if (discard != null && discard.attempt != null) discard.attempt.cancel();
        if (deny != null) retire(deny);
    }

    /**
     * Ignored unless the lane is open, active, permitted and the request names the current
     * session.
     */
    void requestRetry(String requestedSessionId, long generation) {
        synchronized (lock) {
            if (closed
                    || !active
                    || !permission
                    || !sid.equals(requestedSessionId)
            ) {
                return;
            }
            recovery.request(requestedSessionId, generation);
            lock.notifyAll();
        }
    }

    /**
     * Drops the outcome if the owner changed since the batch was dispatched, which is detected by
     * epoch. A full queue retires the current owner.
     */
    void result(InputApplyProtocol.Batch batch, long ownerEpoch, String outcome) {
        Owner current;
        boolean enqueued;
        synchronized (lock) {
            current = owner;
            if (closed || current == null || current.epoch != ownerEpoch) return;
            enqueued = results.offerLast(new Result(current, batch, outcome));
        }
        if (!enqueued) {
            trace.record(ClientFailureTrace.Event.INPUT_WRITE_FAILED, null);
            retire(current);
        }
    }

    /**
     * Stale epochs are ignored. Queue-full and executor-unavailable events only retire the owner,
     * leaving reconnection possible; every other event runs fatal.
     */
    void protocolFailure(long ownerEpoch, ClientFailureTrace.Event event) {
        Owner current;
        synchronized (lock) {
            if (closed || owner == null || owner.epoch != ownerEpoch) return;
            current = owner;
        }
        trace.record(event, null);
        if (event == ClientFailureTrace.Event.INPUT_QUEUE_FULL
                || event == ClientFailureTrace.Event.INPUT_EXECUTOR_UNAVAILABLE) {
            retire(current);
        } else {
            fatal.run();
        }
    }

    /**
     * Caller must hold lock. True once the owner has applied a reset for the current session and
     * the lane is both active and permitted.
     */
    private boolean ready() {
        return owner != null
                && owner.resetApplied
                && sid.equals(owner.resetSid)
                && active
                && permission;
    }

    /**
     * Each pass refreshes recovery under lock, decides whether to report and whether to attempt,
     * then acts outside the lock and waits up to 100 ms or until notified.
     */
    private void connectLoop() {
        while (true) {
            JSONObject snapshot = null;
            Pending attempt = null;
            synchronized (lock) {
                if (closed) return;
                snapshot = recovery.observe(sid, owner != null, ready(), now());
                if (owner != null) recovery.connectedInitially();
                if (!permission) {
                    recovery.deny();
                    snapshot = recovery.snapshot();
                }
                // A snapshot is reported only when a session is known, the lane is not simply
                // inactive with permission, and its text differs from the last one sent. An
                // inactive but denied lane therefore still reports its denial, while repeated
                // identical snapshots are suppressed.
                if (sid.isEmpty() || (!active && permission) || snapshot.toString().equals(lastReport)) {
                    snapshot = null;
                } else {
                    lastReport = snapshot.toString();
                }
                // A new attempt starts only with no owner and no pending attempt, and only when
                // recovery.beginAttempt allows it at this time.
                if (
                        active
                                && permission
                                && owner == null
                                && pending == null
                                && recovery.beginAttempt(now())
                ) {
                    attempt = new Pending(sid);
                    pending = attempt;
                }
            }
            if (snapshot != null) report.accept(snapshot);
            // connect blocks this loop until the attempt succeeds, fails or is abandoned.
            if (attempt != null) connect(attempt);
            synchronized (lock) {
                if (closed) return;
                try {
                    lock.wait(100L);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * An attempt stays valid only while it is still the pending one and the session, active and
     * permission state still match.
     */
    private boolean current(Pending attempt) {
        synchronized (lock) {
            return !closed
                    && pending == attempt
                    && active
                    && permission
                    && sid.equals(attempt.sid);
        }
    }

    /**
     * Validity is re-checked after create and again under lock after connect, so an attempt
     * discarded meanwhile is cancelled or its channel closed. A stale failure is silent, a
     * transport failure is only traced and retried by the loop later, and anything else denies
     * recovery and runs fatal.
     */
    private void connect(Pending attempt) {
        DirectChannel created = null;
        try {
            MobileClientConnection.ChannelAttempt channelAttempt =
                    connector.create(() -> current(attempt));
            // Published before the re-check: either authority or close sees it and cancels it, or
            // the re-check catches a discard that happened first.
            attempt.attempt = channelAttempt;
            if (!current(attempt)) {
                channelAttempt.cancel();
                return;
            }
            created = channelAttempt.connect();
            Owner attached;
            synchronized (lock) {
                if (!current(attempt)) {
                    created.close();
                    return;
                }
                pending = null;
                attached = new Owner(++epoch, created);
                owner = attached;
            }
            // The attached owner gets a fresh epoch under lock; connected then runs outside it.
            connected(attached);
        } catch (Exception failure) {
            if (created != null) created.close();
            if (!current(attempt)) return;
            if (transport(failure)) {
                trace.record(ClientFailureTrace.Event.INPUT_RETRY_FAILED, failure);
            } else {
                synchronized (lock) {
                    recovery.deny();
                }
                trace.record(ClientFailureTrace.Event.INPUT_AUTH_REJECTED, failure);
                fatal.run();
            }
        } finally {
            // Clearing pending here lets the loop start another attempt after any failure.
            synchronized (lock) {
                if (pending == attempt) pending = null;
            }
        }
    }

    /**
     * The listener learns the new epoch before the reader can deliver batches tagged with it.
     */
    private void connected(Owner attached) {
        listener.onInputLaneChanged(attached.epoch, true);
        worker("input-read", () -> read(attached));
    }

    /**
     * Ownership is checked before and after each blocking receive, so a reader of a retired or
     * closed owner exits without delivering anything. A negative count is end of stream and
     * retires the owner.
     */
    private void read(Owner attached) {
        byte[] bytes = new byte[8192];
        ByteArrayOutputStream payload = new ByteArrayOutputStream(1024);
        try {
            while (owns(attached)) {
                int count = attached.channel.receive(bytes, 0, 8192);
                if (!owns(attached)) return;
                if (count < 0) {
                    trace.record(ClientFailureTrace.Event.INPUT_EOF, null);
                    retire(attached);
                    return;
                }
                for (int index = 0; index < count; index++) {
                    int value = bytes[index] & 0xff;
                    // Messages on the input lane are '|'-delimited.
                    if (value == '|') {
                        if (payload.size() == 0) continue;
                        // Bytes are collected whole before UTF-8 decoding, so a multi-byte
                        // character split across two receives is decoded intact.
                        String message = new String(payload.toByteArray(), StandardCharsets.UTF_8);
                        payload.reset();
                        if (message.startsWith("ACK:")) {
                            if (owns(attached)) renderAck.accept(message);
                            continue;
                        }
                        InputApplyProtocol.Batch batch = InputApplyProtocol.parse(message);
                        // Dispatch runs under the shared dispatchLock, with ownership re-checked
                        // inside it just before the listener gets the batch and the epoch it must
                        // pass back to result().
                        synchronized (dispatchLock) {
                            if (owns(attached)) {
                                listener.onInputApply(batch, attached.epoch);
                            }
                        }
                    } else {
                        // A single message may hold at most 262144 bytes before its delimiter; the
                        // next byte raises the invalid-input exception.
                        if (payload.size() >= 262144) {
                            throw InputWireJson.invalid();
                        }
                        payload.write(value);
                    }
                }
            }
        } catch (Exception failure) {
            // Failures from a reader whose owner has already changed are ignored.
            if (owns(attached)) {
                listener.onReadFailure("input", failure.getClass().getSimpleName());
                if (transport(failure)) {
                    trace.record(ClientFailureTrace.Event.INPUT_READ_FAILED, failure);
                    retire(attached);
                } else {
                    trace.record(ClientFailureTrace.Event.INPUT_PROTOCOL_REJECTED, failure);
                    fatal.run();
                }
            }
        }
    }

    /**
     * Polls with a 100 ms timeout so it notices close. Results for stale owners are dropped, and
     * ownership is re-checked after sending before any outcome is acted on.
     */
    private void writeResults() {
        while (true) {
            synchronized (lock) {
                if (closed) return;
            }
            Result result;
            try {
                result = results.pollFirst(100L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
            if (result == null || !owns(result.owner)) continue;
            try {
                result.owner.channel.sendAll(result.payload);
                if (!owns(result.owner)) continue;
                if (result.failed) {
                    ClientFailureTrace.Event specific;
                    trace.record(ClientFailureTrace.Event.INPUT_APPLY_FAILED, null);
                    // A reset batch maps to the reset event; otherwise any KBD, TEXT or
                    // CLIP_PASTE_B64 command makes it a keyboard failure, and anything else a
                    // pointer failure.
                    specific = result.batch.isReset()
                            ? ClientFailureTrace.Event.INPUT_RESET_FAILED
                            : result.batch.commands.stream().anyMatch(command ->
                            "KBD".equals(command.head)
                                    || "TEXT".equals(command.head)
                                    || "CLIP_PASTE_B64".equals(command.head)
                    )
                            ? ClientFailureTrace.Event.INPUT_KEYBOARD_APPLY_FAILED
                            : ClientFailureTrace.Event.INPUT_POINTER_APPLY_FAILED;
                    trace.record(specific, null);
                    retire(result.owner);
                } else if (result.applied && result.batch.isReset()) {
                    synchronized (lock) {
                        if (owns(result.owner)) {
                            result.owner.resetApplied = true;
                            result.owner.resetSid = result.batch.sessionId;
                            lock.notifyAll();
                        }
                    }
                }
            } catch (Exception failure) {
                if (!owns(result.owner)) continue;
                if (transport(failure)) {
                    trace.record(ClientFailureTrace.Event.INPUT_WRITE_FAILED, failure);
                    retire(result.owner);
                } else {
                    trace.record(ClientFailureTrace.Event.INPUT_AUTH_REJECTED, failure);
                    fatal.run();
                }
            }
        }
    }

    private boolean owns(Owner candidate) {
        synchronized (lock) {
            return !closed && owner == candidate;
        }
    }

    /**
     * Only the current owner can be retired, so repeated calls for the same owner do nothing.
     * Queued results belong to the old channel and are cleared; the channel is closed and the
     * listener told the new epoch outside the lock.
     */
    private void retire(Owner failed) {
        long changed;
        synchronized (lock) {
            if (closed || owner != failed) return;
            owner = null;
            changed = ++epoch;
            results.clear();
            lock.notifyAll();
        }
        failed.channel.close();
        listener.onInputLaneChanged(changed, false);
    }

    /**
     * Registration and start happen under lock and only while open, so close sees every started
     * worker; a thread created after close never starts, and each worker removes itself on exit.
     */
    private void worker(String name, Runnable work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } finally {
                workers.remove(Thread.currentThread());
            }
        }, "overmobile-client-" + name);
        thread.setDaemon(true);
        synchronized (lock) {
            if (!closed) {
                workers.add(thread);
                thread.start();
            }
        }
    }

    /**
     * DirectNoiseException classifies itself; for any other exception only IOException counts as
     * transport.
     */
    private static boolean transport(Exception failure) {
        return failure instanceof DirectNoiseException
                ? ((DirectNoiseException) failure).isTransportFailure()
                : failure instanceof IOException;
    }

    /**
     * Monotonic milliseconds from nanoTime, unaffected by wall-clock changes.
     */
    private static long now() {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }

    /**
     * The first call shuts down. A nested call from the closing thread or a worker returns at once
     * instead of waiting on itself, while other threads block on stopped until shutdown ends.
     */
    @Override
    public void close() {
        Pending discard;
        Owner channel;
        long changed;
        boolean closing;
        boolean interrupted = false;
        synchronized (lock) {
            if (closed) {
                if (
                        Thread.currentThread() == closingThread
                        || workers.contains(Thread.currentThread())
                ) return;
                discard = null;
                channel = null;
                changed = 0;
                closing = false;
            } else {
                closing = true;
                closingThread = Thread.currentThread();
                closed = true;
                changed = ++epoch;
                channel = this.owner;
                this.owner = null;
                discard = pending;
                pending = null;
                results.clear();
                lock.notifyAll();
            }
        }
        if (!closing) {
            while (true) {
                try {
                    stopped.await();
                    break;
                } catch (InterruptedException deferred) {
                    interrupted = true;
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
            return;
        }
        // Workers share one two-second join deadline; once it passes, the rest are left running.
        // The finally block always releases waiters and restores any interrupt.
        try {
            if (discard != null && discard.attempt != null) discard.attempt.cancel();
            if (channel != null) channel.channel.close();
            listener.onInputLaneChanged(changed, false);
            for (Thread worker : workers) {
                if (worker != Thread.currentThread()) worker.interrupt();
            }
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
            for (Thread worker : workers) {
                if (worker == Thread.currentThread()) continue;
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) return;
                try {
                    worker.join(Math.max(1L, TimeUnit.NANOSECONDS.toMillis(remaining)));
                } catch (InterruptedException deferred) {
                    interrupted = true;
                }
            }
        } finally {
            stopped.countDown();
            if (interrupted) Thread.currentThread().interrupt();
        }
    }
}
