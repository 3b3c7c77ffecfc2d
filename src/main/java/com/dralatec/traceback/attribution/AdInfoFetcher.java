/*
 * Fetches an advertising ID and a limit-ad-tracking flag by binding to a system service over the
 * Android binder, and must run off the main thread. fetchAdInfo first checks that a package is
 * installed, then binds with a BlockingServiceConnection. It blocks until that connection's
 * callback hands over the service binder, then wraps the binder in an IdServiceProxy and makes two
 * synchronous transactions. The results go into an AdInfo, and the service is unbound on every
 * path after a bind attempt. Package names, actions and interface tokens are built at run time by
 * two table-based decode methods.
 */
package com.dralatec.traceback.attribution;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.LinkedBlockingQueue;

public final class AdInfoFetcher {

    /**
     * Holds the two values fetchAdInfo reads; the no-argument constructor leaves the ID null and
     * the flag false.
     */
    public static final class AdInfo {
        private String advertisingId;
        private boolean limitAdTracking;

        AdInfo(String advertisingId, boolean limitAdTracking) {
            this.advertisingId = advertisingId;
            this.limitAdTracking = limitAdTracking;
        }

        public final String getAdvertisingId() {
            return advertisingId;
        }

        public AdInfo() {
        }
    }

    public static AdInfo fetchAdInfo(Context context) throws Exception {
        // Service connection callbacks arrive on the main thread, so blocking there in
        // waitForBinder would wait forever; the call is refused up front instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException(decodeString("").intern());
        }
        try {
            PackageManager pm = context.getPackageManager();
            // getPackageInfo throws NameNotFoundException when the package is absent, so the
            // method fails before any bind; the catch rethrows it unchanged.
            pm.getPackageInfo(decodeString("").intern(), 0);
        } catch (Exception e) {
            throw e;
        }

