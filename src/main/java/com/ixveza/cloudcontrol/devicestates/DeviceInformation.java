package com.ixveza.cloudcontrol.devicestates;

import com.ixveza.cloudcontrol.utilities.brokercommunication.BrokerMessaging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds information about the device (but not about its current state). It provides
 * setters but no getters.
 */
public class DeviceInformation {
    /** The MAC address of the device. */
    private String macAddress;

    /** The serial number of the device. */
    private String serialNumber;

    /** The IP address of the device. */
    private String ipAddress;

    /** The version of TeosSignage that is installed on the device. */
    private String teosSignageVersion;

    /** The version of TeosConnect that is installed on the device. */
    private String teosConnectVersion;

    /** The version of TeosControl that is installed on the device. */
    private String teosControlVersion;

    /** The version of TeosCloudControl that is installed on the device. */
    private String teosCloudControlVersion;

    /** The firmware version that is currently installed on the device. */
    private String firmwareVersion;

    /** The device model. */
    private String deviceModel;

    /** The device brand. */
    private String deviceBrand;

    /** The language that is set on the device. */
    private String language;

    /**
     * Creates a JSONObject that holds all information of the device. It can be sent via the
     * message broker.
     * @param deviceId              The device's ID.
     * @return                      A JSONObject that holds all information about the device. Can be sent
     *                              via the message broker.
     * @throws JSONException        If a JSON-related error occurs.
     */
    public JSONObject toMessage(int deviceId) throws JSONException {
        // Each put below replaces any key of the same name already in the template.
        final JSONObject json = BrokerMessaging.messageTemplate("information");
        // The device ID is not stored in this object. It is passed in on every call.
        json.put("device_id", deviceId);
        // Fields start as null, and org.json's put removes the key for a null value. Any setter
        // that was never called therefore leaves its key out of the message rather than sending
        // null.
        json.put("mac_address", macAddress);
        json.put("serial_number", serialNumber);
        json.put("ip_address", ipAddress);
        json.put("teos_signage_version", teosSignageVersion);
        json.put("teos_connect_version", teosConnectVersion);
        json.put("teos_control_version", teosControlVersion);
        json.put("teos_cloud_control_version", teosCloudControlVersion);
        json.put("firmware_version", firmwareVersion);
        json.put("device_model", deviceModel);
        json.put("device_brand", deviceBrand);
        // These key strings are what the receiver sees. Renaming a field changes nothing on the
        // wire, but editing a string does.
        json.put("language", language);
        return json;
    }

    /**
     * Sets the MAC address.
     * @param macAddress    The MAC address to set.
     */
    public void setMACAddress(String macAddress) {
        // No setter checks or formats its value. Strings are sent exactly as given, and passing
        // null drops the key from later messages.
        this.macAddress = macAddress;
    }

    /**
     * Sets the serial number.
     * @param serialNumber  The serial number to set.
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Sets the IP address.
     * @param ipAddress     The IP address to set.
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Sets the version of TeosSignage that is installed on the device.
     * @param teosSignageVersion    The version of TeosSignage that is installed on the device.
     */
    public void setTeosSignageVersion(String teosSignageVersion) {
        this.teosSignageVersion = teosSignageVersion;
    }

    /**
     * Sets the version of TeosConnect that is installed on the device.
     * @param teosConnectVersion    The version of TeosConnect that is installed on the device.
     */
    public void setTeosConnectVersion(String teosConnectVersion) {
        this.teosConnectVersion = teosConnectVersion;
    }

    /**
     * Sets the version of TeosControl that is installed on the device.
     * @param teosControlVersion    The version of TeosControl that is installed on the device.
     */
    public void setTeosControlVersion(String teosControlVersion) {
        this.teosControlVersion = teosControlVersion;
    }

    /**
     * Sets the version of TeosCloudControl that is installed on the device.
     * @param teosCloudControlVersion The version of TeosCloudControl that is installed on the
     *                              device.
     */
    public void setTeosCloudControlVersion(String teosCloudControlVersion) {
        this.teosCloudControlVersion = teosCloudControlVersion;
    }

    /**
     * Sets the firmware version that is marked as the current version.
     * @param firmwareVersion   The firmware version that is marked as the current version.
     */
    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * Sets the device model.
     * @param deviceModel   The device model.
     */
    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    /**
     * Sets the device brand.
     * @param deviceBrand   The device brand.
     */
    public void setDeviceBrand(String deviceBrand) {
        this.deviceBrand = deviceBrand;
    }

    /**
     * Sets the language of the device.
     * @param language  The String that represents the current language.
     */
    public void setLanguage(String language) {
        this.language = language;
    }
}
