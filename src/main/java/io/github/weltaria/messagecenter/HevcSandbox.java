/*
 * Decodes HEVC pictures in a separate bound service instead of in this process. init keeps the
 * application context. decode rejects empty or oversized streams and asks connect for a binder. It
 * copies the stream into a read-only shared-memory region and sends it as transaction 1. It then
 * reads back a status, the plane sizes and a second region holding the planes back to back.
 * connect reuses a live binder, or rebinds and waits up to 8 seconds; connection and binder are
 * shared with the service callbacks under lock. Every failure returns null and leaves a reason in
 * HeifDecoder.lastProblem.
 */
package io.github.weltaria.messagecenter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SharedMemory;
import android.system.OsConstants;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The client side of the HEVC sandbox: ships an encoded picture to {@link HevcDecoderService} and
 * gets the decoded planes back.
 *
 * <p>Must be called off the main thread: waiting for the service to start goes through a
 * {@link CountDownLatch}, and a picture is a synchronous Binder call carrying a shared-memory
 * region in both directions.
 */
final class HevcSandbox {
    /** A decoded picture: one buffer per plane. */
    static final class Picture {
        /**
         * Indexed by plane; when chroma is 0 only index 0 is filled and the other entries stay 0.
         */
        final int[] widths = new int[3];
        final int[] heights = new int[3];
        /**
         * Each plane holds widths[i] * heights[i] bytes, one per sample, copied in plane order
         * from the reply region.
         */
        final byte[][] planes = new byte[3][];
        /** 0 means a single plane; anything else means three. */
        int chroma;
    }

    /** Set by {@link #init}; null means setup never ran. */
    private static volatile Context app;
    /**
     * Guards connection and binder, which the calling threads and the ServiceConnection callbacks
     * on the main thread both touch.
     */
    private static final Object lock = new Object();
    /** Touched only with {@link #lock} held. */
    private static ServiceConnection connection;
    /** The bound service, or null when there isn't one (never started, or it died). */
    private static IBinder binder;
    /** Touched only with {@link #lock} held: the latch of the binding last made. */
    private static CountDownLatch pending;

    static void init(Context context) {
        // Only the first call takes effect; the application context is stored so the static field
        // does not hold an activity.
        if (app == null) app = context.getApplicationContext();
    }

    /** Decodes one picture in the sandbox; null when it isn't available, with the reason left in
     *  {@link HeifDecoder#lastProblem}. Blocks until the service answers (or goes away). */
    static Picture decode(byte[] stream) {
        // empty streams and streams over 32 MiB are not sent
        if (stream.length == 0 || stream.length > HevcDecoderService.MAX_INPUT) return null;
        // May block for up to 8 seconds while the service starts; on null, connect has already set
        // lastProblem unless the thread was interrupted.
        IBinder link = connect();
        if (link == null) return null;

        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        SharedMemory streamMemory = null;
        SharedMemory pictureMemory = null;
        try {
            // Copy the stream in, then make the region read-only before handing it over.
            streamMemory = SharedMemory.create("hevc-stream", stream.length);
            ByteBuffer writable = streamMemory.mapReadWrite();
            writable.put(stream);
            SharedMemory.unmap(writable);
            streamMemory.setProtect(OsConstants.PROT_READ);

            // Request layout the service reads in this order: stream length, then the read-only
            // region.
            in.writeInt(stream.length);
            in.writeParcelable(streamMemory, 0);
            // transaction 1: decode
            if (!link.transact(1, in, out, 0)) {
                HeifDecoder.lastProblem = "sandbox refused the call";
                return null;
            }
            // The reply starts with a status int: 0 for success, anything else followed by a
            // message string.
            if (out.readInt() != 0) {
                HeifDecoder.lastProblem = "sandbox: " + out.readString();
                return null;
            }

            Picture picture = new Picture();
            // On success the reply continues with chroma, one width and height pair per plane, and
            // then the region with the pixels.
            picture.chroma = out.readInt();
            int planes = picture.chroma == 0 ? 1 : 3;
            long need = 0;
            for (int plane = 0; plane < planes; plane++) {
                picture.widths[plane] = out.readInt();
                picture.heights[plane] = out.readInt();
                if (picture.widths[plane] <= 0 || picture.heights[plane] <= 0)
                    throw new IllegalStateException("bad plane size");
                // Summed in long; for example a 4000x3000 plane plus two 2000x1500 planes need
                // 18000000 bytes.
                need += picture.widths[plane] * (long) picture.heights[plane];
            }
            pictureMemory = out.readParcelable(SharedMemory.class.getClassLoader(), SharedMemory.class);
            // The region may be larger than the planes need, and bytes after the last plane are
            // ignored; a smaller region throws.
            if (pictureMemory == null || need > pictureMemory.getSize())
                throw new IllegalStateException("picture missing");

            // The planes lie one after another in the returned region.
            ByteBuffer readable = pictureMemory.mapReadOnly();
            for (int plane = 0; plane < planes; plane++) {
                // Relative get advances the buffer position, so each plane starts where the
                // previous one ended.
                picture.planes[plane] = new byte[picture.widths[plane] * picture.heights[plane]];
                readable.get(picture.planes[plane]);
            }
            SharedMemory.unmap(readable);
            return picture;
        } catch (DeadObjectException dead) {
            HeifDecoder.lastProblem = "sandbox stopped";
            synchronized (lock) {
                binder = null; // the link is gone; the next picture reconnects
            }
            return null;
        } catch (Exception | OutOfMemoryError failure) {
            HeifDecoder.lastProblem = "sandbox: " + failure;
            return null;
        } finally {
            // Runs on every path, including the early returns, so both parcels go back to the pool
            // and both regions are closed.
            in.recycle();
            out.recycle();
            if (streamMemory != null) streamMemory.close();
            if (pictureMemory != null) pictureMemory.close();
        }
    }

