package com.ixveza.cloudcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves to its caller: it runs the main looper in real time,
 * creates MessageQueueService for binding as BIND_AUTO_CREATE does, delivers the start commands
 * the app sends, and lets a service go once it has stopped itself and nothing is bound to it.
 */
final class AndroidHost {
    private static final long STEP_MILLIS = 20;

    private final Application application = RuntimeEnvironment.getApplication();
    private ServiceController<MessageQueueService> service;
    private ActivityController<MainActivity> activity;
    private int startId = 0;
    private long lastStep = System.currentTimeMillis();

    AndroidHost() {
        createService();
    }

    private void createService() {
        service = Robolectric.buildService(MessageQueueService.class).create();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, MessageQueueService.class), service.get().onBind(null));
    }

    MainActivity open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        return activity.get();
    }

    MainActivity activity() {
        return activity.get();
    }

    MessageQueueService service() {
        return service.get();
    }

    /**
     * Types the digits into the code field and presses Connect, if it is enabled.
     *
     * @return Whether Connect was enabled
     */
    boolean type(String digits) {
        EditText code = activity.get().findViewById(R.id.connect_code);
        code.setText("");
        for (char digit : digits.toCharArray()) {
            code.append(String.valueOf(digit));
        }
        android.widget.Button connect = activity.get().findViewById(R.id.connect_button);
        if (connect.isEnabled()) {
            connect.performClick();
        }
        return connect.isEnabled();
    }

    /**
     * Connects with the good code of stubs/broker/codes.json.
     */
    void connect() throws InterruptedException {
        if (!type("111122223333") || !runUntil(this::connected, 30000)) {
            throw new AssertionError("Not connected: " + progressText());
        }
    }

    /**
     * @return The text under the connection progress bar
     */
    String progressText() {
        return ((TextView) activity.get().findViewById(R.id.connection_progress_text)).getText().toString();
    }

    boolean connected() {
        return service.get().connectionState.getValue() == MessageQueueService.ConnectionState.CONNECTED;
    }

    /**
     * One step of the host: the main looper catches up with the real time, then started services
     * get their start commands.
     */
    void step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastStep)));
        lastStep = now;
        Intent started;
        while ((started = shadowOf(application).getNextStartedService()) != null) {
            service.withIntent(started).startCommand(0, ++startId);
        }
        if (shadowOf(service.get()).isStoppedBySelf() && shadowOf(application).getBoundServiceConnections().isEmpty()) {
            service.destroy();
            createService();
        }
    }

    /**
     * Runs the host until the condition holds or the time is up.
     *
     * @return Whether the condition holds
     */
    boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(STEP_MILLIS);
        }
    }

    void run(long millis) throws InterruptedException {
        runUntil(() -> false, millis);
    }

    /**
     * Closes the app as a reboot would: the Activity and the Service are destroyed.
     */
    void close() {
        if (activity != null) {
            activity.pause().stop().destroy();
            activity = null;
        }
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        createService();
    }
}
