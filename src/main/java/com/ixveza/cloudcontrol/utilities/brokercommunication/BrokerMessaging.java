package com.ixveza.cloudcontrol.utilities.brokercommunication;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixveza.cloudcontrol.MessageQueueService;
import com.ixveza.cloudcontrol.utilities.conversions.TimeConversion;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class has various useful messaging related functions that do not directly fit within our
 * other utility classes.
 */
public final class BrokerMessaging {

    /**
     * Single preference file shared by every getter and setter below; renaming it would leave
     * values already stored on devices unreachable.
     */
    public static final String SHARED_PREFERENCES_NAME = "com.ixveza.cloudcontrol";
    private static final String UDP_MULTICAST_HOST = "239.255.141.132";
    private static final int UDP_MULTICAST_PORT = 54954;
    public static final int ROTATION_NONE = 0;

    /**
     * Returns a boolean indicating if we have the necessary broker credentials saved on hand. This
     * isn't meant to verify the validity of the credentials or to implement a full database (e.g. no
     * salt, no symmetric encryption), it simply provides a means to know when we need to retrieve
     * broker credentials.
     *
     * @param context The android application context to be used for the retrieval (e.g. MainActivity.this)
     * @return a boolean indicating whether credentials were previously saved to the device
     */
    public static boolean brokerCredentialsSaved(@NonNull Context context){

        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        // The hardware ID is part of this check, so credentials saved without a hardware ID still
        // report false. The TEOS manage host is not checked and may be absent.
        return (
                preferences.contains("broker_host") &&
                        preferences.contains("broker_port") &&
                        preferences.contains("broker_username") &&
                        preferences.contains("broker_vhost") &&
                        preferences.contains("broker_password") &&
                        preferences.contains("hardware_id")
        );

    }

    /**
     * Commits a set of broker credentials to memory on the device for quick retrieval at later
     * instances.
     *
     * @param credentials     object containing the credentials to be saved
     * @param context The android application context to be used for the retrieval
     */
    public static void saveBrokerCredentials(@NonNull MessageQueueService.BrokerCredentials credentials, Context context){

        // The hardware ID is not written here; it is stored separately by saveHardwareId.
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor preferenceEditor = preferences.edit();

        preferenceEditor.putString("broker_host", credentials.host);

        preferenceEditor.putInt("broker_port", credentials.port);

        preferenceEditor.putString("broker_vhost", credentials.vhost);

        preferenceEditor.putString("broker_username", credentials.username);

        preferenceEditor.putString("broker_password", credentials.password);

        preferenceEditor.putString("teos_manage_host", credentials.teosManageHost);

        // apply() updates the in-memory copy at once and writes to disk in the background, so
        // reads made right after this see the new values.
        preferenceEditor.apply();

    }

    /**
     * Stores a unique hardware ID to the phone's memory
     *
     * @param context The android application context to be used for the retrieval
     */
    public static void saveHardwareId(@NonNull String hardwareId, Context context){

        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor preferenceEditor = preferences.edit();

        preferenceEditor.putString("hardware_id", hardwareId);

        preferenceEditor.apply();

    }

    /**
     * Obtains a set of broker credentials from the phone's memory
     *
     * @param context The android application context to be used for the retrieval
     */
    public static MessageQueueService.BrokerCredentials getSavedBrokerCredentials(@NonNull Context context){

        // Missing keys come back as null strings and port 0, so check brokerCredentialsSaved first
        // if partial data must not be used.
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        String host = preferences.getString("broker_host", null);

        int port = preferences.getInt("broker_port", 0);

        String vhost = preferences.getString("broker_vhost", null);

        String username = preferences.getString("broker_username", null);

        String password = preferences.getString("broker_password", null);

        String teosHost = preferences.getString("teos_manage_host", null);

        return new MessageQueueService.BrokerCredentials(host, port, vhost, username, password, teosHost);

    }

    /**
     * @return the TEOS host to be used for future REST API interaction
     */
    @Nullable
    public static String getSavedTeosManageHost(@NonNull Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        return preferences.getString("teos_manage_host", null);
    }

    /**
     * @return the phones unique hardware ID
     */
    @Nullable
    public static String getSavedHardwareId(@NonNull Context context){

        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        return preferences.getString("hardware_id", null);

    }

    /**
     * Erases our memory of broker credentials.
     * @param context The android application context to be used for the retrieval
     */
    public static void forgetBrokerCredentials(Context context){

        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor preferenceEditor = preferences.edit();

        // After these removals brokerCredentialsSaved returns false, while getSavedHardwareId
        // keeps returning the stored ID.
        preferenceEditor.remove("broker_host");

        preferenceEditor.remove("broker_port");

        preferenceEditor.remove("broker_vhost");

        preferenceEditor.remove("broker_username");

        preferenceEditor.remove("broker_password");

        preferenceEditor.remove("teos_manage_host");

        // The hardware id is kept

        preferenceEditor.apply();

    }

    /**
     * Returns null until saveProtocolsMessage has stored a value.
     */
    @Nullable
    public static String getSavedProtocolsMessage(@NonNull Context context){

        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        return preferences.getString("protocols_message", null);

    }

    public static void saveProtocolsMessage(String protocolsMessage, Context context){

        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor preferenceEditor = preferences.edit();

        preferenceEditor.putString("protocols_message", protocolsMessage);

        preferenceEditor.apply();

    }

