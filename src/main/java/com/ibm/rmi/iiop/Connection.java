/*
 * Carries GIOP messages over one transport connection in both roles. A client call builds its
 * message with createRequest, and invoke registers a future in calls under the request id and
 * writes the message through the synchronized send. The call then blocks until processInput
 * completes the future with the reply reader, or purge_calls completes it with COMM_FAILURE. Each
 * received request runs on the ORB thread pool in serve, and its reply goes back through the same
 * send. requestsInProgress, calls and inWriteBlock together make up isBusy, which
 * considerForCurrentThread turns into a score.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.channel.giop.GIOPConnectionContext;
import com.ibm.CORBA.channel.orb.CallLink;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.jtc.orb.iiop.ClientResponseHandler;
import com.ibm.jtc.orb.iiop.ServerRequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.channel.ChannelTransportConnection;
import com.ibm.rmi.util.Utility;
import com.ibm.wsspi.buffermgmt.WsByteBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;

/**
 * A GIOP connection over a transport connection. As a client it numbers requests and hands each
 * reply to the call waiting for it; as a server it runs each request on the ORB's thread pool and
 * writes the reply.
 */
public class Connection implements ORBConnection {
    /**
     * Class name passed to Trc.ffdc when serve logs a failed reply.
     */
    private static final String CLASS = Connection.class.getName();

    /** A thread is writing; the socket timer marks it stuck, and purges it if still stuck. */
    public volatile boolean inWriteBlock;
    public volatile boolean stuckInWriteBlock;
    /**
     * Read only in send, where it picks the COMM_FAILURE message after a failed write.
     */
    public volatile boolean writeTimeoutOccured;

    private final ORB orb;
    private final ServerGIOP giop;
    private final boolean server;
    private TransportConnection transport;
    private Object removeToken;
    /**
     * Refreshed on every send and every received message, and read through getLastUsed.
     */
    private volatile long lastUsed = System.currentTimeMillis();
    /**
     * Request ids start at 0 and are unique per connection, even when requests are created from
     * several threads.
     */
    private final AtomicInteger nextRequestId = new AtomicInteger();
    /**
     * Counts requests handed to the thread pool whose handling has not finished yet.
     */
    private final AtomicInteger requestsInProgress = new AtomicInteger();
    /**
     * Maps a request id to the CompletableFuture of the call waiting on it. Every access
     * synchronizes on the map itself.
     */
    private final Map calls = new HashMap();

    /** server: the connection was accepted by a listener. */
    public Connection(ORB orb, ServerGIOP giop, boolean server) {
        this.orb = orb;
        this.giop = giop;
        this.server = server;
    }

    public void setTransport(TransportConnection transport) {
        this.transport = transport;
    }

    public void setContext(CallLink link, ChannelTransportConnection transport, GIOPConnectionContext ctx) {
        // The call link is handed to the channel transport before that transport replaces the
        // current one.
        transport.setCallLink(link);
        this.transport = transport;
    }

    // Client

    public IIOPOutputStream createRequest(IOR ior, String operation, boolean responseExpected) {
        IIOPOutputStream out = newMessage(Message.REQUEST, nextRequestId.getAndIncrement());
        out.message.responseExpected = responseExpected;
        // The object key comes from the target IOR's profile.
        out.message.key = ior.getProfile().getObjectKeyObject();
        out.message.operation = operation;
        out.ior = ior;
        return out;
    }

