/*
 * Static wrappers around methods in the CommonNative library, which the static initializer loads.
 * loadLibrary() asks native code for a library's full name and loads it natively first. It throws
 * an Error on a nonzero code, then loads the same file with System.load.
 */
package com.talranix.elementManager;

import com.talranix.log.TalraNixLogger;

public class NativeMethods {
    private static native long getJvmProcessIdNative();
    private static native void dumpThreadsNative();
    private static native String getFullNameForLibraryNative(String libName);
    private static native long loadLibraryNative(String fullName);
    
    public static long getJvmProcessId() {return getJvmProcessIdNative();}
    public static void dumpThreads() {dumpThreadsNative();}

    public static void loadLibrary(TalraNixLogger logger, String libName) {
        logger.trace1("Loading " + libName);
        String fullName = getFullNameForLibraryNative(libName);
        
        logger.trace1("Full name for " + libName + " is " + fullName);
        // A nonzero result stops loading before System.load is reached.
        long error_code = loadLibraryNative(fullName);
        if (error_code != 0)
            throw new Error("Unable to load '" + fullName + "' - error code " + error_code);

        System.load(fullName);
    }
        

    static {
	System.loadLibrary("CommonNative");
    }
}
