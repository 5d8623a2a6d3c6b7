/*
 * Flattens the chunks from a StreamingRmiIterator into one Enumeration, holding one chunk fetched
 * ahead. The constructor loads the first chunk, and nextElement moves an index through it, loading
 * the next chunk when the index passes the end. A fetch failure is stored rather than thrown,
 * which makes hasMoreElements true. nextElement then throws it wrapped, unless recognized() or
 * getPendingException() came first.
 */
package com.talranix.wbemext.client;

import com.talranix.cxws.transport.StreamingRmiIterator;

import java.rmi.RemoteException;
import java.util.Enumeration;

/**
 * An enumeration that decode the chunking mechanism. Performs prefetch of one
 * chunk until we reach the end.
 */
public class EnumerationByChunks implements Enumeration {

	private StreamingRmiIterator chunker;

	private boolean recognized = false;
	
	private Object[] chunk = null;

	private int index = 0;

	private Throwable pendingException = null;

	public EnumerationByChunks(StreamingRmiIterator chunker) {
		this.chunker = chunker;
		getNextChunk();
	}

	public Object nextElement() {
		if (!recognized && pendingException != null) {
			Throwable ex = getPendingException();
		    recognized = false;
            throw new RuntimeException("Unexpected exception from chunking iterator", ex);
		}
		Object r = chunk[index];
		advance();
		return r;
	}

	private void advance() {
		if (chunk == null)
			return;
		index++;
		if (index >= chunk.length)
			getNextChunk();
	}

	private void getNextChunk() {
		chunk = null;
		try {
			chunk = chunker.nextChunk();
			index = 0;
			// An empty chunk marks the end, so chunk and chunker are dropped and hasMoreElements
			// turns false.
			if (chunk.length == 0) {
				chunk = null;
				chunker = null;
			}
		}
		catch (Throwable t) {
			pendingException = t;
		}
	}

	public boolean hasMoreElements() {
		return ((chunk != null && chunk[index] != null) || pendingException != null);
	}

	public void recognized() {
		recognized = true;
	}

	public void close() {
		if (chunker != null) {
			try {
				chunker.close();
			}
			catch (RemoteException e) {
			}
		}
		chunker = null;
		chunk = null;
	}

	public Throwable getPendingException() {
		recognized = true; // If you're picking it up, we won't complain.
		Throwable r = pendingException;
		pendingException = null;
		// After a failure that is not a RemoteException, fetching is tried again. A
		// RemoteException leaves chunk null, which ends the enumeration.
		if (r != null && !(r instanceof RemoteException))
			getNextChunk();
		return r;
	}
}
