package com.talranix.version;

/**
 * Simple class that displays build information about SSMC
 */
public class Version {
     
    // Please update the the following annotations
    private static final String  versionMajorNumber = "5";
    private static final String  versionMinorNumber = "1";
    private static final String  versionSmallNumber = "0";
    private static final String  versionServicePack = "";


    private static final String buildNumber = "179";
    private static final String buildUser   = "builder01";
    private static final String buildTime   = "Fri 13-October-2006 16:08:48";

    /**
     * All members are static, so no instances are created.
     */
    private Version() {
    }

    /**
     * Get major, minor, small version numbers, and service pack, if any, without build number. <p>
     * Example: "4.6.3" for ssmc4.6.3SP1, or "4.7.1" for ssmc4.7.1. 
    * @return String, version string without build number.
     */
    static public String  getVersionStringNoBuild() {
        // Only the three numbers are joined here, e.g. "5.1.0". The service pack is never
        // included.
        return (versionMajorNumber + "." + versionMinorNumber + "." + versionSmallNumber);
    }

    /**
     * Get major, minor, small version numbers, service pack, if any, and build number. <p>
     * Example: "4.6.3 Build 221 SP 1" for ssmc4.6.3SP1, "4.7.1 Build 79" for ssmc4.7.1. 
     * @return String
     */
    static public String  getVersionString() {
        String temp = getVersionStringNoBuild() + " Build " + buildNumber;

        // A null or empty service pack leaves the " SP" suffix off, giving e.g. "5.1.0 Build 179".
        if (getVersionServicePack() != null && getVersionServicePack().length() > 0) {
            temp = temp + " SP " + getVersionServicePack();
        }

        return temp;
    }

    /**
     * Get version string in the dot separated format like major, minor, small version numbers, build number
     * and the service pack, if any.<p>
     * Example: "4.7.1.79" for SSMC 4.7.1 Build 79, and "4.6.3.221.1" for SSMC 4.6.3 Build 221 Service Pack 1.
     * @return String, dot separated version format.
     */
    static public String  getVersionStringDotSeparated() {
        String temp = getVersionStringNoBuild() + "." + buildNumber;

        if (getVersionServicePack() != null && getVersionServicePack().length() > 0) {
            temp = temp + "." + getVersionServicePack();
        }

        return temp;
    }

    /**
     * This method compares two version strings of the SSMC. Both the version strings have to be in the 
     * version.minor.small.servicepack.servicepack format. <p>
     * The format signifies that major versions are considered large than minor versions, minor versions are
     * considered to be larger than small versions. Small versions are larger than any kind of service packs which are
     * then compared lexigraphically. <p>
     * Example: "2.2.1.b1" is considered to be larger than "2.2.1.S2" or "2.2.1.A2" or "2.2.1" or "2.2.0". Here b1 is 
     * treated to be larger than S2, A2 etc as lexigraphically b1 > S2 > A2.
     * "2.3" is larger than "2.2.4.b1", "2.2" or any other version lower than "2.3".<p>
     * where S1, S2, A1, b1 etc are ASCII strings.
     * 
     * Number of parts of a version do not have be the same. 
     * 
     * @param one String - version string
     * @param two String - version string
     * @return int - Returns a positive value if first string is greater than the second string, 0 if the first string
     * is equal to the second string and a negative value if the first string is smaller then the other string.
     * @throws Exception
     */
    public static int compareVersionStringDotSeparated(String one, String two) throws Exception {
        if(one == null || two == null) throw new Exception("One of the version strings to be compared is empty");

        String[] ones = one.split("\\.");
        String[] twos = two.split("\\.");
        
        // The shorter array always goes first so the loop can index both arrays without going out
        // of bounds. Negating the result restores the caller's argument order.
        if(ones.length > twos.length)
            return -1*_compareVersionStringDotSeparated(twos, ones);
        else
            return _compareVersionStringDotSeparated(ones, twos);        
    }
    
