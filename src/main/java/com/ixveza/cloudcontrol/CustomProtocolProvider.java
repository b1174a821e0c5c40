package com.ixveza.cloudcontrol;

import com.ixveza.cloudcontrol.customprotocol.CustomProtocol;

import java.util.List;

/**
 * Custom protocols are supplied as a list and looked up by integer id.
 */
public interface CustomProtocolProvider {
    void setCustomProtocols(List<CustomProtocol> customProtocols);
    CustomProtocol getCustomProtocolById(int id);

    boolean protocolsNotInitialized();
}