    /** Sends the request and waits for its reply; null for a oneway request. */
    public ClientResponseHandler invoke(IIOPOutputStream request) {
        Message m = request.message;
        CompletableFuture reply = new CompletableFuture();
        // The future is registered before the request is sent, so a reply that arrives before send
        // returns still finds its call; a oneway request registers nothing.
        if (m.responseExpected) {
            synchronized (calls) {
                calls.put(m.requestId, reply);
            }
        }
        try {
            send(request);
        } catch (SystemException e) {
            // This drops the registration so that no future is left behind for a request that
            // never went out.
            end(m.requestId, null);
            throw e;
        }
        if (!m.responseExpected) {
            return null;
        }
        Object result;
        try {
            // get can be interrupted and then throws, while join keeps waiting.
            result = orb.getAllowUserInterrupt() ? reply.get() : reply.join();
        } catch (Exception e) {
            end(m.requestId, null);
            // An interrupted or failed wait also unregisters the call, so a reply that arrives
            // later is dropped by end.
            result = new COMM_FAILURE("interrupted waiting for the reply", 0, CompletionStatus.COMPLETED_MAYBE);
        }
        // The future holds either a SystemException from lost or the reader that processInput
        // passed for the reply.
        if (result instanceof SystemException) {
            throw (SystemException) result;
        }
        return (ClientResponseHandler) result;
    }

    private void end(int requestId, Object result) {
        CompletableFuture call;
        synchronized (calls) {
            // The future is removed under the lock but completed outside it. An unknown or already
            // ended id is ignored, so a late reply after a purge goes nowhere.
            call = (CompletableFuture) calls.remove(requestId);
        }
        if (call != null) {
            call.complete(result);
        }
    }

    private static COMM_FAILURE lost(Exception e) {
        // COMPLETED_MAYBE, because the request may already have reached the server.
        return (COMM_FAILURE) new COMM_FAILURE("connection lost", 0, CompletionStatus.COMPLETED_MAYBE).initCause(e);
    }

    public void notifyErrorResponse(int requestId, Exception e) {
        end(requestId, lost(e));
    }

    /** Ends every waiting call with COMM_FAILURE and closes the connection. */
    public void purge_calls() {
        Map purged;
        synchronized (calls) {
            // The calls are copied and cleared under the lock, and the futures are completed after
            // it is released, so waking callers never contend for calls.
            purged = new HashMap(calls);
            calls.clear();
        }
        for (Iterator it = purged.values().iterator(); it.hasNext();) {
            ((CompletableFuture) it.next()).complete(lost(null));
        }
        transport.close();
    }

    // Both

    IIOPOutputStream newMessage(int type, int requestId) {
        IIOPOutputStream out = (IIOPOutputStream) orb.newOutputStream(this);
        out.message = Message.create(type);
        out.message.requestId = requestId;
        return out;
    }

    /**
     * Synchronized so that only one message is written on this connection at a time.
     */
    public synchronized void send(IIOPOutputStream message) {
        lastUsed = System.currentTimeMillis();
        // inWriteBlock is set while the transport writes so the socket timer can spot a stuck
        // write; the finally block clears both flags whether or not the write succeeds.
        inWriteBlock = true;
        try {
            transport.write(message);
        } catch (IOException e) {
            // A failed write closes the transport and reports COMPLETED_NO.
            transport.close();
            throw (COMM_FAILURE) new COMM_FAILURE(writeTimeoutOccured ? "write timed out" : "write failed", 0,
                                                  CompletionStatus.COMPLETED_NO).initCause(e);
        } finally {
            inWriteBlock = false;
            stuckInWriteBlock = false;
        }
    }

    /** One received message. */
    public void processInput(IIOPReader reader) {
        lastUsed = System.currentTimeMillis();
        Message m = reader.getMessage();
        m.dumpMessageIfTracing(orb, new WsByteBuffer[] {new WsByteBuffer(ByteBuffer.wrap(reader.getMessageBytes()))}, transport);
        // Only GIOP 1.2 is accepted. Any other version is answered with a MessageError carrying
        // request id 0, and the message is dropped.
        if (m.major != 1 || m.minor != 2) {
            send(newMessage(Message.MESSAGE_ERROR, 0));
            return;
        }
        switch (m.type) {
        case Message.REQUEST:
            serve((ServerRequestHandler) reader);
            break;
        case Message.LOCATE_REQUEST:
            locate(m);
            break;
        case Message.REPLY:
            // The reader itself becomes the waiting call's result, so invoke returns it as the
            // ClientResponseHandler.
            end(m.requestId, reader);
            break;
        case Message.CLOSE_CONNECTION:
        case Message.MESSAGE_ERROR:
            // A peer that closes the connection or reports an error ends every waiting call.
            purge_calls();
            break;
        default:
            // CancelRequest: the reply is sent anyway
        }
    }

