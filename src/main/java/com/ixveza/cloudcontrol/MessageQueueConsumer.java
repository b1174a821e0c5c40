/*
 * Consumes broker messages for this device and for the devices it handles, sends each to a handler
 * by its message_type, and publishes replies to the teos_manage queue. handleDelivery decodes each
 * body and passes it to the TaskRunner. There, handleMessage runs the handler and then acks or
 * rejects the delivery. Startup runs through requestIdentity, which consumes a transient queue and
 * schedules itself again until handleIdentity accepts a reply delivered on that queue's consumer
 * tag. Only after that are protocols requested and the three periodic timers started. The
 * activeQueues map, the Repository and the timers are shared by broker callbacks, async tasks and
 * timer threads, and a shutdown signal cancels the timers.
 */
package com.ixveza.cloudcontrol;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AuthenticationFailureException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;
import com.ixveza.cloudcontrol.customprotocol.CustomProtocol;
import com.ixveza.cloudcontrol.deviceservices.AndroidDeviceService;
import com.ixveza.cloudcontrol.deviceservices.DeviceService;
import com.ixveza.cloudcontrol.devicestates.DeviceStatus;
import com.ixveza.cloudcontrol.messages.InstallAppMessage;
import com.ixveza.cloudcontrol.messages.InstallFirmwareMessage;
import com.ixveza.cloudcontrol.messages.ModelInformationRequest;
import com.ixveza.cloudcontrol.messages.RevokeTeosConnectLicenseMessage;
import com.ixveza.cloudcontrol.messages.SendFirmwareUpdateStatusMessage;
import com.ixveza.cloudcontrol.messages.SendLogMessage;
import com.ixveza.cloudcontrol.messages.SendScreenshotsMessage;
import com.ixveza.cloudcontrol.messages.SetShowTeosConnectWelcomePageMessage;
import com.ixveza.cloudcontrol.messages.SetTeosConnectLicenseMessage;
import com.ixveza.cloudcontrol.messages.TestAdbConnectionMessage;
import com.ixveza.cloudcontrol.utilities.brokercommunication.BrokerMessaging;
import com.ixveza.cloudcontrol.utilities.conversions.JSONConversion;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the channel's DefaultConsumer for every queue it subscribes. It is also the
 * MessageSender passed to each message handler, so handlers reply through sendToTeos and change
 * subscriptions through updateActiveQueues.
 */
public class MessageQueueConsumer extends DefaultConsumer implements MessageSender {
    /**
     * The status timer polls every device at this period. A status is only published when it
     * changed or when the last one is older than STATUS_REPORTING_INTERVAL_SECONDS. With 10 and
     * 300, an unchanged device is reported about once every 30 ticks.
     */
    private static final int STATUS_CHECKING_INTERVAL_SECONDS = 10;
    private static final int STATUS_REPORTING_INTERVAL_SECONDS = 300;
    /**
     * 43200 seconds is 12 hours between pushes of the URL to each matching device.
     */
    private static final int SEND_URL_TO_TEOS_CONNECT_INTERVAL_SECONDS = 43200;
    private static final int INFORMATION_REPORTING_INTERVAL_SECONDS = 600;
    /**
     * Maps a queue name to its consumption record (consumer tag and bound device groups).
     * requestIdentity and updateActiveQueues add entries, and updateActiveQueues drops names
     * missing from the new set.
     */
    private final Map<String, ConsumedQueue> activeQueues = new HashMap<>();
    private final TaskRunner taskRunner;
    private final MessageQueueService service;
    private final Channel channel;
    private final Repository repository;
    private Timer deviceStatusTimer;
    private Timer deviceInformationTimer;
    private Timer sendUrlToTeosConnectTimer;
    /**
     * Set only by handleIdentity. The delayed retry scheduled in requestIdentity reads it to stop
     * asking again.
     */
    private boolean hasIdentity = false;
    /**
     * A server-named queue declared once and reused by every retry, so the reply queue name and
     * its consumer tag stay the same across identity requests.
     */
    private AMQP.Queue.DeclareOk transientQueue = null;

