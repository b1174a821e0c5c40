package com.ixveza.cloudcontrol.messages;

import java.nio.charset.StandardCharsets;

/*
A message asking whether the own device can be reached over ADB
 */
public class TestAdbConnectionMessage extends OwnDeviceShellMessage {
    @Override
    String command() {
        return "echo adb_ok";
    }

    @Override
    String result(byte[] output) {
        return new String(output, StandardCharsets.UTF_8).trim();
    }
}
