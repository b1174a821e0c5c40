/*
 * Builds and sends a Wake-on-LAN magic packet as one UDP datagram to port 9 at the given address;
 * a null MAC sends nothing.
 */
package com.ixveza.cloudcontrol.utilities.networking;

import com.ixveza.cloudcontrol.utilities.conversions.ByteArrayConversion;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class WakeOnLan {
    public static void wakeOnLan(String macAddress, InetAddress address) throws IOException {
        if (macAddress == null)
            return;

        // Magic packet: 6 bytes of 0xff followed by the MAC address repeated 16 times
        byte[] magicPacket = new byte[102];

        for (int i = 0; i < 6; i++) {
            magicPacket[i] = (byte) 0xff;
        }

        // Separators are stripped before hex conversion, so "AA:BB:CC:DD:EE:FF" and
        // "AA-BB-CC-DD-EE-FF" both become "AABBCCDDEEFF".
        byte[] macValues = ByteArrayConversion.hexToBytes(macAddress.replace("-", "").replace(":", ""));

        // Sixteen copies at offsets 6, 12, … 96 fill bytes 6 to 101, which gives 102 = 6 + 16 × 6.
        for (int i = 0; i < 16; i++) {
            System.arraycopy(macValues, 0, magicPacket, (i + 1) * 6, 6);
        }

        DatagramPacket datagramPacket = new DatagramPacket(magicPacket, magicPacket.length, address, 9);
        try (DatagramSocket datagramSocket = new DatagramSocket()) {
            datagramSocket.send(datagramPacket);
        }
    }
}