    /**
     * Protocols saved from an earlier protocols message are restored here at construction, before
     * any identity or broker message arrives.
     */
    MessageQueueConsumer(MessageQueueService service, Channel channel) {
        super(channel);
        this.channel = channel;
        this.service = service;
        repository = new Repository();
        taskRunner = new TaskRunner();
        loadSavedCustomProtocols();
    }

    /**
     * Only the status timer serves as the marker. initTimers creates it last, and
     * cancelStatusTimer nulls it, so after a shutdown signal handleIdentity can start all three
     * timers again.
     */
    private boolean timersInitialized() {
        return deviceStatusTimer != null;
    }

    private void initTimers() {
        initSendUrlToTeosConnectTimer();
        initDeviceInformationTimer();
        initStatusTimer();

    }

    /**
     * Runs on the Timer's own thread, first after 10 000 ms and then every 10 000 ms. A device is
     * reported when its status age exceeds 300 000 ms or stateChanged says so. For example, a
     * device last reported 301 s ago is resent even if unchanged.
     */
    private void initStatusTimer() {
        this.deviceStatusTimer = new Timer();
        deviceStatusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                for (Device device: repository.allDevices()) {
                    // The try-with-resources closes each device's service after use. An exception
                    // for one device is printed, and the loop moves on to the next device.
                    try (DeviceService deviceService = device.getService()) {
                        DeviceStatus deviceStatus = deviceService.getDeviceStatus();
                        if (device.statusAgeMillis() > STATUS_REPORTING_INTERVAL_SECONDS * 1000
                                || device.stateChanged(deviceStatus)) {
                            device.sendStatus(MessageQueueConsumer.this, deviceStatus);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, STATUS_CHECKING_INTERVAL_SECONDS * 1000, STATUS_CHECKING_INTERVAL_SECONDS * 1000);
    }

    /**
     * The first run comes 10 000 ms after start, then every 600 000 ms. Each device's information
     * is sent with a freshly opened service that is closed afterwards.
     */
    private void initDeviceInformationTimer() {
        this.deviceInformationTimer = new Timer();
        deviceInformationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                for (Device device: repository.allDevices()) {
                    try (DeviceService deviceService = device.getService()) {
                        device.sendDeviceInformation(service, MessageQueueConsumer.this, deviceService);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, STATUS_CHECKING_INTERVAL_SECONDS * 1000, INFORMATION_REPORTING_INTERVAL_SECONDS * 1000);
    }

    /**
     * The first run comes 3000 * 10 = 30 000 ms after start, then every 43 200 000 ms. Only
     * devices whose protocol is one of the two names checked below are contacted, and only when
     * their service is an AndroidDeviceService.
     */
    private void initSendUrlToTeosConnectTimer() {
        this.sendUrlToTeosConnectTimer = new Timer();
        sendUrlToTeosConnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                for (Device device: repository.allDevices()) {
                    // The null check comes first because getProtocol may return null, and equals
                    // would then throw.
                    if (device.getProtocol() != null && (device.getProtocol().equals("bravia") || device.getProtocol().equals("teos_control"))) {
                        try (DeviceService deviceService = device.getService()) {
                            if (deviceService instanceof AndroidDeviceService) {
                                AndroidDeviceService androidDeviceService = (AndroidDeviceService) deviceService;
                                androidDeviceService.sendTeosUrlToTeosConnect(device.getTeosManageSettings());
                            }
                        } catch (ConnectException ignored) {
                            // Unreachable devices are skipped silently
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, 3000 * 10, SEND_URL_TO_TEOS_CONNECT_INTERVAL_SECONDS * 1000);

    }

    /**
     * Each cancel also nulls its field, so calling this twice is harmless and timersInitialized
     * reports false afterwards.
     */
    private void cancelTimers() {
        cancelStatusTimer();
        cancelInformationTimer();
        cancelSendUrlToTeosConnectTimer();

    }

    private void cancelStatusTimer() {
        if (deviceStatusTimer != null) {
            deviceStatusTimer.cancel();
            deviceStatusTimer = null;
        }
    }

    private void cancelInformationTimer() {
        if (deviceInformationTimer != null) {
            deviceInformationTimer.cancel();
            deviceInformationTimer = null;
        }
    }

    private void cancelSendUrlToTeosConnectTimer() {
        if (sendUrlToTeosConnectTimer != null) {
            sendUrlToTeosConnectTimer.cancel();
            sendUrlToTeosConnectTimer = null;
        }
    }

    /**
     * Only the timers are stopped. activeQueues, the Repository and hasIdentity are left as they
     * are.
     */
    @Override
    public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
        cancelTimers();
    }

    /**
     * Parses the body, reads message_type and runs the matching handler on this thread. A type
     * that matches no case does nothing and is still acked. Any exception (a missing message_type,
     * bad JSON, a handler or mapping failure) rejects the delivery with requeue false, so the
     * broker does not put it back on the queue.
     */
    private void handleMessage(String message, String consumerTag, Envelope envelope) throws IOException {
        try {
            JSONObject messageObject = new JSONObject(message);
            String messageType = messageObject.getString("message_type");
            // The mapper ignores unknown properties, so payload fields that the target message
            // class lacks do not make readValue fail.
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            switch (messageType) {
                case "identity":
                    handleIdentity(consumerTag, message);
                    break;
                case "test_delegation":
                    handleTestDelegationMessage(consumerTag, messageObject);
                    break;
                case "status_request":
                    handleStatusRequest(consumerTag, messageObject);
                    break;
                case "information_request":
                    handleInformationRequest(consumerTag);
                    break;
                case "model_information_request":
                    ModelInformationRequest request = mapper.readValue(message, ModelInformationRequest.class);
                    request.handle(service, repository, this);
                    break;
                case "disconnect_request":
                    handleDisconnectRequest(messageObject);
                    break;
                case "action":
                    new Action(messageObject, repository, this).handle();
                    break;
                case "protocols":
                    handleProtocols(messageObject);
                    // The raw message is saved only after handleProtocols succeeds, so
                    // loadSavedCustomProtocols can restore it on the next construction. A
                    // malformed list is rejected before anything is saved.
                    BrokerMessaging.saveProtocolsMessage(messageObject.toString(), service);
                    break;
                case "set_teos_connect_license":
                    SetTeosConnectLicenseMessage setTeosConnectLicenseMessage = mapper.readValue(message, SetTeosConnectLicenseMessage.class);
                    setTeosConnectLicenseMessage.handle(service, repository, this);
                    break;
                case "revoke_teos_connect_license":
                    RevokeTeosConnectLicenseMessage revokeTeosConnectLicenseMessage = mapper.readValue(message, RevokeTeosConnectLicenseMessage.class);
                    revokeTeosConnectLicenseMessage.handle(service, repository, this);
                    break;
                case "set_show_teos_connect_welcome_page":
                    SetShowTeosConnectWelcomePageMessage setShowTeosConnectWelcomePageMessage = mapper.readValue(message, SetShowTeosConnectWelcomePageMessage.class);
                    setShowTeosConnectWelcomePageMessage.handle(service, repository, this);
                    break;
                case "send_screenshots":
                    SendScreenshotsMessage sendScreenshotsMessage = mapper.readValue(message, SendScreenshotsMessage.class);
                    sendScreenshotsMessage.handle(service, repository, this);
                    break;
                case "send_firmware_update_status":
                    SendFirmwareUpdateStatusMessage sendFirmwareUpdateStatusMessage = mapper.readValue(message, SendFirmwareUpdateStatusMessage.class);
                    sendFirmwareUpdateStatusMessage.handle(service, repository, this);
                    break;
                case "send_log":
                    SendLogMessage sendLogMessage = mapper.readValue(message, SendLogMessage.class);
                    sendLogMessage.handle(service, repository, this);
                    break;
                case "install_app":
                    InstallAppMessage installAppMessage = mapper.readValue(message, InstallAppMessage.class);
                    installAppMessage.handle(service, repository, this);
                    break;
                case "install_firmware":
                    InstallFirmwareMessage installFirmwareMessage = mapper.readValue(message, InstallFirmwareMessage.class);
                    installFirmwareMessage.handle(service, repository, this);
                    break;
                case "test_adb":
                    TestAdbConnectionMessage testAdbMessage = mapper.readValue(message, TestAdbConnectionMessage.class);
                    testAdbMessage.handle(service, repository, this);
                    break;
            }
            // The ack comes only after the handler returns, so a handler exception takes the
            // reject path instead.
            channel.basicAck(envelope.getDeliveryTag(), false);
        } catch (Exception e) {
            e.printStackTrace();
            channel.basicReject(envelope.getDeliveryTag(), false);
        }
    }

    /**
     * Called on the broker's delivery thread. The body is decoded as UTF-8 and all parsing and
     * handling is moved to the TaskRunner, so a slow handler does not hold up later deliveries on
     * that thread.
     */
    @Override
    public void handleDelivery(
            String consumerTag,
            Envelope envelope,
            AMQP.BasicProperties properties,
            byte[] body){
        // The heartbeat is posted for every delivery before parsing, so even messages that are
        // later rejected count as signs of life.
        service.heartbeat.postValue(Calendar.getInstance().getTime());
        String message = new String(body, StandardCharsets.UTF_8);
        taskRunner.executeAsync(() -> {
            handleMessage(message, consumerTag, envelope);
            return  null;
        }, null);
    }

    /**
     * Runs only while the repository has no protocols. A saved message that fails to parse is
     * printed and ignored, leaving the protocols to be fetched by requestProtocols after identity.
     */
    private void loadSavedCustomProtocols() {
        if (repository.protocolsNotInitialized()) {
            String protocolsMessage = BrokerMessaging.getSavedProtocolsMessage(service);
            if (protocolsMessage != null) {
                try {
                    JSONObject message = new JSONObject(protocolsMessage);
                    handleProtocols(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * If device_id names the own device, the whole service disconnects. Otherwise the consumer tag
     * of the named device is cancelled. updateActiveQueues gives every device on the same queue
     * that queue's tag, so all of them stop receiving. An unknown device or one without a tag is
     * ignored.
     */
    private void handleDisconnectRequest(JSONObject messageObject) throws JSONException, IOException {
        int deviceId = messageObject.getInt("device_id");
        if (deviceId == repository.getOwnDevice().getId()) {
            service.disconnect();
        } else {
            Device device = repository.getDevice(deviceId);
            if (device != null && device.getConsumerTag() != null) {
                channel.basicCancel(device.getConsumerTag());
            }
        }
    }

    public enum DeviceType { DISPLAY, TABLET, PLAYER }

    /**
     * Platform checks come first, then the default display. A null display or one with
     * FLAG_PRESENTATION counts as a player. Otherwise the diagonal in inches decides. For example,
     * 1920x1080 at 160 dpi gives 12 and 6.75 inches, a diagonal of about 13.77, so the result is
     * TABLET. A missing WindowManager returns null, which requestIdentity maps to "other".
     */
    private DeviceType deviceType(Context context) {
        if (AndroidDeviceService.isBravia()) {
            return DeviceType.DISPLAY;
        } else if (AndroidDeviceService.isTeosControl()) {
            return DeviceType.TABLET;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            if (display == null) {
                return DeviceType.PLAYER;
            }
            int flags = display.getFlags();
            boolean isSignBox = (flags & Display.FLAG_PRESENTATION) != 0;
            if (isSignBox) {
                return DeviceType.PLAYER;
            }

            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);

            // widthPixels is an int and xdpi a float, so this is floating-point division and not
            // truncated.
            double x = Math.pow(dm.widthPixels/dm.xdpi,2);
            double y = Math.pow(dm.heightPixels/dm.ydpi,2);
            double screenInches = Math.sqrt(x + y);

            // Screens with a diagonal above 28 inches count as displays
            boolean isDisplay = screenInches > 28;
            return isDisplay ? DeviceType.DISPLAY : DeviceType.TABLET;
        }
        return null;
    }

    /**
     * Registers a placeholder own device with id -1, consumes the transient reply queue and
     * publishes an identity_request with hardware id, manufacturer, model, device type and reply
     * queue. A pending app-update correlation is answered once with success. While hasIdentity is
     * false, the whole method is scheduled again after a 5000 delay, and each retry re-registers
     * the placeholder and resends the request.
     */
    void requestIdentity(final String hardwareId) throws IOException, JSONException {
        if (transientQueue == null) {
            transientQueue = channel.queueDeclare();
        }
        Device device = new Device();
        // Id -1 marks the own device until an identity arrives. handleIdentity accepts only
        // messages delivered on this consumer tag, which retries keep.
        device.setId(-1);
        ConsumedQueue consumedQueue = activeQueues.get(transientQueue.getQueue());
        // An already consumed transient queue keeps its consumer tag, so retries do not add a
        // second basicConsume on the same queue. This matters because handleIdentity compares
        // against that tag.
        device.setConsumerTag(consumedQueue != null ? consumedQueue.consumerTag : channel.basicConsume(transientQueue.getQueue(), this));
        repository.putDevice(device);
        repository.setOwnDeviceId(-1);
        activeQueues.put(transientQueue.getQueue(), new ConsumedQueue(transientQueue.getQueue(), device.getConsumerTag()));
        JSONObject requestMessageObject = BrokerMessaging.messageTemplate("identity_request");
        requestMessageObject.put("hardware_id", hardwareId);
        requestMessageObject.put("manufacturer", Build.MANUFACTURER);
        requestMessageObject.put("model", Build.MODEL);
        // The service is passed as the Context for the WindowManager lookup.
        DeviceType deviceType = deviceType(this.service);
        if (deviceType != null) {
            switch (deviceType) {
                case TABLET:
                    requestMessageObject.put("device_type", "tablet");
                    break;
                case DISPLAY:
                    requestMessageObject.put("device_type", "display");
                    break;
                case PLAYER:
                    requestMessageObject.put("device_type", "player");
                    break;
                default:
                    requestMessageObject.put("device_type", "other");
            }
        } else {
            requestMessageObject.put("device_type", "other");
        }
        requestMessageObject.put("reply_queue", transientQueue.getQueue());
        sendToTeosManage(requestMessageObject);
        String correlationId = InstallAppMessage.appWasUpdated(service);
        if (correlationId != null) {
            // The flag is cleared before the response is sent, so later retries of this method do
            // not answer the same correlation id again.
            InstallAppMessage.clearAppUpdatedFlag(service);
            sendToTeos(BrokerMessaging.correlatedResponse(correlationId, true, ""));
        }
        if (!hasIdentity) {
            // The check is repeated inside the task because an identity may arrive during the
            // delay. A task that finds hasIdentity set does nothing and schedules nothing further.
            taskRunner.executeAsyncDelayed(() -> {
                if (!hasIdentity) {
                    requestIdentity(hardwareId);
                }
                return  null;
            }, null, 5000L);
        }
        service.updateConnectionState(MessageQueueService.ConnectionState.WAITING_FOR_IDENTITY);

    }

    /**
     * The reply queue name comes from the own device id. For example, id 42 gives "device_42".
     * This only works after handleIdentity has replaced the -1 placeholder, which is the only
     * place this is called.
     */
    private void requestProtocols() throws JSONException {
        JSONObject requestMessageObject = BrokerMessaging.messageTemplate("protocols_request");
        requestMessageObject.put("reply_queue", "device_" + repository.getOwnDevice().getId());
        sendToTeosManage(requestMessageObject);
    }

    @Override
    public void sendToTeos(JSONObject message) {
        sendToTeosManage(message);
    }

    /**
     * Makes the set of consumed queues match activeQueueDeviceGroups. Queues that are no longer
     * wanted are unbound from each "device_group.<id>" key and cancelled. Names that are new are
     * declared durable, consumed and bound. Removals are collected first, so the map is not
     * changed while being iterated. A queue that is already consumed keeps its existing bindings.
     * The transient identity queue is cancelled here too if it is absent from the map.
     */
    @Override
    public void updateActiveQueues(String ownQueue, HashMap<String, Set<Integer>> activeQueueDeviceGroups) throws IOException {
        // The durable topic exchange is declared before any bind, so binds do not fail on a
        // missing exchange.
        channel.exchangeDeclare("broadcast", "topic", true);
        Collection<String> removedKeys = new ArrayList<>();
        for (ConsumedQueue activeQueue: activeQueues.values()) {
            if (!activeQueueDeviceGroups.containsKey(activeQueue.name)) {
                for (int deviceGroupId: activeQueue.boundDeviceGroups) {
                    channel.queueUnbind(activeQueue.name, "broadcast", "device_group." + deviceGroupId);
                }
                channel.basicCancel(activeQueue.consumerTag);
                removedKeys.add(activeQueue.name);
            }
        }
        for (String key: removedKeys) {
            activeQueues.remove(key);
        }
        for (String queueName: activeQueueDeviceGroups.keySet()) {
            if (!activeQueues.containsKey(queueName)) {
                channel.queueDeclare(queueName, true, false, false, null);
                String consumerTag = channel.basicConsume(queueName, this);
                Set<Integer> boundDeviceGroups = activeQueueDeviceGroups.get(queueName);
                if (boundDeviceGroups != null) {
                    for (int deviceGroupId: boundDeviceGroups) {
                        // Group 7 binds with routing key "device_group.7", so broadcasts to that
                        // group reach this queue.
                        channel.queueBind(queueName, "broadcast", "device_group." + deviceGroupId);
                    }
                }
                activeQueues.put(queueName, new ConsumedQueue(queueName, consumerTag, boundDeviceGroups));
                // Every device whose queue id equals the new queue gets its consumer tag. That tag
                // is what handleDisconnectRequest later cancels.
                for (Device device: repository.allDevices()) {
                    if (device.getQueueId().equals(queueName)) {
                        device.setConsumerTag(consumerTag);
                    }
                }
            }
        }
        // The own queue is bound to the fixed "disconnections" and "protocols" keys on each call,
        // in addition to any group bindings.
        channel.queueBind(ownQueue, "broadcast", "disconnections");
        channel.queueBind(ownQueue, "broadcast", "protocols");
    }

    /**
     * Publishes on the default exchange with routing key teos_manage, which delivers straight to
     * the queue of that name. org.json escapes "/" as "\/", so the escape is undone before
     * encoding. When the channel is closed the message is dropped, and errors are only printed, so
     * callers never see a failure.
     */
    private void sendToTeosManage(JSONObject object) {
        try {
            if (channel.isOpen()) {
                byte[] message = object.toString(4).replace("\\/", "/").getBytes(StandardCharsets.UTF_8);
                channel.basicPublish("", "teos_manage", null, message);
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The result names both the tested device and the own device as delegate. The success flag is
     * passed through unchanged.
     */
    private void testDelegationResponse(Device testedDevice, boolean successful) {
        JSONObject requestMessage;
        try {
            requestMessage = BrokerMessaging.messageTemplate("delegation_result");
            requestMessage.put("device_id", testedDevice.getId());
            requestMessage.put("delegate_id", repository.getOwnDevice().getId());
            requestMessage.put("success", successful);
            sendToTeosManage(requestMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An identity delivered on any tag other than the placeholder's transient tag is ignored. The
     * connection state moves to INITIALIZING_QUEUES before identityMessage.handle runs and to
     * CONNECTED after it. An IOException from mapping or handling disconnects the service and
     * marks it failed. A JSONException propagates to handleMessage, which rejects the message.
     */
    private void handleIdentity(String consumerTag, String message) throws JSONException {

        if (!consumerTag.equals(repository.getOwnDevice().getConsumerTag())) {
            return;
        }
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            IdentityMessage identityMessage = mapper.readValue(message, IdentityMessage.class);
            service.updateConnectionState(MessageQueueService.ConnectionState.INITIALIZING_QUEUES);
            identityMessage.handle(repository, repository, this);
            service.updateConnectionState(MessageQueueService.ConnectionState.CONNECTED);
            String apiVersion = identityMessage.apiVersion;
            ArrayList<String> deviceGroups = new ArrayList<>(identityMessage.device.getDeviceGroups().values());
            List<String> delegatedDeviceNames = new ArrayList<>();
            for (Device device: identityMessage.delegatedDevices) {
                delegatedDeviceNames.add(device.getName());
            }
            service.connectionInformation.postValue(
                    new MessageQueueService.ConnectionInformation(identityMessage.server.getTeosHost(),
                            apiVersion,
                            identityMessage.device.getName(),
                            deviceGroups,
                            delegatedDeviceNames));
            service.connected = true;
            hasIdentity = true;
            // Protocols are requested only when none were restored from storage or received
            // earlier.
            if (repository.protocolsNotInitialized()) {
                requestProtocols();
            }
            // Timers start only once per identity. A repeated identity message does not create a
            // second set of timer threads.
            if (!timersInitialized()) {
                initTimers();
            }
        } catch (IOException e) {
            e.printStackTrace();
            service.disconnectForFailure();
            service.fail();
        }
    }

    @Override
    public void sendActionSuccess(JSONObject message) throws JSONException {
        String correlationId = message.getString("correlation_id");
        sendToTeosManage(BrokerMessaging.correlatedResponse(correlationId, true, ""));
    }

    /**
     * Accepted only on the own device's tag. A temporary Device is built from the message and
     * never added to the repository, and it borrows the own device's custom protocol provider. The
     * result sent is noOp's value. A SecurityException additionally sends an
     * authentication-failure status, and either authentication failure reports true. Any other
     * exception reports false.
     */
    private void handleTestDelegationMessage(String consumerTag, JSONObject object) throws Exception {
        if (!consumerTag.equals(repository.getOwnDevice().getConsumerTag())) {
            return;
        }
        String ipAddress = object.getString("ip_address");
        String protocol = object.getString("protocol");
        int deviceId = object.getInt("device_id");
        Map<String, String> protocolExtras;
        // A missing or non-object protocol_extras falls back to an empty map instead of failing
        // the whole test.
        try {
            protocolExtras = JSONConversion.JSONObjectToStringMap(object.getJSONObject("protocol_extras"));
        } catch (JSONException e) {
            protocolExtras = new HashMap<>();
        }
        Device testedDevice = new Device(deviceId, "", ipAddress, protocol, protocolExtras);
        testedDevice.setCustomProtocolProvider(repository.getOwnDevice().getCustomProtocolProvider());
        try (DeviceService deviceService = testedDevice.getService()) {
            try {
                boolean result = deviceService.noOp();
                testDelegationResponse(testedDevice, result);
            } catch (SecurityException e) {
                testedDevice.sendAuthenticationFailureStatus(this);
                testDelegationResponse(testedDevice, true);
            }
        } catch (AuthenticationFailureException e) {
            testDelegationResponse(testedDevice, true);
        } catch (Exception e) {
            testDelegationResponse(testedDevice, false);
        }
    }

    /**
     * On the own device's tag, the own device's status is read regardless of device_id. On other
     * tags the device is looked up by device_id. Either way, the reply is tagged with the
     * requested device_id. An unknown device sends nothing, and the message is still acked.
     */
    private void handleStatusRequest(String consumerTag, JSONObject object) throws Exception {
        int deviceId = object.getInt("device_id");
        Device device = repository.getOwnDevice();
        if (device == null || !consumerTag.equals(device.getConsumerTag())) {
            device = repository.getDevice(deviceId);
        }
        if (device != null) {
            try (DeviceService deviceService = device.getService()) {
                sendToTeosManage(deviceService.getDeviceStatus().toMessage(deviceId));
            }
        }
    }

    /**
     * The device is found by the delivery's consumer tag, not by any id in the message. An unknown
     * tag throws, so handleMessage rejects the delivery.
     */
    private void handleInformationRequest(String consumerTag) throws Exception {
        Device device = repository.getDevice(consumerTag);
        if (device == null) throw new IllegalStateException("Unknown device");
        try (DeviceService deviceService = device.getService()) {
            device.sendDeviceInformation(service, this, deviceService);
        }
    }

    /**
     * Replaces the repository's protocol list as a whole. A malformed entry throws before
     * setCustomProtocols, leaving the previous list in place, and an empty array installs an empty
     * list.
     */
    private void handleProtocols(JSONObject message) throws JSONException {
        List<CustomProtocol> protocols = new ArrayList<>();
        JSONArray protocolsJSON = message.getJSONArray("protocols");
        for (int i = 0; i < protocolsJSON.length(); i++) {
            JSONObject protocolJSON = protocolsJSON.getJSONObject(i);
            CustomProtocol protocol = new CustomProtocol(protocolJSON);
            protocols.add(protocol);
        }
        repository.setCustomProtocols(protocols);
    }
}
