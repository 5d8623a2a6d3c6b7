package com.talranix.utils;

import com.talranix.log.TalraNixLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zip or unzip the file.
 */ 
public class ZipUnzipFile{

   private static final int byteSize = 65536;
   private static final TalraNixLogger log = TalraNixLogger.getLogger(ZipUnzipFile.class.getName());

   //writes the input file as a single entry into the zip file outFile
   static final public boolean zipFile(String inFile, String outFile, TalraNixLogger log) throws Exception {

      ZipOutputStream zipOut = null; //A zip file to write to
      InputStream readFile = null; //An InputStream to open our file to be read.
      BufferedInputStream brReadFile = null; //This will buffer the input for efficiency

      //The entry name is the file name without its directory
      String fName = null;
      // The entry name is the text after the last "/", or after the last "\" if there is none.
      // Without either separator, index stays -1 and the whole name is used, so "logs/a.txt"
      // becomes "a.txt".
      int index = inFile.lastIndexOf("/");

      if(index == -1) {
         index = inFile.lastIndexOf("\\");
      }
      fName = inFile.substring(index+1);
      try {
         zipOut = new ZipOutputStream(new FileOutputStream(outFile));
         //opened the input file. Now we have to suck the info in...
         readFile = new FileInputStream(inFile);

         //Buffer the InputStream
         brReadFile = new BufferedInputStream(readFile);
         int numRead = 0; //An integer for how much we write per loop
         zipOut.putNextEntry( new ZipEntry(fName));
         //Create a byte[] of output:
         byte[] buf = new byte[byteSize];
         while ((numRead = brReadFile.read(buf, 0, byteSize)) > 0){
            zipOut.write(buf, 0, numRead);
         }
         // Closing the zip stream finishes the entry and writes the archive directory. Without it
         // the output is not a complete zip.
         zipOut.close();
         //Close the file stream.
         brReadFile.close();
      } catch(FileNotFoundException fnfe){
         log.errorFromKey("UnZipping the File; Could not read the file(s): " + inFile + " , " + outFile, fnfe);
         return false;
      } catch(IOException e ){
         log.errorFromKey("An IOException has occured while unzipping the file: " + inFile, e);
         return false;
      }
      return true;

   }

	/**
	 * Creates outDir and its parents first. Any entry failure returns false and leaves files
	 * already extracted. The zip is deleted only after all entries succeed, and a failed delete is
	 * only logged.
	 */
	public static boolean unzipFile(String inFile, String outDir, boolean deleteZip) {

	   File out = new File(outDir);
	   out.mkdirs();

      ZipFile zipFile = null;
	   try {
         zipFile = new ZipFile(inFile);

         Enumeration entries = zipFile.entries();
         while (entries.hasMoreElements()) {
            ZipEntry zipEntry = (ZipEntry) entries.nextElement();
            unzipFile(zipFile.getInputStream(zipEntry), zipEntry.getName(), outDir);
         }
      } catch (Exception e) {
         log.errorFromKey("Error in unzipping the file ", e);
         return false;
      } finally {
         if(zipFile != null) {
            try {
               zipFile.close();
			} catch(IOException e) {}
	   }
      }

	   if(deleteZip) {
         new File(inFile).delete();

         if (new File(inFile).exists()) {
            log.warnMessage("Unable to delete the zip file: " + inFile);
         }
      }

      return true;
   }

	private static void unzipFile(InputStream inputStream, String name,
								  String outDir) throws IOException {
		BufferedOutputStream outS = null;
		BufferedInputStream inS = null;

		File target = new File(outDir + File.separator + name);
		// reject entries that would be written outside of outDir
		String base = new File(outDir).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		if (!target.getCanonicalPath().startsWith(base)) {
			throw new IOException("Zip entry is outside of the target directory: " + name);
		}
		if (name.endsWith("/")) {
			target.mkdirs();
			return;
		}
		target.getParentFile().mkdirs();

		outS =
			new BufferedOutputStream(new FileOutputStream(target));
		inS = new BufferedInputStream(inputStream);
		byte bytes[] = new byte[byteSize];
		int len;
		try {
			while ((len = inS.read(bytes)) != -1) {
				outS.write(bytes, 0, len);
			}
		} finally {
			if(inS != null) {
				inS.close();
			}

			if(outS != null) {
				outS.close();
			}
		}
	}

}//public class ZipUnzipFile
