package com.ibm.wsspi.channel.base;

/**
 * Stand-in for the channel framework's link below an application link.
 */
public interface DeviceLink {
    /** The interface the channel below offers its application link. */
    Object getChannelAccessor();

    /** Opens the connection to address. */
    void connect(Object address) throws Exception;
}
