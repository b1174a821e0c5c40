/*
 * Runs a foreground Android service that obtains a hardware ID and broker credentials, opens a
 * RabbitMQ connection and hands its channel to a MessageQueueConsumer. onStartCommand calls start
 * once per service lifetime, and start chains FetchHardwareIdTask, FetchBrokerCredentialsTask and
 * StartListeningTask through the TaskRunner when the intent carries a connect code, or goes
 * straight to StartListeningTask with saved credentials otherwise. Failures go through fail, which
 * either schedules start again on the main looper with exponential back-off or ends the attempt
 * and stops the service. Progress is published through the connectionState LiveData, and the
 * connectingCancelled flag is checked between steps so a cancel halts the chain.
 */
package com.ixveza.cloudcontrol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.MutableLiveData;

import com.rabbitmq.client.AuthenticationFailureException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;
import com.ixveza.cloudcontrol.utilities.AdbUtil;
import com.ixveza.cloudcontrol.utilities.brokercommunication.BrokerMessaging;
import com.ixveza.cloudcontrol.utilities.networking.HTTPRequest;
import com.ixveza.cloudcontrol.utilities.security.SHA1Hash;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageQueueService extends Service {
    /**
     * Base URL of the web service used both for fetching broker credentials and for the revocation
     * check, overridable through a system property.
     */
    private final static String TEOS_CLOUD_BROKER_HOST = System.getProperty("cloudcontrol.broker_host", "https://broker.service.example");
    /**
     * Limits retries only for foreground starts that carry a connect code; background starts keep
     * retrying without limit (see fail).
     */
    private static final int MAX_CONNECTION_ATTEMPTS = 5;
    public static final String TAG = MessageQueueService.class.getName();
    public static final String API_VERSION = "2.3.0_dev";
    /**
     * Cleared by DisconnectTask once the broker connection has been closed.
     */
    public boolean connected = false;
    private static final String NOTIFICATION_CHANNEL_ID = "TEOS_Cloud_Control_MessageQueueService";
    /**
     * Set by cancelConnecting and reset only by the first onStartCommand; start and
     * StartListeningTask check it between steps and stop the service instead of going on.
     */
    private boolean connectingCancelled;

    private NotificationChannel notificationChannel;
    private TaskRunner taskRunner;
    private Connection connection;
    private Channel channel;
    /**
     * Exponent of the retry back-off in fail; reset to 0 on start and incremented just before each
     * retried start.
     */
    private int reconnectionAttempt = 0;
    /**
     * Kept from the first onStartCommand; its connect_code extra decides between a fresh
     * credential fetch and reuse of saved credentials.
     */
    private Intent startupIntent;
    /**
     * Makes later onStartCommand calls no-ops while running, and is checked by a pending retry so
     * a destroyed service does not reconnect.
     */
    private boolean serviceStarted = false;

    /**
     * Last posted state other than FAILED_TO_CONNECT or RECOVERING, exposed through
     * getStateBeforeFailure to tell which step was reached before a failure.
     */
    private ConnectionState stateBeforeFailure;

    /**
     * Filled by FetchBrokerCredentialsTask when the response carries an autoconnect_code; the
     * expiry is set 60 minutes after that fetch.
     */
    private String autoConnectCode = null;
    private Date autoConnectExpiry;

    public String host;

    /**
     * Written with postValue in updateConnectionState, so the TaskRunner tasks and recovery
     * listeners can update it from background threads.
     */
    public MutableLiveData<ConnectionState> connectionState;
    public MutableLiveData<ConnectionInformation> connectionInformation;
    public MutableLiveData<Date> heartbeat;

    // returns true if no connect code was passed in the startup intent
    private boolean startingInBackground() {
        return startupIntent == null || !startupIntent.hasExtra("connect_code");
    }

    /**
     * Only the first call after creation, or after onDestroy, sets up and connects;
     * START_REDELIVER_INTENT asks the system to restart the service with the last intent if it is
     * killed.
     */
    public int onStartCommand(final Intent startupIntent, int flags, int startId) {
        Log.i(getClass().getName(), "Starting message queue service");

        if (!serviceStarted) {
            serviceStarted = true;
            this.startupIntent = startupIntent;
            connectingCancelled = false;
            reconnectionAttempt = 0;
            // The service goes to the foreground before any network work starts.
            startForeground(1234, foregroundNotification());

            start();

            AdbUtil._writeableCacheDir = null;
        }
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onStartCommand, cancelConnecting and onDestroy all submit work to
        // it, and onCreate runs before any of them.
        taskRunner = new TaskRunner();

        connectionState = new MutableLiveData<>();
        connectionInformation = new MutableLiveData<>();
        heartbeat = new MutableLiveData<>();

        // connectionState holds no value yet, so the null branch in updateConnectionState always
        // posts this first state.
        updateConnectionState(ConnectionState.NOT_CONNECTED);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MessageQueueServiceBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // beforeRetry true closes channel and connection but leaves the state, the saved
        // credentials and stopSelf alone; clearing serviceStarted also stops any retry still
        // pending in fail.
        taskRunner.executeAsync(new DisconnectTask(true), null);
        serviceStarted= false;
    }

    /**
     * Called only on Android O and later, where channels exist; low importance with lights and
     * vibration off keeps the persistent notification quiet.
     */
    private void setNotificationChannel() {
        notificationChannel =
                new NotificationChannel(NOTIFICATION_CHANNEL_ID, "name", NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setDescription("description");

        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);

        NotificationManager nm =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.createNotificationChannel(notificationChannel);
        }
    }

    private Notification foregroundNotification() {
        // Channel creation is skipped on older versions and done once per service instance.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            if(notificationChannel == null){
                setNotificationChannel();
            }
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // An explicit mutability flag is required for PendingIntents on recent Android versions.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle("TEOS Cloud Control")
                .setContentText("Connected to TEOS Cloud")
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentIntent(pendingIntent)
                .build();
    }

    /**
     * Sets the flag before queueing the disconnect so steps still running see it; the plain
     * DisconnectTask posts DISCONNECTED, stops the service and forgets the saved credentials.
     */
    public void cancelConnecting() {
        connectingCancelled = true;
        taskRunner.executeAsync(new DisconnectTask(), null);
        // if we cancel connecting, let the consumer
        // thread be off
    }

    /**
     * Same as cancelConnecting, so a user disconnect also discards the saved broker credentials.
     */
    public void disconnect() {
        cancelConnecting();
    }

    /**
     * Closes the broker connection while keeping state, service and saved credentials.
     */
    public void disconnectForFailure() {
        taskRunner.executeAsync(new DisconnectTask(true), null);
    }

    /**
     * Closes the shared channel and connection fields; beforeRetry false makes it a final
     * disconnect, true only tears down the connection.
     */
    public class DisconnectTask implements Callable<Void> {

        private boolean beforeRetry;

        DisconnectTask() {
            this.beforeRetry = false;
        }

        DisconnectTask(boolean beforeRetry) {
            this.beforeRetry = beforeRetry;
        }

        @Override
        public Void call() {
            try {
                // The channel is closed before the connection that owns it.
                if(channel != null && channel.isOpen()){
                    // A channel that fails to close still lets the connection close below
                    try {
                        channel.close();
                    } catch (TimeoutException | IOException e) {
                        e.printStackTrace();
                    }
                }
                if(connection != null && connection.isOpen()){
                    connection.close();
                }

                // Reached only when closing the connection did not throw.
                connected = false;

                // A final disconnect reports DISCONNECTED and stops the service.
                if (!beforeRetry) {
                    updateConnectionState(ConnectionState.DISCONNECTED);
                    stopSelf();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            // if we not connect again, then clear credentials
            if (!beforeRetry) {
                BrokerMessaging.forgetBrokerCredentials(MessageQueueService.this);
            }

            return null;
        }
    }

    /**
     * Picks the connect path from the startup intent; every path first checks connectingCancelled
     * so a cancel during a retry wait ends the service.
     */
    private void start() {
        if (connectingCancelled) {
            // return if the user
            // cancelled the connection
            stopSelf();
            return;
        }
        updateConnectionState(ConnectionState.RETRIEVING_HARDWARE_ID);

        // Each step runs on the TaskRunner and the next one is started from the previous step's
        // callback.
        if (startupIntent.hasExtra("connect_code")) {
            final String connectCode = startupIntent.getStringExtra("connect_code");

            taskRunner.executeAsync(new FetchHardwareIdTask(), hwId -> {
                // FetchHardwareIdTask returns null only when the local system-information request
                // answered with no response.
                if (hwId != null) {
                    updateConnectionState(ConnectionState.RETRIEVING_BROKER_CREDENTIALS);
                    taskRunner.executeAsync(new FetchBrokerCredentialsTask(connectCode, hwId), brokerCredentials -> {
                        // Null means FetchBrokerCredentialsTask has already called fail(), so nothing
                        // more is done here.
                        if (brokerCredentials != null) {
                            if (connectingCancelled) {
                                // return if the user
                                // cancelled the connection
                                stopSelf();
                                return;
                            }
                            // Saved before connecting so a later background start without
                            // connect_code can reuse them.
                            BrokerMessaging.saveBrokerCredentials(brokerCredentials, MessageQueueService.this);
                            host = brokerCredentials.host;
                            taskRunner.executeAsync(new StartListeningTask(brokerCredentials, hwId), null);
                        }
                    });

                } else {
                    Log.e(TAG, "Can not connect: Hardware ID can not be fetched");
                    fail();
                }

            });
        }
        // if we do not have a connect code and
        // we are connecting in background, then
        // we can check if there are saved broker
        // credentials and connect again with these
        else if (BrokerMessaging.brokerCredentialsSaved(this)) {
            if (connectingCancelled) {
                // return if the user
                // cancelled the connection
                stopSelf();
                return;
            }
            // The hardware ID was stored by FetchHardwareIdTask during an earlier connect-code
            // start.
            BrokerCredentials brokerCredentials = BrokerMessaging.getSavedBrokerCredentials(this);
            this.host = brokerCredentials.host;
            Log.d(TAG, String.format("Connecting with credentials for %s@%s, username %s", brokerCredentials.vhost, brokerCredentials.host, brokerCredentials.username));
            String hardwareId = BrokerMessaging.getSavedHardwareId(this);
            taskRunner.executeAsync(new StartListeningTask(brokerCredentials, hardwareId), null);

        } else {
            // No retry and no state change on this path; the service just stops.
            Log.e(TAG, "Can not connect: no credentials provided or saved");
            stopSelf();
        }
    }

    /**
     * Public failure entry: retry with back-off and keep the saved credentials.
     */
    public void fail() {
        fail(false);
    }

    private void fail(boolean forgetCredentials) {
        fail(forgetCredentials, false);
    }

    /**
     * credentialsRevoked wins over everything: it posts CREDENTIALS_REVOKED, forgets credentials
     * and stops without retry; forgetCredentials alone ends with FAILED_TO_CONNECT and no retry;
     * otherwise a retry is scheduled while under the attempt limit or when starting in background.
     */
    private void fail(boolean forgetCredentials, boolean credentialsRevoked) {
        if (credentialsRevoked) {
            updateConnectionState(ConnectionState.CREDENTIALS_REVOKED);
            BrokerMessaging.forgetBrokerCredentials(this);
            stopSelf();
            return;
        }
        if(!forgetCredentials && (reconnectionAttempt < MAX_CONNECTION_ATTEMPTS || startingInBackground()) ){
            // Exponential back-off: the wait is capped at 2 minutes when
            // connecting in background and at 30 seconds otherwise. Only
            // foreground connections are limited in the number of trials.
            int maxWaitingPeriod = startingInBackground() ? 120000 : 30000;
            // Example in foreground: attempts 0 to 4 wait 1000, 2000, 4000, 8000 and 16000 ms, and
            // at attempt 5 the limit is reached and FAILED_TO_CONNECT is posted; in background 2^7
            // * 1000 = 128000 is capped to 120000 from attempt 7 on.
            double delay = Math.pow(2, reconnectionAttempt) * 1000;
            delay = Math.min(delay, maxWaitingPeriod);
            Log.e(TAG, "Failed to connect: will retry in " + delay + "ms");
            updateConnectionState(ConnectionState.WAITING_FOR_RETRY);

            // fail is called from TaskRunner tasks and callbacks, so the retry is posted to the
            // main looper to run start on the main thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                // A service destroyed in the meantime does not connect again
                if (serviceStarted) {
                    reconnectionAttempt++;
                    start();
                }
            }, (int) delay);
        } else {
            updateConnectionState(ConnectionState.FAILED_TO_CONNECT);
            // Only the forgetCredentials case clears saved credentials; running out of foreground
            // attempts keeps them.
            if (forgetCredentials) {
                BrokerMessaging.forgetBrokerCredentials(this);
            }
            stopSelf();
        }
    }

    /**
     * Posts only on a change, and records the new state as stateBeforeFailure unless it is
     * FAILED_TO_CONNECT or RECOVERING, so after a failure the last real step stays available.
     */
    public void updateConnectionState(ConnectionState newState) {
        ConnectionState oldState = connectionState.getValue();
        if (oldState == null || oldState != newState) {

            if (newState != ConnectionState.FAILED_TO_CONNECT && newState != ConnectionState.RECOVERING) {
                stateBeforeFailure = newState;
            }

            connectionState.postValue(newState);
        }
    }

    public ConnectionState getStateBeforeFailure() {
        return stateBeforeFailure;
    }

    /**
     * An expiry equal to the current time already counts as expired, because only a strictly
     * earlier current time passes the before check.
     */
    public String getAutoConnectCode() {
        // return null if no autoconnect code is available or if it has expired
        if (autoConnectExpiry == null || !Calendar.getInstance().getTime().before(autoConnectExpiry) || autoConnectCode == null)
            return null;
        return this.autoConnectCode;
    }

    /**
     * Returns the remaining lifetime of the autoconnect code as a percentage of one hour, or 0
     * when there is no valid code.
     */
    public int getPropagationTimeLeftPercentage() {
        // return 0 if no autoconnect code is available or if it has expired
        if (autoConnectExpiry == null || !Calendar.getInstance().getTime().before(autoConnectExpiry) || autoConnectCode == null)
            return 0;
        // Example: 45 minutes left gives 100 * 2,700,000 / 3,600,000 = 75; integer division makes
        // 30 seconds left give 0.
        long duration = autoConnectExpiry.getTime() - Calendar.getInstance().getTime().getTime();
        return (int) (100 * duration / (60*60*1000));
    }

    /**
     * Returns the saved hardware ID if present; otherwise asks a local HTTP endpoint for system
     * information and hashes serial, model and generation with SHA-1, and on any exception falls
     * back to the SHA-1 of a random UUID, saving the result in both cases so later starts reuse
     * it.
     */
    class FetchHardwareIdTask implements Callable<String> {
        @Override
        public String call() {
            String hardwareId = BrokerMessaging.getSavedHardwareId(MessageQueueService.this);
            if (hardwareId != null) {
                return hardwareId;
            } else {
                try {
                    String response = HTTPRequest.httpRequest("http://127.0.0.1/sony/system",
                            "POST","{ \"method\": \"getSystemInformation\", \"id\": 33, \"params\": [], \"version\": \"1.0\" }");

                    if (response != null) {
                        JSONObject json = new JSONObject(response);
                        // Only the first element of the result array is used.
                        json = json.getJSONArray("result").getJSONObject(0);

                        String hwId = SHA1Hash.sha1Hash(json.getString("serial") + json.getString("model") + json.getString("generation"));

                        BrokerMessaging.saveHardwareId(hwId, MessageQueueService.this);
                        return hwId;
                    }
                    return null;
                } catch (Exception e) {
                    // Fall back to a random hardware ID below
                }
            }

            // Reached only after an exception in the local request or in parsing its JSON.
            hardwareId = SHA1Hash.sha1Hash(UUID.randomUUID().toString());
            BrokerMessaging.saveHardwareId(hardwareId, MessageQueueService.this);
            return hardwareId;
        }
    }

    /**
     * Fetches broker credentials for a connect code and hardware ID; on any error it calls fail
     * itself and returns null, which start's callback treats as already handled.
     */
    class FetchBrokerCredentialsTask implements Callable<BrokerCredentials> {

        private final String connectCode;
        private final String hardwareId;

        FetchBrokerCredentialsTask(String connectCode, String hardwareId) {
            this.connectCode = connectCode;
            this.hardwareId = hardwareId;
        }

        @Override
        public BrokerCredentials call() {
            try {
                String response = HTTPRequest.httpRequest(String.format("%s/brokercredential?connectionCode=%s&hardwareId=%s", TEOS_CLOUD_BROKER_HOST, connectCode, hardwareId), "GET", null);

                JSONObject json = new JSONObject(response);
                // A false success is turned into a JSONException carrying the service's error and
                // reason, so it reaches the generic catch below and its message text decides
                // whether the credentials are forgotten.
                if (json.getBoolean("success")) {
                    String brokerHost = json.getString("broker_host");
                    int brokerPort = json.getInt("broker_port");
                    String brokerUsername = json.getString("broker_username");
                    String brokerVhost = json.getString("broker_vhost");
                    String brokerPassword = json.getString("broker_password");

                    String teosManageHost = null;

                    // The TEOS Manage host is optional
                    try {
                        teosManageHost = json.getString("teos_manage_host");
                    } catch (JSONException e) {
                        // Do nothing (stays null)
                    }

                    // The autoconnect code is optional
                    try {
                        autoConnectCode = json.getString("autoconnect_code");
                        // in case of nulls, the string instead of the nullptr becomes saved
                        autoConnectCode = autoConnectCode.equals("null") ? null: autoConnectCode;
                        Calendar calendar = Calendar.getInstance();
                        // The expiry is set whenever the key exists, also when the code turned out
                        // to be null.
                        calendar.add(Calendar.MINUTE, 60);
                        autoConnectExpiry = calendar.getTime();
                    } catch (JSONException ignored) { }

                    return new BrokerCredentials(brokerHost, brokerPort, brokerVhost, brokerUsername, brokerPassword, teosManageHost);
                } else {
                    String errorMessage = "unknown error";
                    try {
                        errorMessage = json.getString("error");
                        errorMessage += "\n\n" + json.getString("reason");
                    } catch (Exception ignored) {
                    }
                    throw new JSONException("Could not fetch broker credentials: " + errorMessage);
                }
            } catch (IOException e) {
                // Network errors retry with back-off and keep the saved credentials.
                e.printStackTrace();

                /* Network error: retry later
                 */
                fail();
            } catch (Exception e) {
                e.printStackTrace();

                /* Forget the credentials if the broker rejected the request
                 * or the connect code is invalid or expired
                 */
                boolean credentialsRevoked = e.getMessage() != null &&
                        (e.getMessage().contains("Broker web service rejected the request") ||
                        e.getMessage().contains("Invalid or expired connection code"));
                // The flag goes in as forgetCredentials: a matching message forgets the
                // credentials and ends with FAILED_TO_CONNECT without retry, while any other error
                // retries.
                fail(credentialsRevoked);
            }
            return null;
        }
    }

    /**
     * Copies the credential fields at construction; the validation exceptions in startListening
     * leave call to the TaskRunner instead of going through fail.
     */
    class StartListeningTask implements Callable<Void> {
        private final String host;
        private final int port;
        private final String username;
        private final String password;
        private final String vhost;
        private final String hardwareId;

        StartListeningTask(BrokerCredentials brokerCredentials, String hardwareId) {
            this.host = brokerCredentials.host;
            this.port = brokerCredentials.port;
            this.vhost = brokerCredentials.vhost;
            this.username = brokerCredentials.username;
            this.password = brokerCredentials.password;
            this.hardwareId = hardwareId;
        }

        @Override
        public Void call() throws Exception {
            startListening();
            return null;
        }

        /**
         * Check whether broker credentials have been revoked
         * @param username The broker username of the credentials
         * @return True if and only credentials have been revoked
         */
        private boolean credentialsRevoked(String username) {
            // Any network or parse error, or an unsuccessful answer, yields false.
            boolean revoked = false;
            try {
                String response = HTTPRequest.httpRequest(TEOS_CLOUD_BROKER_HOST + "/brokercredential/isrevoked" + "?username=" + username, "GET", null);
                JSONObject json = new JSONObject(response);
                if (json.getBoolean("success")) {
                    revoked = json.getBoolean("revoked");
                }
            } catch (Exception e) {
                /* If the answer can not be determined, the
                 * credentials are treated as not revoked
                 */
            }
            return revoked;
        }

        private void startListening() throws Exception {
            if (host == null) {
                throw new Exception("Invalid host");
            }
            if (port == 0) {
                throw new Exception("Invalid port");
            }
            if (username == null || password == null) {
                throw new Exception("Invalid credentials");
            }

            updateConnectionState(ConnectionState.CONNECTING_TO_BROKER);

            if (connectingCancelled) {
                // return if the user
                // cancelled the connection
                stopSelf();
                return;
            }

            ConnectionFactory factory = new ConnectionFactory();

            factory.setConnectionTimeout(5000);
            factory.setHost(host);
            factory.setPort(port);
            // An empty or "/" vhost leaves the factory's default virtual host.
            if (vhost != null && vhost.length() > 0 && !vhost.equals("/")) {
                factory.setVirtualHost(vhost);
            }

            // TLS is used only on the library's default AMQP-over-SSL port (5671); any other port
            // connects unencrypted.
            if (port == ConnectionFactory.DEFAULT_AMQP_OVER_SSL_PORT) {
                factory.useSslProtocol(SSLContext.getDefault());
            }
            factory.setUsername(username);
            factory.setPassword(password);

            // Heartbeat every 15 seconds
            factory.setRequestedHeartbeat(15);

            // Automatically recover connections
            factory.setAutomaticRecoveryEnabled(true);

            try {
                // Stored in the shared field so DisconnectTask can close it later.
                connection = factory.newConnection();

                ((Recoverable)connection).addRecoveryListener(new RecoveryListener() {
                    @Override
                    public void handleRecovery(Recoverable recoverable) {
                        updateConnectionState(ConnectionState.CONNECTED);
                    }

                    @Override
                    public void handleRecoveryStarted(Recoverable recoverable) {
                        updateConnectionState(ConnectionState.RECOVERING);
                    }
                });

                channel = connection.createChannel();
                MessageQueueConsumer consumer = new MessageQueueConsumer(MessageQueueService.this, channel);

                updateConnectionState(ConnectionState.REQUESTING_IDENTITY);

                // The open connection is closed here before stopping, since this check comes after
                // it was created.
                if (connectingCancelled) {
                    // return if the user
                    // cancelled the connection
                    connection.close();
                    stopSelf();
                    return;
                }

                consumer.requestIdentity(hardwareId);

            } catch (AuthenticationFailureException e) {
                // Authentication failed: forget the credentials and
                // report whether they have been revoked
                e.printStackTrace();
                // Bad credentials never retry: the revocation check decides between
                // CREDENTIALS_REVOKED and FAILED_TO_CONNECT, and the credentials are forgotten in
                // both cases.
                fail(true, credentialsRevoked(username));
            } catch (IOException | TimeoutException e) {
                e.printStackTrace();
                // A connection opened before the failure is not left behind for the retry
                if (connection != null) {
                    // abort closes without throwing, so the retry path cannot fail here.
                    connection.abort();
                }
                fail();
            }
        }
    }

    class MessageQueueServiceBinder extends Binder {
        MessageQueueService getService() {
            return MessageQueueService.this;
        }
    }

    /**
     * Plain holder of the values published through the connectionInformation LiveData.
     */
    static class ConnectionInformation {
        String host;
        String teosManageVersion;
        String deviceName;
        List<String> deviceGroupNames;
        List<String> delegatedDeviceNames;

        ConnectionInformation(String host, String teosManageVersion, String deviceName, List<String> deviceGroupNames, List<String> delegatedDeviceNames) {
            this.host = host;
            this.teosManageVersion = teosManageVersion;
            this.deviceName = deviceName;
            this.deviceGroupNames = deviceGroupNames;
            this.delegatedDeviceNames = delegatedDeviceNames;
        }
    }

    /**
     * startListening rejects a null host, username or password and a port of 0; teosManageHost may
     * be null when the service did not send it.
     */
    public static class BrokerCredentials {
        public String host;
        public int port;
        public String vhost;
        public String username;
        public String password;
        public String teosManageHost;

        public BrokerCredentials(String host, int port, String vhost, String username, String password, String teosManageHost) {
            this.host = host;
            this.port = port;
            this.vhost = vhost;
            this.username = username;
            this.password = password;
            this.teosManageHost = teosManageHost;
        }
    }

    /**
     * The first five states are posted in start's connect order; FAILED_TO_CONNECT and RECOVERING
     * are never stored as stateBeforeFailure.
     */
    public enum ConnectionState {
        NOT_CONNECTED, RETRIEVING_HARDWARE_ID, RETRIEVING_BROKER_CREDENTIALS, CONNECTING_TO_BROKER,
        REQUESTING_IDENTITY, WAITING_FOR_IDENTITY, INITIALIZING_QUEUES, CONNECTED,
        FAILED_TO_CONNECT, WAITING_FOR_RETRY, DISCONNECTED, CREDENTIALS_REVOKED, RECOVERING
    }
}
