package com.ibm.CORBA.channel.giop;

import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.rmi.channel.giop.GIOPConnection;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

/**
 * Sees each outgoing message of a GIOP channel: its context, then its bytes. The default plug-in
 * passes both through unchanged.
 */
public interface GIOPChannelPlugin {
    /**
     * Returns its arguments unchanged, so messages leave exactly as the channel built them.
     */
    GIOPChannelPlugin DEFAULT = new GIOPChannelPlugin() {
        public GIOPMessageContext processOutgoingContext(CallLink link, GIOPConnection conn, GIOPMessageContext ctx) {
            return ctx;
        }

        // Hands back the caller's own array, not a copy.
        public WsByteBuffer[] processOutgoingMsg(GIOPConnection conn, WsByteBuffer[] buffers) {
            return buffers;
        }
    };

    /** Null writes nothing. */
    GIOPMessageContext processOutgoingContext(CallLink link, GIOPConnection conn, GIOPMessageContext ctx)
        throws CancelRequestException, CloseConnectionMessageException, Exception;

    /** Null writes nothing. */
    WsByteBuffer[] processOutgoingMsg(GIOPConnection conn, WsByteBuffer[] buffers) throws Exception;
}
