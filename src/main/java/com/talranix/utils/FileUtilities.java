/*
 * Holds static helpers for listing a folder, copying, moving, reading and writing files, and
 * loading a properties file. Several of them report problems on standard output and return a flag
 * instead of throwing. Byte copying goes through copy, which checks the source and the
 * destination's parent folder before streaming data; copyFileToFolder, copyAllFilesFromTo and
 * moveFile all build on it. Text reads and writes default to PROPERTIES_FILE_ENCODING when no
 * encoding is given, so by default each character maps to a single byte.
 */
package com.talranix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

public class FileUtilities {

	/**
	 * Default charset name for readFileContents and writeFile when a null encoding is passed.
	 */
	public static final String PROPERTIES_FILE_ENCODING = "8859_1";
	public static final String LINE_SEP = System.getProperty("line.separator");
	
	
	
	/**
	 * Returns a text listing of the folder's direct entries. A missing or unreadable folder gives
	 * an empty list; an empty folder gives only the count line.
	 */
	public static ArrayList dir(String folder) {
		File f = new File(folder);
		if (!f.exists()) {
			System.out.println("Folder " + folder + " does not exist.");
			return new ArrayList();
		}
		File[] files = f.listFiles();
		if (files == null) {
			System.out.println("We could not retrieve the content of the folder: " + folder);
			return new ArrayList();
		}


		ArrayList ret = new ArrayList();
		ret.add(files.length + " files in folder: " + folder);
		if (files.length == 0)
			return ret;
		ret.add("=============================================");
		ret.add("DATE                 SIZE     NAME");
		ret.add("=============================================");		
		// The trailing spaces in the pattern separate the date from the size column in each row.
		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss    ");
		for(int i = 0; i<files.length; i++) {
			File file = files[i];
			// Size uses integer division by 1024, so 1500 bytes shows as 1KB and 500 bytes as 0KB.
			String tmp = sdf.format(new Date(file.lastModified())) + file.length()/1024 + "KB      " + file.getName();
			ret.add(tmp);
		}
		return ret;
	}

	/**
	 * Wraps dir's lines in dotted rules, ending each listing line with the platform line
	 * separator; the final rule has no separator after it.
	 */
	public static String printDir(String folder) {
		String ret = ". . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . ." + LINE_SEP;
		ArrayList dd = FileUtilities.dir(folder);
		for(Iterator iterator = dd.iterator(); iterator.hasNext();) {
			String o = (String) iterator.next();
			ret += o + LINE_SEP;
		}
		ret += ". . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . . .";
		return ret;
	}
	
    
    /**
     * 
     * @param source				Source folder
     * @param destination		Destination folder
     * @return <code>true</code>	if all files were copied, <code>false otherwise</code>.
     */
    public static boolean copyAllFilesFromTo(String source, String destination) {
    	
    	// Stays true unless any single copy or the outer block fails; one failed file does not
    	// stop the remaining files from being tried.
    	boolean result = true;
        try {	        	
            File f = new File(destination);            	
            if (!f.exists()) {
                System.out.println("ERROR: Destination folder [" + destination + " does not existing. ( copyAllFilesFromTo)]");
                return false;
            }
            	            
            File srcFolder = new File(source);
            // Only direct entries are taken. A subdirectory makes copy throw because it is not a
            // file, so that entry is reported and the result becomes false.
            File files[]   = srcFolder.listFiles();                	            
            
            if (files == null) {
                System.out.println("We could not retrieve the content of the folder: " + srcFolder );                    
                return false;
            }
            
            for (int i=0; i<files.length; i++) {
                try {
                    copyFileToFolder(files[i].getPath(), destination);
                } catch (Exception e) {
                    System.out.println("We could not copy the file " + files[i].getPath() + " to destination folder " + destination);
                    e.printStackTrace();
                    result = false;
                }                                        
            }      
        } catch (Exception e) {
        	e.printStackTrace();
        	result = false;
        }
        return result;    	
    }
    
