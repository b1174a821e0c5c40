package com.ixveza.cloudcontrol;

import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The launcher: it stands in for the Android host of the app. It opens the connect screen under
 * Robolectric, keeps the main looper running in real time, prints the screen's text whenever it
 * changes, and reads the user's hands from standard input, one line each:
 * a line of digits is typed into the code field, followed by a press on Connect;
 * "cancel" presses Cancel; "restart" closes the app as a reboot would and opens it again;
 * "quit" ends.
 */
public class AppLauncher {

    public static void main(String[] args) {
        // The broker web service stand-in on this machine, unless another address is given
        System.setProperty("cloudcontrol.broker_host", System.getProperty("cloudcontrol.broker_host", "http://127.0.0.1:8181"));
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        boolean ok = JUnitCore.runClasses(Session.class).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            BlockingQueue<String> input = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        input.add(line.trim());
                    }
                } catch (IOException ignored) {
                }
                input.add("quit");
            });
            reader.setDaemon(true);
            reader.start();

            AndroidHost host = new AndroidHost();
            MainActivity activity = host.open();
            String shown = "";
            while (true) {
                host.step();
                String screen = screen(activity);
                if (!screen.equals(shown)) {
                    System.out.println(screen);
                    shown = screen;
                }
                String line = input.poll(50, TimeUnit.MILLISECONDS);
                if (line == null || line.isEmpty()) {
                    continue;
                }
                if (line.equals("quit")) {
                    break;
                } else if (line.equals("cancel")) {
                    activity.findViewById(R.id.cancel_button).performClick();
                } else if (line.equals("restart")) {
                    host.close();
                    activity = host.open();
                } else if (line.matches("\\d+")) {
                    if (!host.type(line)) {
                        System.out.println("Connect is not enabled for " + line);
                    }
                } else {
                    System.out.println("Type a code's digits, cancel, restart or quit");
                }
            }
            host.close();
        }

        private static String screen(MainActivity activity) {
            EditText code = activity.findViewById(R.id.connect_code);
            ProgressBar progress = activity.findViewById(R.id.connection_progress);
            TextView progressText = activity.findViewById(R.id.connection_progress_text);
            TextView information = activity.findViewById(R.id.connection_information);
            ProgressBar propagation = activity.findViewById(R.id.propagation_progress);
            return "---- screen ----\n"
                    + "code: " + code.getText() + (activity.findViewById(R.id.connect_button).isEnabled() ? "  [Connect]" : "") + "\n"
                    + "progress: " + progress.getProgress() + "% " + progressText.getText() + "\n"
                    + (information.getText().length() > 0 ? information.getText() + "\n" : "")
                    + "propagation: " + propagation.getProgress() + "%";
        }
    }
}
