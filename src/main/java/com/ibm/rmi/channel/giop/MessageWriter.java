/*
 * Turns outgoing GIOP messages into TCP writes for one connection. writeMessage first merges the
 * connection's request or reply service contexts into the message context and lets the plugin
 * rewrite it, then gives this writer to the resulting context's own write. The write(Message, ...)
 * methods pass the buffers through the plugin again, take the connection's write permission, and
 * hand the buffers to the underlying TCP write context. Permission is released after a synchronous
 * write, after an inline asynchronous completion, or in complete or error for a queued write; any
 * write failure also closes the connection. The OutputStream write and the TCPWriteRequestContext
 * write and buffer methods all throw, so callers must go through writeMessage.
 */
package com.ibm.rmi.channel.giop;

import com.ibm.CORBA.channel.giop.CancelRequestException;
import com.ibm.CORBA.channel.giop.CloseConnectionMessageException;
import com.ibm.CORBA.channel.giop.GIOPChannelPlugin;
import com.ibm.CORBA.channel.giop.GIOPMessageContext;
import com.ibm.CORBA.channel.giop.GIOPWriteCompletedCallback;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.Message;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.iiop.ServiceContextList;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.rmi.iiop.GIOPMessageContextBase;
import com.ibm.rmi.iiop.ORB;
import com.ibm.rmi.iiop.ReplyMessage;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.framework.VirtualConnection;
import com.ibm.wsspi.tcp.channel.TCPConnectionContext;
import com.ibm.wsspi.tcp.channel.TCPWriteCompletedCallback;
import com.ibm.wsspi.tcp.channel.TCPWriteRequestContext;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Also acts as the TCP completion callback so it can release write permission before or after
 * handing a queued write's outcome to the caller's callback.
 */
public class MessageWriter extends OutputStream implements TCPWriteRequestContext, TCPWriteCompletedCallback 
{
	private static final String CLASS = GIOPConnection.class.getName();
	
	/**
	 * Every actual byte transfer goes through this TCP context; the methods below set its buffers
	 * just before each write.
	 */
	private TCPWriteRequestContext devWriteContext;
	private GIOPChannelPlugin giopPlugin;
	private GIOPConnection giopConn;
	private GIOPChannelConfig giopConfig;
	/**
	 * Holds the caller's callback for the most recent queued write, read back in complete and
	 * error.
	 */
	private TCPWriteCompletedCallback appCallback;
	private final TransportConnection transport;

	private ORB orb;
	
	/**
	 * The ORB is taken from the config once here and used for message tracing in the synchronous
	 * write.
	 */
	public MessageWriter(VirtualConnection vc, TransportConnection transport, TCPWriteRequestContext devLinkWriteContext, GIOPConnection giopConn, GIOPChannelConfig giopConfig, GIOPChannelPlugin giopPlugin) {
		this.transport = transport;
		this.devWriteContext = devLinkWriteContext;
		this.giopConn = giopConn;
		this.giopConfig = giopConfig;
		this.orb = giopConfig.getOrb();
		this.giopPlugin = giopPlugin;
	}
	/**
	 * Single bytes are rejected because messages need service contexts and write permission
	 * handled by writeMessage.
	 */
	public void write(int b) {
		throw new UnsupportedOperationException("write should not be called directly");
	}
	
	/**
	 * Adds each given context to the message's own list with the flag true; a null or empty array
	 * leaves the list unchanged.
	 */
	private void updateConnectionContext(GIOPMessageContext msgCtx, ServiceContext[] nonConnCtx){
		if (nonConnCtx != null && nonConnCtx.length > 0) {
			ServiceContextList connCtxList = msgCtx.getServiceContexts();
			for (int i = 0; i < nonConnCtx.length; i++) {
				connCtxList.add(nonConnCtx[i], true);
			}
		}
	}
	
