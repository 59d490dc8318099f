/*
 * Lets a background thread start an activity and wait for its result. startActivityForResult
 * registers a Request under a fresh lock number, puts that number in the Intent, starts the
 * activity and blocks on the request's latch. The activity, holding the same Intent, finds the
 * request through the LOCK extra: it reads the input with getIncomingData, marks the request with
 * setInitialized, and releases the waiter with setResult. The request leaves the shared map when
 * the wait ends, so later lookups with that Intent return null.
 */
package com.dorrotro.android.client.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts an activity from a background thread and blocks that thread until the activity hands a
 * result back with setResult. The started Intent carries the int extra "LOCK" that names the
 * waiting request.
 */
public class ActivityStarter {
    private static final String TAG = ActivityStarter.class.getSimpleName();
    private static final String LOCK = "LOCK";
    /**
     * Starts at 1 and only counts up, so lock numbers stay distinct until the counter wraps past
     * Integer.MAX_VALUE.
     */
    private static final AtomicInteger sNextLock = new AtomicInteger(1);
    private static final Map<Integer, Request> sRequests = new ConcurrentHashMap<Integer, Request>();

    private static class Request {
        final Object inData;
        volatile Object result;
        volatile boolean initialized;
        final CountDownLatch done = new CountDownLatch(1);

        Request(Object inData) {
            this.inData = inData;
        }
    }

    private static Request get(Intent intent) {
        if (intent == null || !intent.hasExtra(LOCK)) {
            return null;
        }
        // The 0 default is never used, because hasExtra was already checked.
        return sRequests.get(intent.getIntExtra(LOCK, 0));
    }

    public static Object startActivityForResult(Context context, Intent intent, Object inData, int requestCode) {
        int lock = sNextLock.getAndIncrement();
        Request request = new Request(inData);
        sRequests.put(lock, request);
        intent.putExtra(LOCK, lock);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, otherwise
        // Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            Logger.d(TAG, "Starting " + intent.getComponent() + " for LOCK " + lock + ", request " + requestCode);
            context.startActivity(intent);
            // Blocks until setResult counts the latch down; if the activity never calls it, this
            // thread waits indefinitely.
            request.done.await();
        } catch (InterruptedException e) {
            Logger.w(TAG, "Interrupted while waiting for LOCK " + lock, e);
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            Logger.e(TAG, "Failed to start activity", e);
        } finally {
            sRequests.remove(lock);
        }
        // Null after an interruption or a failed start, unless setResult already ran.
        return request.result;
    }

    /**
     * Binds the started activity to its waiting request; false when nobody waits for it.
     */
    public static boolean setActivity(Activity activity, Intent intent) {
        return get(intent) != null;
    }

    public static Object getIncomingData(Intent intent) {
        Request request = get(intent);
        return request == null ? null : request.inData;
    }

    public static void setResult(Intent intent, Object result) {
        Request request = get(intent);
        if (request != null) {
            request.result = result;
            request.done.countDown();
        }
    }

    /**
     * Boxed, so that null means no waiting request, as distinct from false.
     */
    public static Boolean isInitialized(Intent intent) {
        Request request = get(intent);
        return request == null ? null : request.initialized;
    }

    public static void setInitialized(Intent intent) {
        Request request = get(intent);
        if (request != null) {
            request.initialized = true;
        }
    }
}
