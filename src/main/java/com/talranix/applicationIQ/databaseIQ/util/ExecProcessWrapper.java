package com.talranix.applicationIQ.databaseIQ.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Drains the output and error streams of a started process, so that it cannot block on a full
 * pipe, and keeps the text of each.
 */
public class ExecProcessWrapper
{
  private Process process;
  private StreamReader outReader;
  private StreamReader errReader;

  public ExecProcessWrapper(Process process)
  {
    this.process = process;
    outReader = new StreamReader(process.getInputStream());
    errReader = new StreamReader(process.getErrorStream());
    outReader.start();
    errReader.start();
  }

  /**
   * Waits for the process to end and for both streams to be read to their end.
   * @return the exit value of the process
   */
  public int waitFor() throws InterruptedException
  {
    int ret = process.waitFor();
    outReader.join();
    errReader.join();
    return ret;
  }

  public String getErrorMsg()
  {
    return errReader.getText();
  }

  private static class StreamReader extends Thread
  {
    private InputStream is;
    private StringBuffer text = new StringBuffer();

    StreamReader(InputStream is)
    {
      this.is = is;
      setDaemon(true);
    }

    public void run()
    {
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      try
      {
        String line;
        while ((line = reader.readLine()) != null)
        {
          synchronized (text)
          {
            text.append(line).append(System.getProperty("line.separator"));
          }
        }
      } catch (IOException e)
      {
        // the process is gone; keep what was read
      } finally
      {
        try
        {
          reader.close();
        } catch (IOException e)
        {
        }
      }
    }

    String getText()
    {
      synchronized (text)
      {
        return text.toString();
      }
    }
  }
}