	/**
	 * A reply gets the connection's reply contexts and a request its request contexts before the
	 * plugin sees the message; the plugin may return null, in which case callers write nothing.
	 */
	private GIOPMessageContext processMessageContext(CallLink callLink, GIOPMessageContext msgCtx) throws CancelRequestException, CloseConnectionMessageException, IOException
	{
		GIOPMessageContext msgCtxOut = null;

		// Only REQUEST and REPLY messages get connection contexts merged; other types go to the
		// plugin as they are.
		int mtype= msgCtx.getType();
		if (mtype == Message.REPLY) {
			updateConnectionContext(msgCtx, giopConn.getReplyServiceContexts());
		}
		else if(mtype == Message.REQUEST) {
			Message msg = msgCtx.getMessage();
			updateConnectionContext(msgCtx, giopConn.getRequestServiceContexts(msgCtx.getCurrentIOR(), msg.getGIOPMajor(), msg.getGIOPMinor()));
			
			// Remember requests to non-bootstrap targets sent before the post-initial request contexts are in place.
			if (!giopConn.isPostInitialRequestContexts() && !msgCtx.getInitialIOR().isBootstrap()) {
				giopConn.storeNonBootstrapRequest(msgCtx.getRequestIdToken());
			}
		}
		// Plugin failures other than the two GIOP exceptions become an IOException that carries
		// only the original message text.
		try {
			msgCtxOut = giopPlugin.processOutgoingContext(callLink, giopConn, msgCtx);
		} catch (CloseConnectionMessageException ccme) {
			throw ccme;
		} catch (CancelRequestException cre) {
			throw cre;
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
		return msgCtxOut;
	}
	
	/**
	 * Returns the byte count reported by the context's write, or 0 when the plugin returned no
	 * context and nothing was sent.
	 */
	public long writeMessage(CallLink callLink, GIOPMessageContext msgCtx, int timeout) throws CancelRequestException, CloseConnectionMessageException, IOException 
	{
		GIOPMessageContext msgCtxOut = processMessageContext(callLink, msgCtx);
	
		long numBytesWritten = 0;
		if(msgCtxOut != null)
			numBytesWritten = ((GIOPMessageContextBase)msgCtxOut).write(this, timeout);
		
		return numBytesWritten;
	}
	
	/**
	 * Returns the context's VirtualConnection, or null when the plugin dropped the message and
	 * nothing was written.
	 */
	public VirtualConnection writeMessage(CallLink callLink, GIOPMessageContext msgCtx, GIOPWriteCompletedCallback callback, boolean async, int timeout )  throws CancelRequestException, CloseConnectionMessageException, IOException
	{
		GIOPMessageContext msgCtxOut = processMessageContext(callLink, msgCtx);
		
		VirtualConnection vc = null;
		if(msgCtxOut != null)
			vc = ((GIOPMessageContextBase)msgCtxOut).write(this, callback, async, timeout);
		
		return vc;
	}
	
	/**
	 * When the plugin returns null buffers, nothing is sent, write permission is never taken and 0
	 * is returned.
	 */
	public long write(Message message, WsByteBuffer[] wsbb, long size, int timeout) throws IOException
	{
		if(Trc.isLoggable(1024L))
			Trc.begin1(1024L, "writeRequestContext="+devWriteContext + " giopConn="+giopConn + " msg="+message + " buffer=" + wsbb + " size="+size + " timeout="+timeout, CLASS, "write:268");
		
		WsByteBuffer[] wsbbOut = null;
		try {
			wsbbOut = giopPlugin.processOutgoingMsg(giopConn, wsbb);
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}

		long numBytesWritten = 0;
		if(wsbbOut != null)
		{
			// Permission must be held before the buffers are set on the shared TCP context, so two
			// writes cannot interleave.
			preWrite(); 
		
			((com.ibm.rmi.iiop.Message)message).dumpMessageIfTracing(this.orb, wsbbOut, transport);
			try {
			    devWriteContext.setBuffers(wsbbOut);
				numBytesWritten = devWriteContext.write(size, timeout);		
				// Released here only on success; on IOException handleWriteError releases it and
				// closes the connection before the exception is rethrown.
				postWrite();
			    // Runs only after a successful write, so a failed reply never switches the
			    // connection to post-initial reply contexts.
			    setPostInitialConnectionContexts(message);
				if(Trc.isLoggable(1024L))
					Trc.complete(1024L, "written="+numBytesWritten, CLASS, "write:289");
			} catch (IOException e) {
				if(Trc.isLoggable(1024L))
					Trc.warn(e, CLASS, "write:293");
				handleWriteError(e);
				throw e;
			} 
		}
		return numBytesWritten;
	}
	
	/**
	 * Asynchronous variant: a null result means the write was queued and will finish in complete
	 * or error.
	 */
	public VirtualConnection write(Message message, WsByteBuffer[] wsbb, long size, TCPWriteCompletedCallback callback, boolean forceQueue, int timeout) throws IOException
	{
		if(Trc.isLoggable(1024L))
			Trc.begin1(1024L,  "msg="+message + " buffer="+wsbb.toString() + " size="+size + " callback="+callback + " forceQueue="+forceQueue + " timeout="+timeout, CLASS, "write:338");
		
		((com.ibm.rmi.iiop.Message)message).dumpMessageIfTracing(this.orb, wsbb, transport);
		WsByteBuffer[] wsbbOut = null;
		try {
			wsbbOut = giopPlugin.processOutgoingMsg(giopConn, wsbb);
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}

		VirtualConnection vc = null;
		if(wsbbOut != null)
		{
			preWrite(); 
		
			((com.ibm.rmi.iiop.Message)message).dumpMessageIfTracing(giopConfig.getOrb(), wsbbOut, transport);
			
			devWriteContext.setBuffers(wsbbOut);
			// Stored for complete and error, which a queued write may call before write returns;
			// only one queued write can be outstanding at a time, since a later one would
			// overwrite this field.
			appCallback = callback;
			// Passes this object, not the caller's callback, so permission handling runs before or
			// after the caller is told of the outcome.
			vc = devWriteContext.write(size, this, forceQueue, timeout);

			// Non-null means the write finished inline, so permission is released now and the
			// caller's callback is never invoked; a queued write releases it in complete or error.
			if(vc != null)
			{
				postWrite();
			}
			
			// Runs whether the write finished inline or was only queued.
			setPostInitialConnectionContexts(message);
		}
		
		if(Trc.isLoggable(1024L))
			Trc.complete(1024L, "vc="+vc, CLASS, "write:372");
		
		return vc;

	}
		
    /**
     * Only the first reply that carries service contexts switches the connection to
     * post-initial reply contexts; later replies leave it unchanged.
     */
    private void setPostInitialConnectionContexts(Message message){
        // The cast to ReplyMessage is reached only after the type check passes, since && stops at
        // the first false term.
        if(message.getType() == Message.REPLY && !giopConn.isPostInitialReplyContexts() && ((ReplyMessage)message).getServiceContexts() != null) {
           giopConn.setPostInitialReplyContexts();
        	
        }
    }
	
	private void preWrite() throws IOException{
		giopConn.obtainPermissionToWrite();
	}
	
	private void postWrite(){
		giopConn.relinquishPermissionToWrite();
	}
	
	/**
	 * Permission is released before the connection is closed, so the writer does not keep it while
	 * the close runs.
	 */
	private void handleWriteError(Exception e){
		postWrite();
		giopConn.closeConnection(e);
	}
	
	/**
	 * Exposes the GIOP connection as this context's interface, not the underlying TCP context.
	 */
	public TCPConnectionContext getInterface() {
		return giopConn;
		
	}

	/**
	 * Bare TCP writes are rejected; they would skip the plugin, the service contexts and the write
	 * permission.
	 */
	public long write(long numBytes, int timeout) throws IOException {
		throw new UnsupportedOperationException("write should not be called directly.  You should call  the writeMessage methods of GIOPConnectionContext.");
	}

	public VirtualConnection write(long numBytes, TCPWriteCompletedCallback callback, boolean forceQueue, int timeout) {
		throw new UnsupportedOperationException("write should not be called directly.  You should call  the writeMessage methods of GIOPConnectionContext.");
	}

	/**
	 * Buffers are set on the device write context inside write, so outside access to them is
	 * rejected.
	 */
	public void clearBuffers() {
		throw new UnsupportedOperationException("clearBuffers should not be called directly");
	}

	public WsByteBuffer[] getBuffers() {
		throw new UnsupportedOperationException("getBuffers should not be called directly");
	}

	public void setBuffers(WsByteBuffer[] buffers) {
		throw new UnsupportedOperationException("setBuffers should not be called directly");
	}
	
	public WsByteBuffer getBuffer() {
		throw new UnsupportedOperationException("getBuffer should not be called directly");
	}

	public void setBuffer(WsByteBuffer buffers) {
		throw new UnsupportedOperationException("setBuffer should not be called directly");
	}
	
	public void complete(VirtualConnection vc, TCPWriteRequestContext writeContext) {
		// Copied before permission is released, so a write that starts once permission is free
		// cannot replace the callback this completion must call.
		TCPWriteCompletedCallback callback = appCallback;
		postWrite();
		callback.complete(vc, writeContext);
	}	

	public void error(VirtualConnection vc, TCPWriteRequestContext writeContext, IOException exception) {
		// The caller is told of the failure first; only then is permission released and the
		// connection closed.
		appCallback.error(vc, writeContext, exception);
		handleWriteError(exception);
	}

}
