/*
 * Holds the ORB for a channel chain and hands each incoming GIOP message to it. The ORB comes from
 * the construction map under the key "ORB", or later from setORBForChain, which tries the JVM-wide
 * ORB first and then one registered under the chain's factory name. processCall wraps the message
 * in a MessageHandler, picks a reader by message type, and passes it to the Connection's
 * processInput.
 */
package com.ibm.rmi.channel.orb;

import com.ibm.CORBA.channel.giop.GIOPChannelHelper;
import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.giop.GIOPConnectionKey;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jtc.orb.iiop.ClientResponseHandler;
import com.ibm.jtc.orb.iiop.IIOPInputHandler;
import com.ibm.jtc.orb.iiop.MessageHandler;
import com.ibm.jtc.orb.iiop.ServerRequestHandler;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.Connection;
import com.ibm.rmi.iiop.GIOPImpl;
import com.ibm.rmi.iiop.IIOPReader;
import com.ibm.rmi.iiop.Message;
import com.ibm.rmi.iiop.ORB;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

public class ORBChannelHelper 
{
	private static final String CLASS = ORBChannelHelper.class.getName();
	/**
	 * Key looked up in the construction map to find the ORB.
	 */
	public static String ORB = "ORB";
	private GIOPImpl giopImpl;
	private ORB orb = null;

	protected ORBChannelHelper(Map map) {
		orb=(ORB)map.get(ORB);
	}

	/**
	 * Zero becomes -1 and any other value passes unchanged, so 0 gives -1 and 5000 stays 5000.
	 */
	protected int getTimeout(int timeout) {
		return timeout==0 ? -1 : timeout;
	}

	protected ORB getOrb() {
		return orb;
	}

	private ORB getORBForJVM(){
		return GIOPChannelHelper.getOrb();
		
	}

	/**
	 * If neither lookup finds an ORB, orb stays null and only a warning is traced, so callers must
	 * check getOrb afterwards.
	 */
	protected void setORBForChain(GIOPConnectionKey key) {
		orb = getORBForJVM();
		if(orb == null) {
			orb  = GIOPChannelHelper.getOrb(key.getVirtualConnectionFactory().getName());
			if(orb == null) {
				if(Trc.isLoggable(1024L)){
					Trc.warn("ORB not set for ", key.toString(), CLASS, "setORBForChain:137");
				}
				return;
			}
		} else if(Trc.isLoggable(1024L)) {
			Trc.info(1024L, "ORB for JVM ", key.toString(), CLASS, "setORBForChain:143");
		}
	}
	
	protected void processCall(Connection conn, GIOPConnectionContext connCtx, GIOPMessageContext msgCtx) throws Exception {
		if(Trc.isLoggable(512L)){ 
			Trc.info(512L, "connCtx=", connCtx, " msgCtx=", msgCtx, " conn=", conn, CLASS, "processCall:164");
		}
		
		// Final so the anonymous PrivilegedAction classes below can capture it.
		final MessageHandler msgHandler = new MessageHandler(orb, conn, msgCtx);
        IIOPReader reader = null; 
		
		// Request messages are served, replies go back to the waiting client, anything else is plain input
		switch (msgCtx.getType()) {
		case Message.REQUEST:
		    // Each handler is built inside doPrivileged, so its construction runs with this code's
		    // permissions rather than those of its callers.
		    reader = (IIOPReader)AccessController.doPrivileged(new  PrivilegedAction() {
			public Object run() {
			    return new ServerRequestHandler(msgHandler);
			}
		    });
            break;
		case Message.REPLY:
		    reader = (IIOPReader)AccessController.doPrivileged(new  PrivilegedAction() {
			public Object run() {
			    return new ClientResponseHandler(msgHandler);
			}
		    });
		    break;
		default:
		    reader = (IIOPReader)AccessController.doPrivileged(new  PrivilegedAction() {
			public Object run() {
			    return new IIOPInputHandler(msgHandler);
			}
		    });
            break;
        }
        
		// Readers without code base support throw UnsupportedOperationException, which is ignored
		// so the message is still processed.
		try{
		    ((CDRReader)reader).setCodeBaseRefBytes(msgCtx.getSendingContextBytes());
        }catch(UnsupportedOperationException e){}
        
		// Exceptions from processing propagate to the calling link, which handles cleanup.
		conn.processInput( reader);
	
	}
}
