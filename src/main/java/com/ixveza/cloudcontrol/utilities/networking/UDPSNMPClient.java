/*
 * Wraps one SNMP4J session that reads or writes a single OID on one agent over UDP. The
 * constructor opens a listening UDP transport and fixes the agent address, version and community
 * in a CommunityTarget. createPDU builds a GET or SET request, sendPDU sends it according to its
 * type, and sendAndReceiveFromPDU turns the reply into a string. All calls share the one Snmp
 * session, which stopConnection closes. createPDU and sendPDU also close it before rejecting an
 * unsupported type, so the client cannot send after that.
 */
package com.ixveza.cloudcontrol.utilities.networking;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * A simple SNMP client using SNMP4J.
 */
public final class UDPSNMPClient {
    private String ipAddress;
    private int port;
    private int snmpVersion;
    /**
     * The one session, opened in the constructor and used by every send until stopConnection
     * closes it.
     */
    private Snmp snmpUDPConnection;
    private CommunityTarget targetNMI;

    public UDPSNMPClient(final String ipAddress) throws IOException {
        // Uses the standard agent port (161) and SNMP v2c with the built-in community.
        this(ipAddress, SnmpConstants.DEFAULT_COMMAND_RESPONDER_PORT, SnmpConstants.version2c, "lgecommer");
    }

    public UDPSNMPClient(final String ipAddress, final String community) throws IOException {
        this(ipAddress, SnmpConstants.DEFAULT_COMMAND_RESPONDER_PORT, SnmpConstants.version2c, community);
    }

    public UDPSNMPClient(final String ipAddress, final int port, final int snmpVersion, final String community) throws IOException {
        this.ipAddress = ipAddress;
        this.port = port;
        this.snmpVersion = snmpVersion;
        // The fields above must be set first, because buildTarget reads ipAddress, port and
        // snmpVersion.
        this.snmpUDPConnection = new Snmp(this.createTransportMapping());
        this.targetNMI = this.buildTarget(community);
    }

    private TransportMapping<UdpAddress> createTransportMapping() throws IOException {
        final TransportMapping<UdpAddress> transport = new DefaultUdpTransportMapping();
        // The transport must be listening so that replies to the synchronous get and set calls can
        // be received.
        transport.listen();
        return transport;
    }

    private CommunityTarget buildTarget(final String community) {
        final CommunityTarget target = new CommunityTarget();
        target.setCommunity(new OctetString(community));
        target.setVersion(snmpVersion);
        target.setAddress(new UdpAddress(String.format("%s/%s", ipAddress, port)));

        return target;
    }

    public PDU createPDU(final String oidInput,
                         final String requestType,
                         final String newValue) throws IOException {
        final PDU pdu = new PDU();

        // A request with a null newValue becomes a GET even when requestType is "SET"; the type
        // names match case-insensitively.
        if (requestType.equalsIgnoreCase("GET") || newValue == null) {
            pdu.setType(PDU.GET);
            pdu.add(new VariableBinding(new OID(oidInput)));
        } else if (requestType.equalsIgnoreCase("SET")) {
            pdu.setType(PDU.SET);
            // The new value is always encoded as an OctetString.
            pdu.add(new VariableBinding(new OID(oidInput), new OctetString(newValue)));
        } else {
            stopConnection(); // Close the current connection
            throw new UnsupportedOperationException("Currently no other PDU types are supported.");
        }

        pdu.setRequestID(new Integer32(0));
        return pdu;
    }

    public ResponseEvent sendPDU(final PDU pdu) throws IOException {
        ResponseEvent response;

        // Chooses get or set from the type that createPDU set. A null event that comes back is
        // treated as a timeout by sendAndReceiveFromPDU.
        if (pdu.getType() == PDU.SET) {
            response = snmpUDPConnection.set(pdu, targetNMI);
        } else if (pdu.getType() == PDU.GET) {
            response = snmpUDPConnection.get(pdu, targetNMI);
        } else {
            stopConnection(); // Close the current connection
            throw new UnsupportedOperationException("Currently no other PDU types are supported.");
        }

        return response;
    }

    public String sendAndReceiveFromPDU(final PDU pdu) throws Exception {
        ResponseEvent responseEvent = this.sendPDU(pdu);
        String recentSNMPValue;

        if (responseEvent != null) {
            PDU response = responseEvent.getResponse();

            if (response != null) {
                int errorStatus = response.getErrorStatus();

                // Only the first binding is read, which matches createPDU adding exactly one.
                if (errorStatus == PDU.noError) {
                    // Value of the first variable binding
                    recentSNMPValue = response.getVariableBindings().get(0).getVariable().toString();
                } else { // error reported by the agent
                    int errorIndex = response.getErrorIndex();
                    // An agent error is returned as text, not thrown, e.g. "StatusText: ...
                    // ErrorStatus: 2 ErrorIndex: 1", so callers must check the string.
                    recentSNMPValue = String.format("StatusText: %s ErrorStatus: %s ErrorIndex: %s",
                            response.getErrorStatusText(), errorStatus, errorIndex);
                }
            } else {
                throw new Exception("Empty response, the receiver likely received nothing.");
            }
        } else {
            throw new TimeoutException("Error SNMP Agent Timeout....");
        }

        return recentSNMPValue;
    }

    public void stopConnection() throws IOException {
        // This also releases the transport opened in createTransportMapping.
        snmpUDPConnection.close();
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getPort() {
        return port;
    }

    public int getSnmpVersion() {
        return snmpVersion;
    }

    public Snmp getSnmpUDPConnection() {
        return snmpUDPConnection;
    }

    public CommunityTarget getTargetNMI() {
        return targetNMI;
    }
}
