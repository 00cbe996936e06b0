/*
 * Inbound call link that hands each incoming GIOP message on a server connection to the ORB.
 * Unlike the client link, it builds a new ChannelTransportConnection and Connection for every
 * message in processMessage, using the helper's ORB. If processing fails, the exception is sent
 * back when the message expects a response, the request is finished by the message's own id, and
 * the message context is released.
 */
package com.ibm.rmi.channel.orb;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.channel.ChannelTransportConnection;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.ORB;
import com.ibm.wsspi.channel.base.InboundApplicationLink;
import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.IOException;

public class ORBServerCallLink extends InboundApplicationLink implements CallLink 
{
	private static final String CLASS = ORBServerCallLink.class.getName();
	
	private GIOPConnectionContext connCtx = null;
	private Connection conn;
	private ORBChannelHelper channelHelper;
	private GIOPMessageContext msgCtx;
	
	public void setGIOPConnectionContext(GIOPConnectionContext inConnCtx) {
		connCtx = inConnCtx;
	}

	public GIOPConnectionContext getGIOPConnectionContext(){
		return connCtx;
	}

	public ORBServerCallLink(VirtualConnection vc, ORBChannelHelper orbChannelHelper) {
		init(vc); 
		channelHelper = orbChannelHelper;
	}
	
	/**
	 * Empty: all work starts when processMessage receives a message.
	 */
	public void ready(VirtualConnection vc) {
	}

	public void close(VirtualConnection vc, Exception e) {
	}
	
	public void destroy(Exception e) {
		msgCtx.release();
	}
	
	public void processMessage(GIOPMessageContext inMsgCtx){
	    if(Trc.isLoggable(1024L)) {
			Trc.begin(1024L , CLASS, "processMessage:168");
		}
		
		msgCtx = inMsgCtx;
		
		ORB orb = channelHelper.getOrb();
		// No connection key is passed here, unlike the client link.
		ChannelTransportConnection ac = new ChannelTransportConnection(orb, connCtx);
		conn = new Connection(orb, orb.getServerGIOP(), true);
		conn.setContext(this, ac, connCtx);
		
		try {
			channelHelper.processCall(conn, connCtx, msgCtx);
		} catch(Exception e){
			if (Trc.isLoggable(1024L)) {
				Trc.warn(e, CLASS, "processMessage:182");
			}
			// Messages that expect no response get no exception reply, but are still finished and
			// released below.
			if(msgCtx.isResponseExpected()){
		        try {
                    connCtx.sendExceptionResponse(e, msgCtx, -1);
                } catch (IOException e1){
                	if (Trc.isLoggable(1024L)) {
        				Trc.warn(e1, CLASS, "processMessage:190");
        			}
                }
			}
			connCtx.finishRequest(msgCtx.getRequestId());
			destroy(e);			
		}
		if (Trc.isLoggable(1024L)) {
			Trc.complete(1024L, CLASS, "processMessage:201");
		}
	}

	/**
	 * Only traces a warning; server links do not report error responses to a connection.
	 */
	public void errorResponse(Exception e){
		if(Trc.isLoggable(1024L)) {
			Trc.warn("should never be called on Server", CLASS, "errorResponse:218");
		}
	}
}