    private static int _compareVersionStringDotSeparated(String[] ones, String[] twos) throws Exception {
        int iTmp = 0;
        for(int i=0; i<ones.length; i++) {
            try {
                // Parts are compared as integers, so "10" ranks above "9". A part that does not
                // parse as an int, such as "b1" or a number outside int range, falls through to
                // the service pack comparison.
                iTmp = Integer.valueOf(ones[i]).compareTo(Integer.valueOf(twos[i]));
            }
            catch(NumberFormatException ne) {
                iTmp = compareServicePackString(ones[i], twos[i]);
            }
            if(0 == iTmp) {
                continue;
            }
            else {
                return iTmp;
            }
        }
        
        // When every shared part ties, the string with more parts ranks higher, e.g. "2.2" <
        // "2.2.4".
        if(ones.length < twos.length)
            return -1;
        
        return 0;
    }
    
    /**
     * This Method does a lexigraphical case sensitive comparision of the service pack strings. 
     * It also compares the strings if the string starts with a number. It extracts the number from the string
     * and performs a arithmetic comparision. If the numbers are the same in both the strings then a 
     * lexigraphical case-sensitive comparision is done on the remaining substring.<p>
     * Example: "100" > "11", and "2B" > "2"
     * @param one  service pack string
     * @param two  service pack string
     * @return returns a positive value if the first string is greater than two, 0 if it is equal and a negative
     * value if it is smaller.
     * @throws Exception
     */
    public static int compareServicePackString(String one, String two) throws Exception {
        if(one == null || two == null) 
            throw new Exception("One of the service pack strings to be compared is empty");
        // An empty string ranks below any non-empty one.
        if(one.length() == 0 || two.length() == 0)
            return one.compareTo(two);
        
        if(Character.isDigit(one.charAt(0)) && Character.isDigit(two.charAt(0))) {//if first character itself is anumber!
            //evaluate the digits
            String[] ones = one.split("\\D");
            String[] twos = two.split("\\D");
            
            // Example: for "100" and "11", 100 > 11 gives a positive result.
            int i = Integer.valueOf(ones[0]).compareTo(Integer.valueOf(twos[0]));
            if(i != 0) return i;
            // The leading digits were equal, so only the text after them is left to decide, e.g.
            // "2B" against "2" compares "B" with "".
            String onestr = one.substring(ones[0].length());
            String twostr = two.substring(twos[0].length());
            
            // This is a case-sensitive comparison of character codes, so uppercase ranks below
            // lowercase: "S2" < "b1".
            return onestr.compareTo(twostr);
        }
        else
            return one.compareTo(two);
    }

    /**
     * @return build number. Ex. 221
     */
    static public String getBuildNumber() {
        return buildNumber;
    }

    /**
     * Login name of the person who compiled the source.
     */
    static public String getBuildUser() {
        return buildUser;
    }

    /**
     * The day and time when the build was compiled.<p>
     * Day Date-Month-Year hour:minutes:seconds <br> 
     * Ex. Fri 13-October-2006 16:08:48.
     */
    static public String getBuildTime() {
        return buildTime;
    }
        
    /**
     * @return string, major number of SSMC release. Example: 4.
     */
    public static String getVersionMajorNumber() {
        return versionMajorNumber;
    }

    /**
     * @return string, minor version number for this SSMC release. Example: 5.
     */
    public static String getVersionMinorNumber() {
        return versionMinorNumber;
    }

    /**
     * @return string, small version number for this SSMC release. Example: 1.
     */
    public static String getVersionSmallNumber() {
        return versionSmallNumber;
    }
    
    /**
     * @return string, service pack version, if any, that is applied on top of this
     * SSMC release. Example: 1.
     */
    public static String getVersionServicePack() {
        // A value that still contains the "@build" marker is reported as null, meaning no service
        // pack.
        if (versionServicePack != null && versionServicePack.indexOf("@build") != -1) {
            return null;
        }

        return versionServicePack;
    }

}
