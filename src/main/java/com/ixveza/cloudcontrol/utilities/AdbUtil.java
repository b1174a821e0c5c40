package com.ixveza.cloudcontrol.utilities;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.tananaev.adblib.AdbConnection;
import com.tananaev.adblib.AdbCrypto;
import com.tananaev.adblib.AdbStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's ADB client for its own device's adbd over TCP. Shell commands can be run at once on a
 * connection from createConnection, or queued with enqueueCommand to run one at a time on a worker.
 */
public class AdbUtil {
    private static final String TAG = "AdbUtil";
    private static final int ADB_PORT = 5555;
    private static final long CONNECT_TIMEOUT_SECONDS = 10;

    /**
     * The folder found by writeableCacheDir, kept until it is reset to null.
     */
    public static String _writeableCacheDir;

    private static AdbCrypto crypto;
    private static final Object cryptoLock = new Object();
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final Map<Integer, AdbCommand> commands = new ConcurrentHashMap<>();
    private static final AtomicInteger nextCommandId = new AtomicInteger();

    private AdbUtil() { }

    /**
     * A queued shell command and the output it gave.
     */
    public static class AdbCommand {
        private final int id;
        private final String command;
        private final ByteArrayOutputStream output = new ByteArrayOutputStream();
        private final CountDownLatch done = new CountDownLatch(1);

        AdbCommand(int id, String command) {
            this.id = id;
            this.command = command;
        }

        public int getId() {
            return id;
        }

        public synchronized byte[] getOutput() {
            return output.toByteArray();
        }
    }

    /**
     * The key pair is made once and kept in the app's files folder, so a device that accepted it
     * once accepts it again.
     */
    private static AdbCrypto crypto(Context context) throws IOException {
        // A lock of its own: writeableCacheDir holds the class's lock while the worker connects
        synchronized (cryptoLock) {
            if (crypto != null) {
                return crypto;
            }
            File privateKey = new File(context.getFilesDir(), "adbkey");
            File publicKey = new File(context.getFilesDir(), "adbkey.pub");
            try {
                if (privateKey.exists() && publicKey.exists()) {
                    crypto = AdbCrypto.loadAdbKeyPair(data -> Base64.encodeToString(data, Base64.NO_WRAP), privateKey, publicKey);
                } else {
                    crypto = AdbCrypto.generateAdbKeyPair(data -> Base64.encodeToString(data, Base64.NO_WRAP));
                    crypto.saveAdbKeyPair(privateKey, publicKey);
                }
            } catch (GeneralSecurityException e) {
                throw new IOException("Could not create the ADB key pair", e);
            }
            return crypto;
        }
    }

    /**
     * @return A connected, authenticated ADB connection to host:5555
     */
    public static AdbConnection createConnection(String host, Context context) throws IOException, InterruptedException {
        Socket socket = new Socket(host, ADB_PORT);
        AdbConnection connection = AdbConnection.create(socket, crypto(context));
        if (!connection.connect(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS, false)) {
            connection.close();
            throw new IOException("ADB connection to " + host + " timed out");
        }
        return connection;
    }

    /**
     * Reads a shell stream until the device closes it.
     */
    public static byte[] readAll(AdbStream stream) throws InterruptedException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            while (!stream.isClosed()) {
                byte[] data = stream.read();
                if (data != null) {
                    output.write(data);
                }
            }
        } catch (IOException e) {
            // The device closed the stream while the read waited
        }
        return output.toByteArray();
    }

    /**
     * Runs a shell command on host's adbd and waits for its output.
     */
    public static byte[] shell(String host, String command, Context context) throws IOException, InterruptedException {
        try (AdbConnection connection = createConnection(host, context)) {
            return readAll(connection.open("shell:" + command));
        }
    }

    /**
     * Queues a shell command for the worker, which runs it on the own device and tries again up
     * to tries times when the connection fails.
     */
    public static AdbCommand enqueueCommand(String command, int tries, Context context) {
        AdbCommand adbCommand = new AdbCommand(nextCommandId.incrementAndGet(), command);
        commands.put(adbCommand.getId(), adbCommand);
        worker.execute(() -> {
            try {
                for (int attempt = 1; attempt <= tries; attempt++) {
                    try {
                        byte[] output = shell("127.0.0.1", adbCommand.command, context);
                        synchronized (adbCommand) {
                            adbCommand.output.write(output);
                        }
                        break;
                    } catch (IOException e) {
                        Log.e(TAG, "ADB command failed, attempt " + attempt + ": " + e.getMessage());
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                adbCommand.done.countDown();
            }
        });
        return adbCommand;
    }

    /**
     * Blocks until the queued command is done or the time is up.
     */
    public static void waitForAdbCommand(int id, long timeoutMillis) {
        AdbCommand adbCommand = commands.get(id);
        if (adbCommand == null) {
            return;
        }
        try {
            adbCommand.done.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            commands.remove(id);
        }
    }

    /**
     * Finds, once, a folder that this app can write and the ADB shell can read: a probe file is
     * written to each candidate and read back through the shell.
     *
     * @return The folder's path, or null when there is none
     */
    public static synchronized String writeableCacheDir(Context context) {
        if (_writeableCacheDir != null) {
            return _writeableCacheDir;
        }
        File[] candidates = {context.getExternalCacheDir(), context.getExternalFilesDir(null), context.getCacheDir()};
        for (File folder : candidates) {
            if (folder == null || !(folder.isDirectory() || folder.mkdirs())) {
                continue;
            }
            File probe = new File(folder, "adb_probe");
            String token = UUID.randomUUID().toString();
            try (FileOutputStream out = new FileOutputStream(probe)) {
                out.write(token.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                continue;
            }
            AdbCommand read = enqueueCommand("cat " + probe.getAbsolutePath(), 1, context);
            waitForAdbCommand(read.getId(), 15 * 1000L);
            probe.delete();
            if (new String(read.getOutput(), StandardCharsets.UTF_8).contains(token)) {
                _writeableCacheDir = folder.getAbsolutePath();
                return _writeableCacheDir;
            }
        }
        return null;
    }
}
