package com.ixveza.cloudcontrol;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * TaskRunner is a utility class for executing callable tasks.
 * It can execute a specified Callable object. Optionally, after the computation
 * is finished, it can notify a Callback object with the computed result.
 * Ensures that the Callback is executed on the UI Thread
 */
public class TaskRunner {
    /**
     * There is one worker thread, so tasks run one at a time in submission order. Delayed tasks
     * wait behind a running task.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Posting through the main looper puts callbacks on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Executes the specified Callable task asynchronously.
     *
     * @param callable The Callable task to execute.
     * @param callback An optional Callback to notify with the result upon completion.
     * @param <T>      The type of the result returned by the Callable task.
     */
    public <T> void executeAsync(Callable<T> callable, Callback<T> callback) {
        // If the callable throws, the exception is printed and the callback gets null, as for a
        // failed result.
        executor.execute(() -> {
            try {
                T result = callable.call();
                if (callback != null) {
                    // The result is posted as it is, including null.
                    handler.post(() -> callback.onComplete(result));
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    handler.post(() -> callback.onComplete(null));
                }
            }
        });
    }

    /**
     * Executes the specified Callable task asynchronously after a delay.
     *
     * @param callable The Callable task to execute.
     * @param callback An optional Callback to notify with the result upon completion.
     * @param delay    The delay before the task is executed, in milliseconds.
     * @param <T>      The type of the result returned by the Callable task.
     */
    public <T> void executeAsyncDelayed(Callable<T> callable, Callback<T> callback, long delay) {
        // The delay is in milliseconds. Zero or a negative value runs the task as soon as the
        // worker is free.
        executor.schedule(() -> {
            try {
                T result = callable.call();
                if (callback != null) {
                    handler.post(() -> callback.onComplete(result));
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    handler.post(() -> callback.onComplete(null));
                }
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Functional interface for callbacks to be notified with the result
     * of the Callable task upon completion.
     *
     * @param <T> The type of the result returned by the Callable task.
     */

    public interface Callback<T> {
        void onComplete(T result);
    }
}
