package com.ixveza.cloudcontrol.utilities.networking;

import android.util.Log;

import com.ixveza.cloudcontrol.MessageQueueService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.Callable;

/**
 * The UDPBroadcastTask class is supposed to NOT be used as an Async task. It requires no
 * ASync execution task and instead implements the Callable interface so as such it can
 * be used in an ExecutorService.
 */
public final class UDPBroadcastTask implements Callable<Void> {
    private static final String UDP_MULTICAST_HOST = "239.255.141.132"; // Valid ranges are 239.0.0.0 to 239.255.255.255
    private static final int UDP_MULTICAST_PORT = 54954;

    private String host;
    private int port;
    private String message;

    public UDPBroadcastTask(String message) {
        this(message, UDP_MULTICAST_HOST, UDP_MULTICAST_PORT);
    }

    public UDPBroadcastTask(String message, String host, int port) {
        this.host = host;
        this.port = port;
        this.message = message;
    }

    @Override
    public Void call() {
        try (DatagramSocket datagramSocket = new DatagramSocket()) {
            InetAddress ia = InetAddress.getByName(host);
            byte[] bytes = message.getBytes();
            final DatagramPacket datagramPacket = new DatagramPacket(bytes, bytes.length, ia, port);
            datagramSocket.send(datagramPacket);
            System.out.println("UDPSender Broadcast packet sent to: " + ia.getHostAddress());
        } catch (IOException e) {
            Log.e(MessageQueueService.TAG, "IOException: " + e.getMessage());
        }

        return null;
    }
}
