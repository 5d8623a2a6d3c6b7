/*
 * Gives the Unix location of the client unique-id file, built from the current environment's
 * system root plus etc/talranix.uid, and keeps a class-named logger through the same by-name class
 * lookup helpers as UnixEnvironment.
 */
package com.talranix.utils;

import com.talranix.log.TalraNixLogger;

import java.io.File;

public class UnixLicenseClientUniqueId extends LicenseClientUniqueId {
    
    /**
     * Resolves this class once into unixLicenseClientUniqueIdClass, which has no initializer and
     * so keeps that value, and names the logger after it.
     */
    private static final TalraNixLogger log = TalraNixLogger.getLogger((UnixLicenseClientUniqueId.unixLicenseClientUniqueIdClass==null ? (UnixLicenseClientUniqueId.unixLicenseClientUniqueIdClass = classForName("com.talranix.utils.UnixLicenseClientUniqueId")) : UnixLicenseClientUniqueId.unixLicenseClientUniqueIdClass).getName());
    
    public String getFilePathForClientUniqueId() {
        
        // This relies on getSystemRoot() ending in a separator. With the Unix root "/" the path is
        // /etc/talranix.uid.
        String filePath = EnvironmentFactory.getEnvironment().getSystemRoot()+
            "etc" + File.separator + "talranix.uid";
        return filePath;
    }
 
  static Class unixLicenseClientUniqueIdClass;
  
  static Class class$(String paramString) {
    Class localClass;
    try {
      localClass = Class.forName(paramString);
    } catch (ClassNotFoundException localClassNotFoundException) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(localClassNotFoundException);
    } 
    return localClass;
  } 

  /**
   * Any lookup failure, including the NoClassDefFoundError from class$, is rethrown unchanged;
   * rethrow's erased cast lets checked throwables pass through too.
   */
  static Class classForName(String paramString) {
    Class localClass;
    try {
      localClass = class$(paramString);
    } catch (Throwable localThrowable) {
      throw rethrow(localThrowable);
    } 
    return localClass;
  } 

  private static<T extends Throwable> RuntimeException rethrow(Throwable paramThrowable)
    throws T {
    throw (T) paramThrowable;
  }
}
