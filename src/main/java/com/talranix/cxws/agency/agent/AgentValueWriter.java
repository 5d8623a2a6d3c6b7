/*
 * Adds nothing to ValueWriter; the agent writes the values of its replies with ValueWriter's own
 * handling.
 */
package com.talranix.cxws.agency.agent;

import com.talranix.cxws.agency.ValueWriter;

/**
 * The agent's writer. The model's values (core types, UnsignedIntN, Object[], CxInstance,
 * CxClass) are all handled by ValueWriter, so anything else is an "Unhandled value".
 */
public class AgentValueWriter extends ValueWriter
{
  public AgentValueWriter()
  {
    super();
  }
}
