package com.ibm.wsspi.channel.base;

import com.ibm.wsspi.channel.framework.VirtualConnection;

/**
 * Stand-in for the channel framework's application link of an outgoing connection.
 */
public abstract class OutboundApplicationLink {
    private VirtualConnection vc;
    private DeviceLink deviceLink;

    protected void init(VirtualConnection vc) {
        this.vc = vc;
    }

    public DeviceLink getDeviceLink() {
        return deviceLink;
    }

    public void setDeviceLink(DeviceLink deviceLink) {
        this.deviceLink = deviceLink;
    }

    /** Connects the device link to address, then lets the link finish its setup. */
    public void connect(Object address) throws Exception {
        deviceLink.connect(address);
        postConnectProcessing(vc);
    }

    protected abstract void postConnectProcessing(VirtualConnection vc);
}
