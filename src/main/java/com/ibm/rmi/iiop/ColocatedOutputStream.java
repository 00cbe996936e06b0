package com.ibm.rmi.iiop;

/**
 * The stream of a colocated copy. Once what is written passes the fragment size the observer is
 * told (once), and the input stream made by create_input_stream may read while writing goes on:
 * it waits for bytes not yet written, until close.
 */
public class ColocatedOutputStream extends CDROutputStream {
    private final FragmentObserver observer;
    private final ClassLoader loader;
    private boolean fragmentSent;
    private boolean closed;

    public ColocatedOutputStream(ORB orb, FragmentObserver observer, ClassLoader loader) {
        super(orb);
        this.observer = observer;
        this.loader = loader;
    }

    protected void reserve(int n) {
        synchronized (this) {
            // Each write wakes readers blocked in need so they recheck count.
            notifyAll();
        }
        // The observer hears once, on the first write that would take the stream past the fragment
        // size.
        if (!fragmentSent && count + n > orb.getFragmentSize()) {
            fragmentSent = true;
            observer.firstFragmentSent();
        }
        super.reserve(n);
    }

    /** Ends the writing: a reader wanting more bytes fails instead of waiting. */
    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    public org.omg.CORBA.portable.InputStream create_input_stream() {
        final ColocatedOutputStream out = this;
        CDRInputStream in = new CDRInputStream(orb, buf, count, charSet, UTF_16) {
            protected void need(int n) {
                synchronized (out) {
                    // Waits until n bytes past index exist or the stream is closed; after close,
                    // super.need decides whether enough are there.
                    while (index + n > out.count && !out.closed) {
                        try {
                            out.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    // Takes the writer's current array and count, since reserve may have replaced
                    // the array.
                    buf = out.buf;
                    count = out.count;
                }
                super.need(n);
            }
        };
        // Values read back resolve their classes with the loader given at construction.
        in.setClassLoader(loader);
        return in;
    }
}