    /**
     * Copies a file into the destination folder, keeping its name.
     * 
     * @param source_name
     * @param dest_folder
     * @throws IOException
     */
    public static void copyFileToFolder(String source_name, String dest_folder) throws IOException {
        
        File f = new File(dest_folder);            	
        if (!f.exists()) {
            System.out.println("ERROR: Destination folder [" + dest_folder + " does not existing. (copyFileToFolder)");
            return;
        }            

        
        // The substring keeps the leading separator, so "/a/b/x.txt" gives "/x.txt", and
        // destination "/out" becomes "/out/x.txt".
        int idxTmp      = source_name.lastIndexOf(File.separator);
        String filename = source_name.substring(idxTmp);
        String dest_name = dest_folder + filename;
        copy(source_name, dest_name);        
    }
    
    
    /**
     * Copies bytes from source_name to dest_name, overwriting an existing destination file. All
     * checks run before any stream is opened, so a failed check leaves the destination untouched.
     */
    static public void copy(String source_name, String dest_name) throws IOException {
        File source_file = new File(source_name);
        // Captured before copying so the destination can be given the source's timestamp
        // afterwards.
        long source_file_lastModified = source_file.lastModified();
        File destination_file = new File(dest_name);
        FileInputStream source = null;
        FileOutputStream destination = null;
        
        try {
            
            if (!source_file.exists() || !source_file.isFile())
                throw new FileCopyException("FileCopy: no such source file: " + source_name);
            if (!source_file.canRead())
                throw new FileCopyException("FileCopy: source file is unreadable: " + source_name);
            
            // An existing destination must be a regular file. Otherwise its parent folder must
            // already exist and be writable, because no folders are created here.
            if (destination_file.exists()) {
                if (!destination_file.isFile()) 
                    throw new FileCopyException("FileCopy: destination is not a file: " + dest_name);
            }
            else {
                File parentdir = parent(destination_file);
                if (!parentdir.exists()) 
                    throw new FileCopyException("FileCopy: destination directory doesn't exist: " + dest_name);
                if (!parentdir.canWrite()) 
                    throw new FileCopyException("FileCopy: destination directory is unwriteable: " + dest_name);	
            }
            
            source = new FileInputStream(source_file);
            destination = new FileOutputStream(destination_file);
            
            // Copies in 1024-byte chunks until read signals end of stream with -1, writing only
            // the bytes actually read.
            byte[] buffer = new byte[1024];
            int bytes_read;
            while (true) {
                bytes_read = source.read(buffer);
                if (bytes_read == -1) break;
                destination.write(buffer, 0, bytes_read);
            }
            
        }
        finally {
            // Both streams are closed even when the copy throws, and errors from closing are
            // ignored so they do not hide the original exception.
            if (source != null) {
                try { source.close(); } catch (IOException e) { ; }
            }
            if (destination != null) {
                try { destination.close(); } catch (IOException e) { ; }
            }
        }
        // Runs only after a successful copy; a failure to set the time is reported as a warning,
        // not thrown.
        boolean settingTime = destination_file.setLastModified(source_file_lastModified);
        if(!settingTime) System.out.println("WARNING: We could NOT set the time for the file "+destination_file.getPath());
    }
    
    /**
     * Resolves the folder that will hold f. A bare relative name such as "x.txt" has no parent, so
     * the working directory is used; an absolute path with no parent maps to the root separator.
     */
    private static File parent(File f) {
        String dirname = f.getParent();
        if (dirname == null) {
            if (f.isAbsolute()) return new File(File.separator);
            else return new File(System.getProperty("user.dir"));
        }
        return new File(dirname);
    }
    
