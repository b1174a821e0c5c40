/*
 * Holds the configuration of one controlled device, filled by Jackson from the JSON properties
 * named on its fields, together with the state used to report on it. getService picks a
 * protocol-specific DeviceService from the protocol string and builds a new one on each call.
 * sendStatus records the last status sent and when it was sent, so that stateChanged and
 * statusAgeMillis can decide whether to report again. updateFromOtherDevice merges newer
 * configuration into an existing instance and leaves id, queue, consumer tag and reporting state
 * as they were. A fair lock, handed out raw or wrapped in ServiceLock, serialises work on the
 * device's service.
 */
package com.ixveza.cloudcontrol;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixveza.cloudcontrol.deviceservices.ADCPDeviceService;
import com.ixveza.cloudcontrol.deviceservices.BarcoDeviceService;
import com.ixveza.cloudcontrol.deviceservices.BraviaDeviceService;
import com.ixveza.cloudcontrol.deviceservices.CiscoVideoConferencingDeviceService;
import com.ixveza.cloudcontrol.deviceservices.CustomProtocolDeviceService;
import com.ixveza.cloudcontrol.deviceservices.DeviceService;
import com.ixveza.cloudcontrol.deviceservices.LGDeviceService;
import com.ixveza.cloudcontrol.deviceservices.PJLinkDeviceService;
import com.ixveza.cloudcontrol.deviceservices.PhilipsDeviceService;
import com.ixveza.cloudcontrol.deviceservices.SamsungDeviceService;
import com.ixveza.cloudcontrol.deviceservices.TeosControlDeviceService;
import com.ixveza.cloudcontrol.deviceservices.VisionExchangeDeviceService;
import com.ixveza.cloudcontrol.devicestates.DeviceInformation;
import com.ixveza.cloudcontrol.devicestates.DeviceStatus;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class Device {
    @JsonProperty("id")
    private int id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("host")
    private String host;
    @JsonProperty("protocol")
    private String protocol;
    @JsonProperty("queue_id")
    private String queueId;
    private String consumerTag;
    @JsonProperty("protocol_extras")
    private Map<String, String> protocolExtras = new HashMap<>();
    @JsonProperty("rotation")
    private int rotation = 0;
    @JsonProperty("always_in_front")
    private boolean alwaysInFront = false;
    @JsonProperty("block_on_external_input")
    private boolean blockOnExternalInput = false;
    @JsonProperty("video_wall")
    private VideoWall videoWall = null;
    /**
     * Keys are read as decimal group ids by getDeviceGroupIds. This field has no default and stays
     * null unless JSON or updateFromOtherDevice sets it.
     */
    @JsonProperty("device_groups")
    private Map<String, String> deviceGroups;
    @JsonProperty("calendar_id")
    private int calendarId;
    /**
     * reportedStatus and statusLastSent are only written together, by sendStatus(MessageSender,
     * DeviceStatus).
     */
    private DeviceStatus reportedStatus;
    private Calendar statusLastSent = null;
    private TeosManageSettings teosManageSettings = null;
    private CustomProtocolProvider customProtocolProvider = null;
    /**
     * A fair lock: waiting threads acquire it in roughly the order they asked for it.
     */
    private final ReentrantLock serviceLock = new ReentrantLock(true);

    public Device() {}

    /**
     * Copies configuration fields only. id, queueId, consumerTag, reportedStatus, statusLastSent
     * and customProtocolProvider keep their current values.
     */
    void updateFromOtherDevice(Device other) {
        name = other.name;
        host = other.getHost();
        protocol = other.protocol;
        blockOnExternalInput = other.blockOnExternalInput;
        alwaysInFront = other.alwaysInFront;
        rotation = other.rotation;
        calendarId = other.calendarId;
        videoWall = other.videoWall;
        // If the other device has no groups, the existing groups are kept instead of being
        // cleared.
        if (other.deviceGroups != null)
            deviceGroups = new HashMap<>(other.deviceGroups);

        protocolExtras = new HashMap<>(other.protocolExtras);
        teosManageSettings = other.teosManageSettings;
    }

    String getQueueId() {
        return queueId;
    }

    public Device(int id, String name, String host, String protocol, Map<String, String> protocolExtras) {
        this();
        this.id = id;
        this.name = name;
        this.host = host;
        this.protocol = protocol;
        // Stores the caller's map itself, so a later addProtocolExtras also writes into that map.
        this.protocolExtras = protocolExtras;
    }

    String getConsumerTag() {
        return consumerTag;
    }

    void setConsumerTag(String consumerTag) {
        this.consumerTag = consumerTag;
    }

    public Map<String, String> getProtocolExtras() {
        return protocolExtras;
    }

    void addProtocolExtras(Map<String, String> extras) {
        protocolExtras.putAll(extras);
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null when protocol is null or matches no known name, so callers must handle a null
     * service.
     */
    public DeviceService getService() throws Exception {
        if (protocol == null)
            return null;
        // The prefix test runs before the switch, so any name starting with "custom" (for example
        // "custom_relay") goes to the custom service. That service needs a provider set
        // beforehand, or this throws IllegalStateException.
        if (protocol.startsWith("custom")) {
            if (customProtocolProvider == null)
                throw new IllegalStateException("Creating a CustomProtocolDeviceService requires the CustomProtocolProvider of the device to be set.");
            return new CustomProtocolDeviceService(this, customProtocolProvider);
        } else {
            switch (protocol) {
                case "teos_control":
                    return new TeosControlDeviceService(this);
                case "barco_clickshare":
                    return new BarcoDeviceService(this);
                case "bravia":
                    return new BraviaDeviceService(this);
                case "philips":
                    return new PhilipsDeviceService(this);
                case "pj_link":
                    return new PJLinkDeviceService(this);
                case "lg":
                    return new LGDeviceService(this);
                case "adcp":
                    return new ADCPDeviceService(this);
                case "cisco_videoconferencing":
                    return new CiscoVideoConferencingDeviceService(this);
                case "vision_exchange":
                    return new VisionExchangeDeviceService(this);
                case "samsung":
                    return new SamsungDeviceService(this);
            }
        }
        return null;
    }

    boolean blocksOnExternalInput() {
        return blockOnExternalInput;
    }

    boolean stateChanged(DeviceStatus newStatus) {
        // A null status always counts as changed. Otherwise the status is compared with the last
        // one sent, so an unchanged status returns false.
        return newStatus == null || !newStatus.equals(reportedStatus);
    }

    /*
    return: The time since the last status was sent, in milliseconds.
            If status has never been sent, the time returned is Long.MAX_VALUE
     */
    long statusAgeMillis() {
        // Never having sent returns Long.MAX_VALUE, so any age threshold treats that device as
        // stale.
        if (statusLastSent != null) {
            Calendar now = Calendar.getInstance(Locale.ROOT);
            return now.getTime().getTime() - statusLastSent.getTime().getTime();
        } else {
            return Long.MAX_VALUE;
        }
    }

    void sendStatus(MessageSender client, DeviceService deviceService) throws Exception {
        DeviceStatus deviceStatus = deviceService.getDeviceStatus();
        // A null status sends nothing and leaves the last reported status and its time unchanged.
        if (deviceStatus != null) {
            sendStatus(client, deviceStatus);
        }
    }

    void sendStatus(MessageSender client, DeviceStatus deviceStatus) throws Exception {
        client.sendToTeos(deviceStatus.toMessage(id));
        // These fields are updated only after sendToTeos returns. If sending throws, the old
        // status stays, and stateChanged will still report the change next time.
        reportedStatus = deviceStatus;
        statusLastSent = Calendar.getInstance(Locale.ROOT);
    }

    void sendDeviceInformation(Context applicationContext, MessageSender client, DeviceService deviceService) throws Exception{
        DeviceInformation deviceInformation = deviceService.getDeviceInformation(applicationContext);
        if(deviceInformation != null) {
            // Device information is not recorded, so it does not affect stateChanged or
            // statusAgeMillis.
            client.sendToTeos(deviceInformation.toMessage(id));
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getHost() {
        return host;
    }

    void setHost(String host) {
        this.host = host;
    }

    public String getProtocol() {
        return protocol;
    }

    boolean isAlwaysInFront() {
        return alwaysInFront;
    }

    int getRotation() {
        return rotation;
    }

    Set<Integer> getDeviceGroupIds() {
        // Example: keys {"3","12"} give {3,12}. A key that is not an integer makes parseInt throw
        // NumberFormatException.
        Set<String> keys = deviceGroups.keySet();
        Set<Integer> ids = new HashSet<>();
        for (String key : keys) {
            ids.add(Integer.parseInt(key));
        }
        return ids;
    }

    public TeosManageSettings getTeosManageSettings() {
        return teosManageSettings;
    }

    void setTeosManageSettings(TeosManageSettings teosManageSettings) {
        this.teosManageSettings = teosManageSettings;
    }

    public CustomProtocolProvider getCustomProtocolProvider() {
        return customProtocolProvider;
    }

    void setCustomProtocolProvider(CustomProtocolProvider customProtocolProvider) {
        this.customProtocolProvider = customProtocolProvider;
    }

    /**
     * @return the first non-loopback IPv4 address of this machine, or null if there is none
     */
    public String getLocalIpAddress() {
        try {
            // "First" follows the order in which NetworkInterface returns interfaces and their
            // addresses. IPv6 and loopback addresses are skipped.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if(inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            // A failure to list interfaces is only printed, and the method then returns null.
            ex.printStackTrace();
        }
        return null;
    }

    VideoWall getVideoWall() {
        return videoWall;
    }

    public void setVideoWall(VideoWall videoWall) {
        this.videoWall = videoWall;
    }

    public Map<String, String> getDeviceGroups() {
        return deviceGroups;
    }

    public void sendAuthenticationFailureStatus(MessageSender messageSender) {
        // Unlike sendStatus, this does not update reportedStatus or statusLastSent. Only
        // JSONException is caught here.
        DeviceStatus deviceStatus = DeviceStatus.authenticationFailureStatus();
        try {
            messageSender.sendToTeos(deviceStatus.toMessage(id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(int calendarId) {
        this.calendarId = calendarId;
    }

    public DeviceStatus getReportedStatus() {
        return reportedStatus;
    }

    /**
     * Gives direct access for callers that need tryLock or timed locking instead of the blocking
     * ServiceLock.
     */
    public ReentrantLock getServiceLock() {
        return serviceLock;
    }

    /**
     * Blocks until the lock is held. Use it in try-with-resources so that close releases the lock.
     */
    public ServiceLock lockService() {
        return new ServiceLock();
    }

    public class ServiceLock implements AutoCloseable {
        private ServiceLock() {
            // Because the lock is reentrant, the same thread may nest ServiceLocks; each one must
            // be closed.
            serviceLock.lock();
        }

        @Override
        public void close() {
            // Must run on the thread that acquired the lock; ReentrantLock throws
            // IllegalMonitorStateException otherwise.
            serviceLock.unlock();
        }
    }
}
