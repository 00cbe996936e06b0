/*
 * Outbound call link that opens a client connection over the channel chain and feeds incoming
 * messages to the ORB. connect must run before postConnectProcessing, since it records the
 * connection key and resolves the ORB that postConnectProcessing uses to build the
 * ChannelTransportConnection and Connection. The Connection is then stored in the virtual
 * connection's state map. processMessage hands each message to the shared helper; on failure it
 * finishes the request whose id was last given to setRequestId and releases the message context.
 */
package com.ibm.rmi.channel.orb;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionKey;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.channel.ChannelTransportConnection;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ORB;
import com.ibm.wsspi.channel.base.OutboundApplicationLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;

public class ORBClientCallLink extends OutboundApplicationLink implements CallLink 
{
	private static final String CLASS = ORBClientCallLink.class.getName();
	
	private Connection conn;
	private GIOPConnectionContext connCtx = null;
	private ORB orb;  
	private ORBChannelHelper channelHelper;
	/**
	 * Set through setRequestId and used both when processing fails and when an error response is
	 * forwarded.
	 */
	private int reqId;
	private GIOPConnectionKey key;
	/**
	 * The message last handed to processMessage; destroy releases it.
	 */
	private GIOPMessageContext msgCtx;
	
	
	public ORBClientCallLink(VirtualConnection vc, ORBChannelHelper orbChannelHelper) 
	{
		init(vc);
		channelHelper = orbChannelHelper;
	}
	
	protected void postConnectProcessing(VirtualConnection vc)
	{
	    if(Trc.isLoggable(512L)){
			Trc.begin1(512L, vc, CLASS, "postConnectProcessing:123");
		}
		
		// The device link's channel accessor is expected to be the GIOP connection context.
		connCtx = (GIOPConnectionContext)getDeviceLink().getChannelAccessor();
		ChannelTransportConnection ac = new ChannelTransportConnection(orb, connCtx, key );
		// The server link passes true for this flag; the client passes false.
		conn = new Connection(orb, orb.getServerGIOP(), false);

		if (Trc.isLoggable(1024L)) {
			Trc.info(1024L, "Connection=", conn, ", local=", connCtx.getLocalHostName(), ":", 
					Trc.str(connCtx.getLocalPort()), ", remote=", connCtx.getRemoteHost(), ":", Trc.str(connCtx.getRemotePort()), CLASS, "postConnectProcessing:138");
		}

		conn.setContext(this, ac, connCtx);
		// Stored under the string "Connection", which any reader of the state map must use
		// exactly.
		vc.getStateMap().put("Connection",conn);

		if(Trc.isLoggable(512L)){
			Trc.complete(512L, CLASS, "postConnectProcessing:145");
		}
	}
	
	
	public void close(VirtualConnection vc, Exception e) {
	}
	
	public void destroy(Exception e) {
		msgCtx.release();
	}

	public void setGIOPConnectionContext(GIOPConnectionContext inConnCtx) {
		connCtx = inConnCtx;
	}

	public GIOPConnectionContext getGIOPConnectionContext(){
		return connCtx;
	}

	public void processMessage(GIOPMessageContext inMsgCtx){
		
	   	if(Trc.isLoggable(1024L)) {
			Trc.begin(1024L , CLASS, "processMessage:204");
		}

		msgCtx = inMsgCtx;
	
		try {
			channelHelper.processCall(conn, connCtx, msgCtx);
		} catch(Exception e){
			if (Trc.isLoggable(1024L)) {
				Trc.warn(e, CLASS, "processMessage:212");
			}
			// Uses the id from setRequestId, not one read from the failed message.
			connCtx.finishRequest(reqId);
			destroy(e);			
		}
		if (Trc.isLoggable(1024L)) {
			Trc.complete(1024L, CLASS, "processMessage:221");
		}
	}

	public void errorResponse(Exception e){
		if(Trc.isLoggable(1024L)){
			Trc.warn(e, CLASS, "errorResponse:234");
		}
		// Passes the failure to the connection for the request id stored on this link.
		conn.notifyErrorResponse(reqId, e);
		
	}
	
	public void setRequestId(int inReqId){
		reqId = inReqId;
	}
	
	public void connect(Object o) throws Exception {
		try {
			// An object that is not a GIOPConnectionKey becomes a plain Exception carrying the
			// cast error's message.
			key = (GIOPConnectionKey)o;
			orb = channelHelper.getOrb();
			// The helper is shared, so once one link resolves the ORB for the chain, later links
			// reuse it without a new lookup.
			if(channelHelper.getOrb() == null) {
				channelHelper.setORBForChain(key);
				orb = channelHelper.getOrb();
			}
		} catch (ClassCastException e){
			throw new Exception(e.getMessage());
		}
		
		super.connect(o);
	}
}
