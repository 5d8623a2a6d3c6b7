/*
 * Holds static helpers: bytesToGB turns a byte count into a gigabyte string, and
 * runSysCommandAndGetOutput runs a command and collects its output lines, logging rather than
 * throwing on failure. The logger is named after com.talranix.utils.WindowsEnvironment, resolved
 * through the class$, classForName and rethrow helpers and cached in windowsEnvironmentClass.
 */
package com.talranix.utils;

import com.talranix.log.TalraNixLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Utilities {
    private final static TalraNixLogger log = 
      TalraNixLogger.getLogger((Utilities.windowsEnvironmentClass==null ? (Utilities.windowsEnvironmentClass = classForName("com.talranix.utils.WindowsEnvironment")) : Utilities.windowsEnvironmentClass).getName());
    public Utilities(){
      
    }
    
  /**
   * Parses the text of input as a double and divides by 1073741824 (2^30); a result within 0.0001
   * of a whole number is rounded and printed without decimals. 2147483648 gives 2, 1610612736
   * gives 1.5. Null or empty input gives null; non-numeric text throws NumberFormatException.
   */
  public static String bytesToGB(Object input) {
    if (input == null) {
      return null;
    }
    String string = input.toString();
    if (string.length() == 0) {
      return null;
    } 
    Double aDouble = new Double(string);
    Double gb = new Double(aDouble.doubleValue() / 1073741824.0D);
    double modulus = gb.doubleValue() % 1.0D;
    if( 
      (modulus < 0.0001D) || (modulus > 0.9999D) ) {
      String s = new Long(Math.round(gb.doubleValue())).toString();
      return s;
    } else {
      return gb.toString();
    }
      
  } 


    /**
     * Runs cmd through Runtime.exec, which splits it on whitespace, and returns the standard
     * output lines followed by the error output lines. It never returns null: on an I/O error or
     * interrupt the error is logged with errMsg and the lines gathered so far are returned.
     */
    public static ArrayList runSysCommandAndGetOutput(String cmd, String errMsg) {
      log.infoMessage("Running system command:" + cmd ); 
      String line = null;
      ArrayList messages = new ArrayList();
      InputStream inputStream = null;
      InputStream errorStream = null;
      Process p = null;
      BufferedReader bufferedInputStream = null;
      BufferedReader bufferedErrorStream = null;
      try {
          p = Runtime.getRuntime().exec(cmd);
          line = null;
          inputStream = p.getInputStream();
          bufferedInputStream = new BufferedReader(new InputStreamReader(inputStream));
          errorStream = p.getErrorStream();
          bufferedErrorStream = new BufferedReader(new InputStreamReader(errorStream));
          // Error output is read on a thread of its own while standard output is read here, so
          // that neither pipe fills and blocks the command; stdout lines still come first.
          final BufferedReader errorReader = bufferedErrorStream;
          final ArrayList errorLines = new ArrayList();
          Thread errorThread = new Thread() {
              public void run() {
                  try {
                      String errorLine;
                      while((errorLine=errorReader.readLine())!=null) {
                          errorLines.add(errorLine);
                      }
                  }
                  catch (IOException e) {
                      // errMsg is captured from the enclosing method, so it must stay effectively
                      // final.
                      log.errorMessage(errMsg, e);
                  }
              }
          };
          errorThread.start();
          while((line=bufferedInputStream.readLine())!=null) {
              messages.add(line);
          }
          // Joining first means errorLines is complete and no longer written by the other thread
          // when it is copied.
          errorThread.join();
          messages.addAll(errorLines);
      }
      catch (InterruptedException e) {
          log.errorMessage(errMsg, e);
      }
      catch (IOException e) {
          log.errorMessage(errMsg, e);
      }
      finally {
          // Each close has its own try so one failure does not skip the rest.
          try {
              if(bufferedInputStream !=null) {
                  bufferedInputStream.close();
              }
          }
          catch (IOException e) {
              log.errorMessage("Error while trying to close input buffered input stream",e);
          }
          try {
              if(inputStream!=null) {
                  inputStream.close();
              }
          }
          catch (IOException e) {
              log.errorMessage("Error while trying to close input stream",e);
          }
          try {
              if(bufferedErrorStream !=null) {
                  bufferedErrorStream.close();
              }
          }
          catch (IOException e) {
              log.errorMessage("Error while trying to close error buffered input stream",e);
          }

          try {
              if(errorStream!=null) {
                  errorStream.close();
              }
          }
          catch (IOException e) {
              log.errorMessage("Error while trying to close error stream",e);
          }

      }
      return messages;  	}
    
  /**
   * Caches the Class used to name the logger; with no initializer it keeps the value set while the
   * logger initializes.
   */
  static Class windowsEnvironmentClass;
  
  static Class class$(String paramString) {
    Class localClass;
    try {
      localClass = Class.forName(paramString);
    } catch (ClassNotFoundException localClassNotFoundException) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(localClassNotFoundException);
    } 
    return localClass;
  } 

  static Class classForName(String paramString) {
    Class localClass;
    try {
      localClass = class$(paramString);
    } catch (Throwable localThrowable) {
      throw rethrow(localThrowable);
    } 
    return localClass;
  } 

  /**
   * Throws its argument unchanged, checked or not, as the cast to T is erased; the return type
   * only lets callers write throw rethrow(t).
   */
  private static<T extends Throwable> RuntimeException rethrow(Throwable paramThrowable)
    throws T {
    throw (T) paramThrowable;
  }
}
