package com.ixveza.cloudcontrol.messages;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixveza.cloudcontrol.TeosConnectLicenseResult;
import com.ixveza.cloudcontrol.deviceservices.AndroidDeviceService;

import java.io.IOException;

/*
A message asking for a TEOS Connect license to be set on an Android device
 */
public class SetTeosConnectLicenseMessage extends TeosConnectMessage {
    @JsonProperty("data")
    public String data;

    @JsonProperty("digest")
    public String digest;

    @JsonProperty("key_id")
    public String keyId;

    @JsonProperty("version")
    public int version;

    @Override
    TeosConnectLicenseResult call(AndroidDeviceService service) throws IOException {
        return service.setTeosConnectLicense(data, digest, keyId, version);
    }
}
