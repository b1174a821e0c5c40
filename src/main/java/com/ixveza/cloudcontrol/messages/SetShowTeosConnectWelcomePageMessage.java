package com.ixveza.cloudcontrol.messages;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixveza.cloudcontrol.TeosConnectLicenseResult;
import com.ixveza.cloudcontrol.deviceservices.AndroidDeviceService;

import java.io.IOException;

/*
A message asking TEOS Connect on an Android device to show or hide its welcome page
 */
public class SetShowTeosConnectWelcomePageMessage extends TeosConnectMessage {
    @JsonProperty("device_group")
    public String deviceGroup;

    @JsonProperty("id")
    public String id;

    @JsonProperty("unique_id")
    public String uniqueId;

    @JsonProperty("enabled")
    public int enabled;

    @Override
    TeosConnectLicenseResult call(AndroidDeviceService service) throws IOException {
        return service.setShowTeosConnectWelcomePage(deviceGroup, id, uniqueId, enabled);
    }
}