        AdInfoFetcher.BlockingServiceConnection conn = new AdInfoFetcher.BlockingServiceConnection();
        Intent intent = new Intent(decodeString("").intern());
        intent.setPackage(decodeString("").intern());
        // BIND_AUTO_CREATE starts the service if it is not running; a false return means no
        // connection will ever be delivered.
        if (context.getApplicationContext().bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
            try {
                // waitForBinder has no timeout, so this line blocks until onServiceConnected
                // supplies a binder or the thread is interrupted.
                AdInfoFetcher.IdServiceProxy service = new AdInfoFetcher.IdServiceProxy(conn.waitForBinder());
                return new AdInfo(service.getAdvertisingId(), service.isLimitAdTrackingEnabled());
            } finally {
                // Unbinding in finally releases the connection whether the transactions succeed or
                // throw.
                context.getApplicationContext().unbindService(conn);
            }
        } else {
            // The connection is released even though binding failed, before the IOException
            // reports the failure.
            context.getApplicationContext().unbindService(conn);
            throw new IOException(decodeString("").intern());
        }
    }

    /**
     * Each call writes an interface token, transacts with a fixed code, lets readException rethrow
     * any remote error, and only then reads the result.
     */
    static final class IdServiceProxy implements IInterface {
        private static char[] TABLE = {};
        private static int OFFSET = 82;
        private static boolean useSwitchA = true;
        private static boolean useSwitchB = true;
        private static int stateA = 0;
        private static int stateB = 1;

        private IBinder binder;
        public IdServiceProxy(IBinder binder) {this.binder = binder;}

        @Override
        public final IBinder asBinder() {
            return binder;
        }

        public final String getAdvertisingId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            String advertisingId;
            try {
                data.writeInterfaceToken(decodeToken("").intern());
                // Flags 0 make this a synchronous call, so the reply is filled when transact
                // returns.
                this.binder.transact(1, data, reply, 0);
                reply.readException();
                advertisingId = reply.readString();
            } finally {
                // Both parcels come from a shared pool and are recycled in finally, even when
                // transact throws.
                reply.recycle();
                data.recycle();
            }
            return advertisingId;
        }

        public final boolean isLimitAdTrackingEnabled() throws RemoteException {
            boolean limitAdTracking = false;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(decodeToken("").intern());
                // An int argument of 1 is sent after the token for transaction code 2.
                data.writeInt(1);
                this.binder.transact(2, data, reply, 0);
                reply.readException();
                // Any nonzero reply int means tracking is limited; 0 keeps the default false.
                if (reply.readInt() != 0) {
                    stateA = (stateB + 47) % 128;
                    limitAdTracking = true;
                }
            } finally {
                reply.recycle();
                data.recycle();
            }
            stateB = (stateA + 77) % 128;
            return limitAdTracking;
        }

        // Decodes the string by reading its bytes in reverse order and mapping them through the table.
        private static String decodeToken(String raw) {
            byte[] tmp;
            try {
                // An unsupported charset raises a checked exception, which rethrowUnchecked passes
                // on without wrapping.
                tmp = raw.getBytes("");
            } catch (UnsupportedEncodingException e) {
                throw rethrowUnchecked(e);
            }
            char[] table = TABLE;
            int offset = OFFSET;
            // The flags are never reassigned in the shown code, so with both true only this first
            // branch runs.
            if (useSwitchB) {
                stateB = (stateA + 67) % 128;
                int size = tmp.length;
                char[] buffer = new char[size];
                for (int i = 0; i < size; i++) {
                    // With size 3, i = 0 reads tmp[2], and a byte b selects table[b + 127]; for b
                    // = 0 the output char is table[127] - 82.
                    buffer[i] = (char) (table[tmp[size - 1 - i] + 127] - offset);
                }
                return new String(buffer);
            } else if (useSwitchA) {
                // Fallback path has no source data and fails on the null array.
                stateA = (stateB + 47) % 128;
                int size = ((Object[]) null).length;
                char[] buffer = new char[size];
                for (int i = 0; i < size; i++) {
                    buffer[i] = (char) (table[((char[]) null)[size - 1 - i] - 127] - offset);
                }
                return new String(buffer);
            } else {
                // Fallback path has no source data and fails on the null array.
                int size = ((Object[]) null).length;
                char[] buffer = new char[size];
                for (int i = 0; i < size; i++) {
                    stateB = (stateA + 67) % 128;
                    buffer[i] = (char) (table[((int[]) null)[size - 1 - i] - 127] - offset);
                }
                return new String(buffer);
            }
        }
    }

    static final class BlockingServiceConnection implements ServiceConnection {
        /**
         * Capacity 1 hands exactly one binder from the callback thread to the thread waiting in
         * waitForBinder.
         */
        private final LinkedBlockingQueue<IBinder> binderQueue;
        /**
         * Makes waitForBinder one-shot: a second call throws IllegalStateException before touching
         * the queue.
         */
        private boolean consumed;

        private BlockingServiceConnection() {
            this.consumed = false;
            binderQueue = new LinkedBlockingQueue<>(1);
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // put waits if a binder is already queued; on interrupt this binder is not queued,
                // so a waiter keeps waiting.
                this.binderQueue.put(service);
            } catch (InterruptedException e) {
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        }

        public final IBinder waitForBinder() throws InterruptedException {
            if (this.consumed) {
                throw new IllegalStateException();
            }
            this.consumed = true;
            // take removes the single queued binder, blocking until one arrives or the thread is
            // interrupted.
            return this.binderQueue.take();
        }
    }

    /**
     * These belong to decodeString and are separate from the proxy's own TABLE and OFFSET, which
     * uses 82 rather than 103.
     */
    private static char[] TABLE = {};
    private static int OFFSET = 103;

    // Decodes the string by reading its bytes in reverse order and mapping them through the table.
    private static String decodeString(String raw) {
        // Updates the outer stateA and stateB, not the proxy's fields of the same names.
        stateB = (stateA + 61) % 128;
        byte[] tmp;
        try {
            tmp = raw.getBytes("");
        } catch (UnsupportedEncodingException e) {
            throw rethrowUnchecked(e);
        }
        char[] table = TABLE;
        int offset = OFFSET;
        if (useSwitchB) {
            stateA = (stateB + 123) % 128;
            int size = tmp.length;
            char[] buffer = new char[size];
            for (int i = 0; i < size; i++) {
                stateA = (stateB + 113) % 128;
                // Same mapping as decodeToken but with offset 103: byte b at the reversed position
                // gives table[b + 127] - 103.
                buffer[i] = (char) (table[tmp[size - 1 - i] + 127] - offset);
            }
            String str = new String(buffer);
            return str;
        } else if (useSwitchA) {
            // Fallback path has no source data and fails on the null array.
            int size = ((Object[]) null).length;
            char[] buffer = new char[size];
            for (int i = 0; i < size; i++) {
                stateB = (stateA + 87) % 128;
                buffer[i] = (char) (table[((char[]) null)[size - 1 - i] - 127] - offset);
            }
            return new String(buffer);
        } else {
            // Fallback path has no source data and fails on the null array.
            int size = ((Object[]) null).length;
            char[] buffer = new char[size];
            for (int i = 0; i < size; i++) {
                buffer[i] = (char) (table[((int[]) null)[size - 1 - i] - 127] - offset);
            }
            return new String(buffer);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original checked exception propagates as is;
        // the RuntimeException return type lets callers write throw rethrowUnchecked(e).
        throw (T) thrown;
    }

    /**
     * Counters kept modulo 128 and rewritten during decoding; the shown code only writes them and
     * no result depends on them.
     */
    private static int stateA = 0;
    private static int stateB = 1;

    /**
     * Both start true, so decodeString takes its first branch.
     */
    private static boolean useSwitchA = true;
    private static boolean useSwitchB = true;
}