    /**
     * @param messageType The type of message to be used for the returned template
     * @return A JSONObject containing the message template that is standard for all messages
     */
    public static JSONObject messageTemplate(String messageType){
        // Every outgoing message starts from these three keys; callers add their own fields to the
        // returned object.
        JSONObject message = new JSONObject();

        try {

            message.put("api_version", MessageQueueService.API_VERSION);

            message.put("timestamp", TimeConversion.timeStamp());

            message.put("message_type", messageType);

        } catch (JSONException e) {

            // A JSONException is only printed, so the caller still gets an object, possibly
            // missing the keys after the failing put.
            e.printStackTrace();

        }
        return message;
    }

    public static JSONObject correlatedResponse(String correlationId, boolean status, String result){

        // The response carries api_version, timestamp and a message_type of "correlated_response"
        // from the template, in addition to the fields below.
        JSONObject message = messageTemplate("correlated_response");

        try {

            message.put("correlation_id", correlationId);

            message.put("status", status);

            // With org.json, putting a null value removes the key, so a null result gives a
            // message without "result".
            message.put("result", result);

        } catch (JSONException e) {

            e.printStackTrace();

        }
        return message;
    }

    /**
     * Listens for UDP messages at the specified multicast address and port
     * NOTE: This method blocks, do not call directly from the main thread
     *
     * @param containing the message contains this
     * @param host   host to listen for broadcasting on
     * @param port   port to listen for broadcasting on
     * @return Returns the datagram after receiving an acceptable one.
     */
    public static class ListenForUDPMessageTask implements Callable<String>{

        /**
         * A Callable so it can run on an executor; call() blocks with no timeout until a datagram
         * containing the text arrives.
         */
        private final String host;
        private final int port;
        String containing;

        /**
         * Package-private; other callers get the default multicast group and port through the
         * public constructor.
         */
        ListenForUDPMessageTask(@NonNull String containing, @NonNull String host, int port){
            this.host = host;
            this.port = port;
            this.containing = containing;
        }
        public ListenForUDPMessageTask(@NonNull String containing){
            this(containing, UDP_MULTICAST_HOST, UDP_MULTICAST_PORT);
        }

        @Override
        public String call(){

            MulticastSocket socket = null;

            try {

                InetAddress group = InetAddress.getByName(host);

                // Both binding to the port and joining the group are needed to receive datagrams
                // sent to the group address.
                socket = new MulticastSocket(port);

                socket.joinGroup(group);

                String message;

                while (true) {  // Loop until a message containing the expected text is received.

                    // A fresh zero-filled buffer on each pass keeps bytes of an earlier, longer
                    // datagram out of this one. Datagrams longer than 15000 bytes are cut to that
                    // length.
                    byte buf[] = new byte[15000];

                    DatagramPacket pack = new DatagramPacket(buf, buf.length);

                    socket.receive(pack);

                    // The whole buffer is decoded, not just getLength() bytes. trim() then drops
                    // the zero-filled tail, since it strips every char up to U+0020. Decoding uses
                    // the platform default charset.
                    message = new String(pack.getData()).trim();

                    // Plain substring match: a datagram with the text anywhere in it is accepted,
                    // and any other is dropped while the loop waits again.
                    if (message.contains(containing)){

                        socket.leaveGroup(group);

                        socket.close();

                        return message;

                    }

                }

            } catch (IOException e){

                // Any I/O failure, including a host name that cannot be resolved, ends the task
                // with a null result.
                Log.i(MessageQueueService.TAG, "Oops" + e.getMessage());

                // Closing the socket frees the port and leaves the group.
                if (socket != null) socket.close();

                return null;

            }

        }

    }

    /**
     * Returns the percentage which corresponds to a particular connection state for use as
     * a progress indicator.
     *
     * @param connectionState ConnectionState of the service asking for the percentage
     * @return an integer from 0 to 100 representing the percentage of progress to connection
     */
    public static int connectionProgressPercentage(MessageQueueService.ConnectionState connectionState){

        // A null state throws NullPointerException from the switch.
        switch(connectionState){

            // Values rise in the order of the connection steps; waiting for retry sits near the
            // bottom at 5.
            case WAITING_FOR_RETRY:
                return 5;

            case RETRIEVING_HARDWARE_ID:
                return 10;

            case RETRIEVING_BROKER_CREDENTIALS:
                return 20;

            case CONNECTING_TO_BROKER:
                return 40;

            case REQUESTING_IDENTITY:
                return 60;

            case WAITING_FOR_IDENTITY:
                return 65;

            case INITIALIZING_QUEUES:
                return 85;

            case CONNECTED:
                return 100;

        }

        // States not listed above report 0.
        return 0;

    }

    /**
     * Returns the description which corresponds to a particular connection state for use as a
     * user notifier
     *
     * @param connectionState ConnectionState of the service asking for the percentage
     * @return a string describing the current connection state
     */
    public static String connectionProgressDescription(MessageQueueService.ConnectionState connectionState){

        // A null state throws NullPointerException here as well.
        switch (connectionState) {
            case WAITING_FOR_RETRY:
                return "Failed to connect, will retry momentarily";
            case RETRIEVING_HARDWARE_ID:
                return "Retrieving unique device ID";
            case RETRIEVING_BROKER_CREDENTIALS:
                return "Retrieving broker credentials";
            case CONNECTING_TO_BROKER:
                return "Connecting to message queue broker";
            case REQUESTING_IDENTITY:
                return "Requesting device configuration";
            case WAITING_FOR_IDENTITY:
                return "Waiting for device configuration";
            case INITIALIZING_QUEUES:
                return "Initializing device configuration";
            case CONNECTED:
                return "Connected";
        }

        // States not listed above get an empty description.
        return "";
    }

}
