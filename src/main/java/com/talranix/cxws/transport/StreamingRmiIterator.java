package com.talranix.cxws.transport;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote iterator that hands a result set to the client a chunk at a time.
 */
public interface StreamingRmiIterator extends Remote {

    /**
     * The next chunk of results; an empty array when there are no more. A failure met while
     * producing the results is thrown (once) in place of a chunk.
     */
    Object[] nextChunk() throws Exception;

    /** Tells the server the client wants no more chunks. */
    void close() throws RemoteException;
}
