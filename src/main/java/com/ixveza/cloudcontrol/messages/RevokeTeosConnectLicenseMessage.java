package com.ixveza.cloudcontrol.messages;

import com.ixveza.cloudcontrol.TeosConnectLicenseResult;
import com.ixveza.cloudcontrol.deviceservices.AndroidDeviceService;

import java.io.IOException;

/*
A message asking for the TEOS Connect license of an Android device to be revoked
 */
public class RevokeTeosConnectLicenseMessage extends TeosConnectMessage {
    @Override
    TeosConnectLicenseResult call(AndroidDeviceService service) throws IOException {
        return service.revokeTeosConnectLicense();
    }
}
