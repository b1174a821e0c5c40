package com.ixveza.cloudcontrol.messages;

import android.util.Base64;

/*
A message asking for a screenshot of the own device, taken over ADB
 */
public class SendScreenshotsMessage extends OwnDeviceShellMessage {
    @Override
    String command() {
        return "screencap -p";
    }

    @Override
    String result(byte[] output) {
        return Base64.encodeToString(output, Base64.NO_WRAP);
    }
}
