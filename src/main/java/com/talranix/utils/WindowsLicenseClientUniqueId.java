/*
 * Places the Windows client unique-id file in the system32 folder under the factory environment's
 * system root; for a root of C:\Windows the path is C:\Windows\system32\volumeSerial.uid.
 */
package com.talranix.utils;

import com.talranix.log.TalraNixLogger;

import java.io.File;

public class WindowsLicenseClientUniqueId extends LicenseClientUniqueId {

    protected static final String FILE_NAME_FOR_CLIENT_UNIQUE_ID = "volumeSerial.uid";
    private static final TalraNixLogger log = TalraNixLogger.getLogger(WindowsLicenseClientUniqueId.class.getName());

    public String getFilePathForClientUniqueId() {
        final String filePath = EnvironmentFactory.getEnvironment().getSystemRoot() +
                        File.separator +
			"system32" +
                        File.separator +
                        FILE_NAME_FOR_CLIENT_UNIQUE_ID;
        return filePath;
    }
}