    // Server

    public IIOPOutputStream createReply(int requestId, int status) {
        IIOPOutputStream out = newMessage(Message.REPLY, requestId);
        ((ReplyMessage) out.message).status = status;
        return out;
    }

    /** A reply carrying e, or UNKNOWN for an exception that is not a system exception. */
    public IIOPOutputStream createSystemExceptionReply(int requestId, Exception e) {
        // Status 2 is the GIOP SYSTEM_EXCEPTION reply status.
        IIOPOutputStream out = createReply(requestId, 2);
        Utility.writeSystemException(e instanceof SystemException ? (SystemException) e
            : new UNKNOWN(e.toString(), 0, CompletionStatus.COMPLETED_MAYBE), out);
        return out;
    }

    private void serve(final ServerRequestHandler request) {
        // The count is raised before the task is queued, so isBusy treats the request as in
        // progress from the moment it is accepted.
        requestsInProgress.incrementAndGet();
        orb.getThreadPool().startWorkerThread(() -> {
            try {
                ServerResponse reply;
                try {
                    reply = giop.getRequestHandler().process(request);
                } catch (RuntimeException e) {
                    // A runtime failure in the handler becomes a system exception reply instead of
                    // leaving the client waiting.
                    reply = createSystemExceptionReply(request.getRequestId(), e);
                }
                // A oneway request gets no reply, even when its handling failed.
                if (request.isResponseExpected()) {
                    send((IIOPOutputStream) reply);
                }
            } catch (SystemException e) {
                // A reply that cannot be sent is only logged, because the worker thread has no
                // caller to report to.
                Trc.ffdc(e, CLASS, "serve");
            } finally {
                requestsInProgress.decrementAndGet();
            }
        });
    }

    private void locate(Message m) {
        IIOPOutputStream out = newMessage(Message.LOCATE_REPLY, m.requestId);
        ReplyMessage reply = (ReplyMessage) out.message;
        try {
            IOR forward = giop.getRequestHandler().locate(m.key);
            // A null forward from the handler means the object is local; otherwise the forward IOR
            // is written after the status.
            reply.status = forward == null ? 1 : 2; // OBJECT_HERE, OBJECT_FORWARD
            if (forward != null) {
                ((com.ibm.rmi.IOR) forward).write(out);
            }
        } catch (OBJECT_NOT_EXIST e) {
            reply.status = 0; // UNKNOWN_OBJECT
        }
        send(out);
    }

    // The connection table

    public boolean isBusy() {
        synchronized (calls) {
            // Reading under the calls lock keeps calls.isEmpty consistent with concurrent
            // registrations.
            return inWriteBlock || requestsInProgress.get() > 0 || !calls.isEmpty();
        }
    }

    /** A server connection says CloseConnection first; then the connection closes. */
    public void cleanUp() {
        if (server) {
            try {
                // A failure to send CloseConnection is ignored so that purge_calls still runs.
                send(newMessage(Message.CLOSE_CONNECTION, 0));
            } catch (SystemException e) {
                // closing anyway
            }
        }
        purge_calls();
    }

    public void setRemoveToken(Object token) {
        removeToken = token;
    }

    public Object getRemoveToken() {
        return removeToken;
    }

    /** An idle connection takes the call; a busy one scores lower the more calls wait on it. */
    public long considerForCurrentThread() {
        synchronized (calls) {
            // An idle connection scores highest. A busy one scores minus the number of waiting
            // calls, so 3 waiting calls give -3, while a connection that is busy only writing or
            // serving with no waiting calls gives 0.
            return isBusy() ? -calls.size() : Long.MAX_VALUE;
        }
    }

    public long getLastUsed() {
        return lastUsed;
    }
}
