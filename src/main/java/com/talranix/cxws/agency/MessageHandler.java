/*
 * Declares the single callback through which a message is handed on for processing.
 */
package com.talranix.cxws.agency;

/**
 * Takes one message at a time: the dispatcher for inline codes, the handler of an
 * ActiveMessageQueue for queued ones.
 */
public interface MessageHandler
{
  public void handle(Message m);
}
