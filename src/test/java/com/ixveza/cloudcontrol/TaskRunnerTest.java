/*
 * Checks that TaskRunner turns a task's exception into a null result. Two throwing tasks, one
 * immediate and one delayed by 10, share a callback that counts null results. The test then keeps
 * draining the main looper until both callbacks have run.
 */
package com.ixveza.cloudcontrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A task that throws still calls its callback back, with null, as the connection steps expect.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskRunnerTest {

    @Test
    public void failedTasksCallBackWithNull() throws InterruptedException {
        TaskRunner taskRunner = new TaskRunner();
        AtomicInteger nullResults = new AtomicInteger();
        TaskRunner.Callback<String> callback = result -> {
            if (result == null) {
                nullResults.incrementAndGet();
            }
        };
        taskRunner.executeAsync(() -> {
            throw new IOException("network failure");
        }, callback);
        taskRunner.executeAsyncDelayed(() -> {
            throw new IOException("network failure");
        }, callback, 10);

        long end = System.currentTimeMillis() + 5000;
        while (nullResults.get() < 2 && System.currentTimeMillis() < end) {
            // Robolectric does not run posted main-thread work by itself, so each pass sleeps
            // briefly and then idles the main looper to run callbacks already posted.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly two: one null callback per failed task, none missing and none repeated.
        assertTrue(nullResults.get() == 2);
    }
}
