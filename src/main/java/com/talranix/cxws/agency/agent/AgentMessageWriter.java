/*
 * Encodes outgoing agent messages: value replies, method responses with named out parameters,
 * listener indications, and failures with their cause chain. Each public method resets the one
 * shared AgentValueWriter, fills it, then passes it to an inherited write, writeWithoutLogging or
 * writeMessage call along with a byte tag that sets the message kind. Methods that use the writer
 * are synchronized so that two threads never interleave their encodings in that single buffer. The
 * two-argument failure methods are not synchronized themselves, but they only delegate to the
 * synchronized one.
 */
package com.talranix.cxws.agency.agent;

import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxParameter;
import com.talranix.cxws.agency.MessageWriter;
import com.talranix.cxws.exceptions.MessageOnlyException;
import com.talranix.cxws.exceptions.Reconstructable;
import com.talranix.log.TalraNixLogger;

import java.io.IOException;
import java.io.OutputStream;

public class AgentMessageWriter extends MessageWriter {
    /**
     * Reused for every message and reset at the start of each one.
     */
    private AgentValueWriter writer = new AgentValueWriter();
    public AgentMessageWriter(OutputStream ostream, String name) {
	super(ostream, name);
    }
    
    public synchronized void writeValueMessage(short reqno, Object value) 		
		throws IOException {
	writeValueMessage(reqno, value, 0);
    }

    public synchronized void writeValueMessage(short reqno, Object value, 
					       int flags) 		
		throws IOException {
	writer.reset(flags);
	writer.writeValue(value);
	write((byte) -103, reqno, writer);
    }

    public synchronized void writeValueMessageWithoutLogging(short reqno, Object value) 		
		throws IOException {
	writeValueMessageWithoutLogging(reqno, value, 0);
    }

    public synchronized void writeValueMessageWithoutLogging(short reqno, Object value, 
					       int flags) 		
		throws IOException {
	writer.reset(flags);
	writer.writeValue(value);
	writeWithoutLogging((byte) -103, reqno, writer);
    }

    public synchronized void writeMethodResponse(short reqno, CxParameter[] outParams,
					 Object[] outs)
		throws IOException {
	// outs[0] is the return value and is written without a name. Each later out is preceded by the
	// name of outParams[i-1], so outs of length 3 writes a count of 2 and uses names from
	// outParams[0] and outParams[1].
	writer.reset();
	writer.writeValue(outs[0]);
	writer.writeCount(outs.length - 1);
	for(int i=1;i<outs.length;i++) {
	    writer.writeString(outParams[i-1].getName());
	    writer.writeValue(outs[i]);
	}
	write((byte) -98, reqno, writer);
    }

    public synchronized void writeIndication(String listenerName, CxInstance inst)
	throws java.io.IOException
    {
	writer.reset();
	writer.writeString(listenerName);
	writer.writeInstance(inst);
	writeMessage((byte) -99, writer);
    }
    public synchronized void writeFailure(boolean partial, short reqno, Throwable t) 
	throws IOException 
    {
	writer.reset();
	writeFailureChain(t);
	TalraNixLogger.getLogger(AgentMessageWriter.class.getName()).warnMessage("transmitting this exception to " + name + ":", t);
	write(partial ? (byte) -101 
	      : (byte) -102, reqno, writer);
    }

    /**
     * Writes one record per link of the cause chain, outermost first: a class name, an argument
     * count, then the arguments. For example, for a non-Reconstructable IOException caused by an
     * IllegalStateException, the IOException is written with its own class name and a count of 0,
     * and the IllegalStateException is written as MessageOnlyException with a count of 1 and its
     * message. Recursion stops when the cause is null or is the throwable itself.
     */
    private void writeFailureChain(Throwable t) 
	throws IOException
    {
	Class c;
	boolean msgOnly = (t instanceof RuntimeException) && !(t instanceof Reconstructable);
	if(msgOnly) {
	    // Runtime exceptions that can't be reconstructed are sent as a
	    // message-only exception carrying just their message.
	    c = MessageOnlyException.class;
	} else {
	    c = t.getClass();
	}
	String name = c.getName();
	writer.writeString(name);
	if(t instanceof Reconstructable) {
	    Object[] args =  ((Reconstructable)t).getConstructorArguments();
	    writer.writeCount(args.length);
	    for(int i=0;i<args.length;i++) {
		writer.writeValue(args[i]);
	    }
	} else if(msgOnly) {
	    writer.writeCount(1);
	    writer.writeValue(t.getMessage());
	} else {
	    writer.writeCount(0);
	}
	if(t.getCause()!=null && t.getCause()!=t) {
	    writeFailureChain(t.getCause());
	}
    }

    public void writeFailure(short reqno, Throwable t) throws IOException {
	writeFailure(false, reqno, t);
    }

    public void writePartialFailure(short reqno, Throwable t) throws IOException {
	writeFailure(true, reqno, t);
    }
}