    /** The service's binder, connecting if needed; null when the sandbox can't be started. Only ever
     *  called off the main thread. */
    private static IBinder connect() {
        // The volatile field is read once so the null check and the later use see the same value.
        Context context = app;
        if (context == null) {
            HeifDecoder.lastProblem = "sandbox not set up";
            return null;
        }
        // The latch wait below would block the UI thread, so main-thread callers are refused.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            HeifDecoder.lastProblem = "sandbox called on the main thread";
            return null;
        }
        CountDownLatch ready;
        synchronized (lock) {
            ready = connection != null ? pending : null;
        }
        // A binding that hasn't answered yet is another thread's: wait on it rather than unbind it.
        if (ready == null || ready.getCount() == 0) synchronized (lock) {
            // A binder whose process died is dropped, and its stale connection is unbound before
            // binding again.
            if (binder != null && binder.isBinderAlive()) return binder;
            binder = null; // known dead; find out for ourselves
            if (connection != null) {
                try {
                    context.unbindService(connection);
                } catch (Exception ignored) {
                    // already gone
                }
                connection = null;
            }
            // A fresh latch per attempt, captured by this connection's callbacks, so an old
            // binding's callbacks count down a latch nobody waits on.
            CountDownLatch fresh = new CountDownLatch(1);
            ready = fresh;
            ServiceConnection link = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    synchronized (lock) {
                        binder = service;
                    }
                    fresh.countDown();
                }

                // Does not count down: the binding stays in place and the system may call
                // onServiceConnected again when the service restarts.
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    synchronized (lock) {
                        binder = null;
                    }
                }

                // Releases the wait with binder null, so connect returns null for this picture.
                @Override
                public void onBindingDied(ComponentName name) {
                    synchronized (lock) {
                        binder = null;
                    }
                    fresh.countDown();
                }

                // The service returned no binder from onBind; binder stays null and the wait ends
                // at once.
                @Override
                public void onNullBinding(ComponentName name) {
                    fresh.countDown();
                }
            };
            Intent intent = new Intent(context, HevcDecoderService.class);
            // A false result stores no connection, so the next picture tries to bind again.
            if (!context.bindService(intent, link, Context.BIND_AUTO_CREATE)) {
                HeifDecoder.lastProblem = "sandbox wouldn't start";
                return null;
            }
            // Remembered so a later reconnect can unbind it.
            connection = link;
            pending = ready;
        }
        // Wait a bounded time for the service, then give up on the picture rather than the thread.
        try {
            // Waits outside the lock, because the callbacks must take the lock to publish the
            // binder.
            if (!ready.await(8, TimeUnit.SECONDS)) {
                HeifDecoder.lastProblem = "sandbox didn't start in time";
                // So the next picture binds afresh instead of waiting on this binding again.
                synchronized (lock) {
                    if (pending == ready) pending = null;
                }
                return null;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; lastProblem is left unchanged on this
            // path.
            Thread.currentThread().interrupt();
            return null;
        }
        synchronized (lock) {
            // Still null after onBindingDied, onNullBinding or a disconnect that came before this
            // read.
            return binder;
        }
    }
}