    /**
     * Command-line entry that copies the first argument to the second; any other argument count
     * only prints the usage line.
     */
    public static void main(String args[]) {
        if (args.length != 2) {
            System.err.println("Usage: java FileCopy <source file> <destination file>");
        }
        else {
            try {
                copy(args[0], args[1]);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    
    /**
     * 
     * @param propertyFileName				Full name (path + filename) to the file
     * @param required							If <code>true</code>, a failure to open the file is printed before FileNotFoundException is thrown.
     * @return												<code>null</code> if no file name is given and required == false.
     * @throws Exception								Exception is thrown, if the properties file could not be opened.
     */
    public static Properties loadPropertiesFromFile(String propertyFileName, boolean required) throws Exception {           	    
        // With no name and required false, no file is opened and null is returned.
        if (propertyFileName == null && !required) return null;
        
        FileInputStream fileInputStream = null;
        try {            
            try {
                fileInputStream = new FileInputStream(propertyFileName);
            } catch (Exception e) {
                if (!required && propertyFileName == null) return null;
                File propertyFile = new File(propertyFileName);
                if (required) e.printStackTrace();
                // The opening error is replaced by a FileNotFoundException that names the absolute
                // path; the stack trace is printed first only when required is true.
                throw new FileNotFoundException("Cannot open file "+propertyFile.getAbsolutePath());
            }
            Properties properties = new Properties();
            // Properties.load on a byte stream reads it as ISO-8859-1.
            properties.load(fileInputStream);
            return properties;
        } finally {
            // The stream is closed whether loading succeeds or throws.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }            
        }
    }
    
    public static String readFileContents(String fileName) throws Exception {
        return FileUtilities.readFileContents(fileName, null);
    }
    
    /**
     * Reads the whole file into one string in 1024-character chunks. A missing file gives null
     * rather than an exception.
     */
    public static String readFileContents(String fileName, String encoding) throws Exception {
        if (encoding == null) encoding = FileUtilities.PROPERTIES_FILE_ENCODING;
        File file = new File(fileName);
        if (!file.exists()) return null;
        InputStreamReader fileReader = null;
        try {        
            fileReader = new InputStreamReader(new FileInputStream(file), encoding);
            StringBuffer stringBuffer = new StringBuffer();
            char buf[] = new char[1024];
            int len;
            while ((len = fileReader.read(buf)) != -1) {
                stringBuffer.append(buf, 0, len);
            }
            return stringBuffer.toString();
        } finally {
            try {
                if (fileReader != null) fileReader.close();
            } catch (IOException e) {
            }
        }
	}

    /**
     * Each element is preceded by the line separator, so ["a","b"] becomes separator, "a",
     * separator, "b", with a leading separator and no trailing one.
     */
    public static void writeFileContents(String fileName, ArrayList contents) throws Exception {
        String strContents = "";
        for (Iterator iterator = contents.iterator(); iterator.hasNext();) {
            strContents += LINE_SEP + iterator.next();              
        }
        FileUtilities.writeFileContents(fileName, strContents);       
    }
    
    public static void writeFileContents(String fileName, String contents) throws Exception {
        FileUtilities.writeFile(fileName, contents, null);
    }
    
    /**
     * Creates or truncates the file and writes contents in the given encoding; closing the writer
     * in finally also flushes it.
     */
    public static void writeFile(String fileName, String contents, String encoding) throws Exception {
        if (encoding == null) encoding = FileUtilities.PROPERTIES_FILE_ENCODING;
        File file = new File(fileName);
        OutputStreamWriter streamWriter = null;
        try {        
            streamWriter = new OutputStreamWriter(new FileOutputStream(file), encoding);
            streamWriter.write(contents);            
        } finally {
            try {
                if (streamWriter != null) streamWriter.close();
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * Moves a file by renaming it. If that fails, it creates the missing parent folders, copies
     * the file and deletes the source; true means the move or copy-and-delete succeeded.
     */
    public static boolean moveFile(File from, File to) {        
    	boolean result = from.renameTo(to);
    	if (!result)
	    try
		{
	    if (!to.getParentFile().exists())
	    {
		result = to.getParentFile().mkdirs();
	    }
	    else
	    {
		result = true;
	    }
	    if (result)
	    {
		// renameTo failed for whatever reason, lets try copying and leave it up to copy 
		// system to handle the failures
		String oldName = from.getAbsolutePath();
		String newName = to.getAbsolutePath();    
		FileUtilities.copy(oldName, newName);		
		// After a fallback copy, the result depends only on whether the source could be deleted.
		result = from.delete();
	    }
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = false;
		}
    	
	if (result)
	{
	    Environment env = EnvironmentFactory.getEnvironment();	    
	    // Outside a WindowsEnvironment the moved file is made executable with chmod. The exit
	    // status is not checked, and a failure here only prints a trace without changing the
	    // result.
	    if (!(env instanceof WindowsEnvironment))
	    {
		try
		{
		    String newName = to.getAbsolutePath();
		    // The file name is passed as a separate argument so no shell parses it.
		    String[] execArgs = {"chmod", "+x", newName};
		    Process proc = Runtime.getRuntime().exec(execArgs);
		    // Blocks until chmod finishes, so the permission change is done before the method
		    // returns.
		    proc.waitFor();

		}
		catch (Exception e)
		{
		    e.printStackTrace();
		}
	    }
	}

	return result;
    }
}
