package com.ibm.CORBA.channel.giop;

import com.ibm.wsspi.tcp.channel.TCPWriteCompletedCallback;

/**
 * Told when a queued GIOP write completes or fails.
 */
public interface GIOPWriteCompletedCallback extends TCPWriteCompletedCallback {
}
