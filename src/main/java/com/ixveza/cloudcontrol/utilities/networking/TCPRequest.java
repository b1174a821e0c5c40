package com.ixveza.cloudcontrol.utilities.networking;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The TCPRequest class is a simple TCP requester working on the streams of an already connected socket.
 */
public final class TCPRequest {
    // Private constructor to prevent instantiation
    private TCPRequest() {
    }

    /**
     * Send a request via a byte array to TCP server, and then get back from the server with a byte array of
     * the size InputStream length.
     *
     * @param inputStream           reading from the TCP socket.
     * @param outputStream          writing to the TCP socket.
     * @param inputStreamLength     The length of the InputStream.
     * @param outboundTCPByteStream The bytes sent to the server.
     * @return A byte[] representing the data received.
     * @throws IOException if an I/O exception occurs.
     */
    public synchronized static byte[] makeTCPRequest(final InputStream inputStream,
                                                     final OutputStream outputStream,
                                                     final int inputStreamLength,
                                                     final byte[] outboundTCPByteStream) throws IOException {
        byte[] buffer = new byte[inputStreamLength];
        outputStream.write(outboundTCPByteStream);
        // The request must leave a buffered stream before the reply can come.
        outputStream.flush();
        int received = inputStream.read(buffer);
        // A reply in several segments: take the ones that have already arrived.
        while (received > 0 && received < buffer.length && inputStream.available() > 0) {
            received += Math.max(0, inputStream.read(buffer, received, buffer.length - received));
        }
        return buffer;
    }
}
