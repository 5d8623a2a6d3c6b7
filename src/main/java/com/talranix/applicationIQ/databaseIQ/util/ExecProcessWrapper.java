/*
 * Wraps a started process and starts one AsynchronousStreamReader on its output stream and one on
 * its error stream as soon as it is built. waitFor then waits for the exit and for both readers,
 * after which getErrorMsg gives the collected error lines.
 */
package com.talranix.applicationIQ.databaseIQ.util;

import com.talranix.cxws.utils.AsynchronousStreamReader;

import java.util.ArrayList;

/**
 * Drains the output and error streams of a started process, so that it cannot block on a full
 * pipe, and keeps the text of its error stream.
 */
public class ExecProcessWrapper
{
  private Process process;
  private AsynchronousStreamReader outReader;
  private AsynchronousStreamReader errReader;

  public ExecProcessWrapper(Process process)
  {
    this.process = process;
    outReader = new AsynchronousStreamReader(process, process.getInputStream());
    errReader = new AsynchronousStreamReader(process, process.getErrorStream());
  }

  /**
   * Waits for the process to end and for both streams to be read to their end.
   * @return the exit value of the process
   */
  public int waitFor() throws InterruptedException
  {
    int ret = process.waitFor();
    // Both readers are joined after the exit, so no stream text is still being read once the exit
    // value is returned.
    outReader.join();
    errReader.join();
    return ret;
  }

  public String getErrorMsg()
  {
    ArrayList lines = errReader.getLines();
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < lines.size(); i++)
    {
      // Every line, the last one included, is followed by the platform separator; no error output
      // gives "".
      text.append(lines.get(i)).append(System.getProperty("line.separator"));
    }
    return text.toString();
  }
}
