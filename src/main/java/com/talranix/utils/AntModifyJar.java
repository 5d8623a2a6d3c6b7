/*
 * Rewrites the manifest of every jar, war and sar archive found under a set of folders, setting
 * given name:value attributes and keeping each archive's other entries. The three settings come
 * from the setters (or from main's arguments), and execute checks them first. execute then gets
 * the archive paths and passes each one to modifyTheManifestInJar. That method writes a temporary
 * jar with the updated manifest, copies the other entries through copyEntryToNewJar, then deletes
 * the original and moves the temporary file into its place. Error counts and elapsed times build
 * up in instance fields and are reported at the end.
 */
package com.talranix.utils;

import com.talranix.log.TalraNixLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class AntModifyJar
{
  /**
   * These extensions are passed as the filter for which files in the folders are collected.
   */
  public static String[] EXTENSIONS = {"jar", "war", "sar"};
  public static String EXCLUSION_FILE_NAME = "buildExclusionForUpdatingJarManifest.properties";
  public static String MENIFEST_VERSION_ATTRIBUTE_NAME = "ManagementServer-Version";
  private static TalraNixLogger log = TalraNixLogger.getLogger("com.talranix.utils.AntModifyJar");
  private boolean DEBUG = false;
  /**
   * Static and set to true only by main, so when run as an Ant task, messages go to the logger
   * alone.
   */
  private static boolean USE_SYSTEM_OUT = false;

  // 512 KB copy buffer
  private int KB_CACHE = 512;
  /**
   * 1024 * 512 = 524288 bytes, reused for every entry copy of this instance.
   */
  private byte[] buffer = new byte[1024*KB_CACHE];

  private String SPLIT_DELIM_JAR_FOLDERS = ";";
  private String SPLIT_DELIM_MANIFEST_ATTRIB = " ";

  /**
   * Millisecond totals summed over all jars, reported after dividing by _timeUnitI.
   */
  private long _timeToMove = 0;
  private long _timeToCopy = 0;
  private long _timeToGetListOfJars = 0;
  /**
   * Integer division truncates, so 2500 ms is reported as "2 sec".
   */
  private long _timeUnitI = 1000; // seconds
  private String _timeUnitS = " sec";
  private int _nrJarsErr = 0;
  private String NL = System.getProperty("line.separator");


  /**
   * All three stay null until their setters run, and execute refuses to start while any is null.
   */
  String jarFolders;
  String newManifestPropertiesSepBySpace;
  String exclusionListFile;

  /**
   * Exactly three arguments are required: folders, properties and exclusion file. Any other count
   * prints Ant usage and exits with -1.
   */
  public static void main(String[] args) {
    if(args.length != 3) {
      System.out.println("\n\n======================================");
      System.out.println("In general you need three parameters");
      System.out.println("jar folder SPACE new manifest property SPACE exclusion list file ");
      System.out.println("======================================");

      System.out.println("\nTo use this with ANT\n");


      System.out.println("<java classname=\"com.talranix.utils.AntModifyJar\" fork=\"true\">");
      System.out.println("\t<arg line=\"${JBOSS_TALRANIX_DIST};${MGR_DIST};${CIMIQ_DIST} ManagementServer-Version:${build.version.major}.${build.version.minor}.${build.version.small}.${build.number}.${build.version.servicePack} ${EXCLUSION_FILE_NAME_FOR_UPDATING_JAR_MANIFEST}\" /> ");
      System.out.println("\t<classpath>");
      System.out.println("\t\t<pathelement path=\"${build.dir}\"/>");
      System.out.println("\t\t<pathelement path=\"${src}/lib/log4j.jar\"/>");
      System.out.println("\t</classpath>");
      System.out.println("</java>");

      System.exit(-1);
    }

    final AntModifyJar antModifyJarTask = new AntModifyJar();
    antModifyJarTask.setJarsFolderSepBySC(args[0]);
    antModifyJarTask.setNewManifestPropertiesSepBySpace(args[1]);
    antModifyJarTask.setExclusionListFile(args[2]);

    // Set before execute so that every message is also printed to the console.
    USE_SYSTEM_OUT = true;
    antModifyJarTask.execute();
  }

  public void execute() {
    // System.exit here ends the whole JVM, including an Ant build that loaded this class
    // in-process.
    if(jarFolders==null||newManifestPropertiesSepBySpace==null||exclusionListFile==null) {
      err(NL+"You are missing one of the attributes ... here is how to use this"+NL+
          "<target name=\"useAntModifyJarTask\" description=\"Run the Task\" depends=\"whatever task builds the jar\">"+NL+
          "<taskdef name=\"antModifyJarTask\" classname=\"com.talranix.utils.AntModifyJar\" classpath=\"${build.dir}/lib/TalraNixUtils.jar\"/>"+NL+
          "<antModifyJarTask jarFolders=\"aaa1;aaa2\" newManifestPropertiesSepBySpace=\"bbb\" exclusionListFile=\"ccc\"/>"+NL+
          "</target>"+NL
          );
      System.exit(-1);
    }

    out(NL+NL+"This task updates the manifest in all the jars in the folders below"+NL+"jar folders: "+jarFolders+NL+"manifest propeties: "+newManifestPropertiesSepBySpace+NL+"jar exclusion file: "+exclusionListFile+NL+NL+NL);
    long temp = new Date().getTime();

    // "A:1 B:2" gives ["A:1", "B:2"]. Each element must contain a colon, or that jar's update
    // fails at the attribute step.
    String[] newProps = newManifestPropertiesSepBySpace.split(SPLIT_DELIM_MANIFEST_ATTRIB );

    out("Getting the files ... ");
    Collection jarsList = getListOfJars(this.jarFolders, this.exclusionListFile);
    out("... done getting "+jarsList.size()+" files in "+(_timeToGetListOfJars / _timeUnitI)+_timeUnitS);

    // Jars are handled one after another, and a failed jar is only counted, so the loop goes on.
    Iterator iterator = jarsList.iterator();
    while(iterator.hasNext()) {
      modifyTheManifestInJar((String)iterator.next(), newProps);
    }

    out(NL+NL+NL);
    out("Nr of jars to be updated: " + jarsList.size());
    out("Nr of jars that had ERRORS: " +_nrJarsErr);
    out("Total time to get the list of jars: "+ (_timeToGetListOfJars/_timeUnitI)+_timeUnitS);
    out("Total time to copy old jars to new jars: "+ (_timeToCopy/_timeUnitI)+_timeUnitS);
    out("Total time to move jars to temp folder: "+ (_timeToMove/_timeUnitI)+_timeUnitS);
    out("TOTAL execution time: "+ ( (new Date().getTime()-temp) /_timeUnitI)+_timeUnitS); // seconds
    out(NL+NL+NL);
  }


  private Collection getListOfJars(String jarFolders, String exclusionListFile) {
    long temp = new Date().getTime();

    // "dist1;dist2" gives two folders; the list and EXTENSIONS go to GetFileNamesFromFolder, whose
    // listFileNames result is taken as the archive paths.
    String[] jarFoldersStr = jarFolders.split(SPLIT_DELIM_JAR_FOLDERS);

    GetFileNamesFromFolder getFileNamesFromFolder = new GetFileNamesFromFolder(Arrays.asList(jarFoldersStr), Arrays.asList(EXTENSIONS), exclusionListFile);
    Collection list = getFileNamesFromFolder.listFileNames();
    _timeToGetListOfJars = _timeToGetListOfJars + (new Date().getTime() - temp);

    verbose(list);
    return list;
  }


  /* The new manifest properties come in an array of the form "PropertyToAdd:ThatPropValue" */
  private void modifyTheManifestInJar(String jarToBeModified, String[] newProps) {
    // Any failure before the copy is complete leaves the original jar untouched and adds one to
    // _nrJarsErr.
    out("Updating Manifest for jar " + jarToBeModified);
    JarFile jarFile = null;
    JarOutputStream jarOutputStream = null;
    File renamedTempJar = null;
    File newModifiedJarFile = null;
    boolean tempJarClosed = false;
    try {
      jarFile = new JarFile(jarToBeModified);
      // getManifest returns null for a jar without META-INF/MANIFEST.MF, so a fresh manifest is
      // built then.
      Manifest man = jarFile.getManifest();

      if(man == null) {
        man = new Manifest();
        // Without a version no main attribute is written.
        man.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
      }

      Attributes attributes = man.getMainAttributes();
      for(int i=0; i<newProps.length; i++) {
        String[] newPropTmp = newProps[i].split(":");
        // "ManagementServer-Version:4.1.0.12.0" sets that name to "4.1.0.12.0", replacing an
        // existing value. Only the text between the first and second colon becomes the value. With
        // no colon, index 1 throws and the catch below counts the jar as failed.
        attributes.putValue(newPropTmp[0], newPropTmp[1]);
      }

      newModifiedJarFile = File.createTempFile("UpdatingManifestForJars", ".jar");
      // The constructor writes the manifest as the first entry, which is why copyEntryToNewJar
      // skips the old one.
      jarOutputStream = new JarOutputStream(new FileOutputStream(newModifiedJarFile), man);

      Enumeration enumeration = jarFile.entries();
      // The first entry with a given name is copied and later ones are skipped with a warning,
      // since the zip stream rejects a repeated name.
      HashSet hashSet = new HashSet(); // avoid duplicate entries in the jars
      long temp = new Date().getTime();
      while(enumeration.hasMoreElements()) {

        JarEntry jarEntry = (JarEntry)enumeration.nextElement();
        if(!hashSet.contains(jarEntry.getName())) {
          hashSet.add(jarEntry.getName());
          copyEntryToNewJar(jarFile, jarOutputStream, jarEntry);
        }
        else {
          warn("Duplicate entry "+jarEntry.getName()+" in the jar file "+jarToBeModified);
        }

      }
      _timeToCopy = _timeToCopy + (new Date().getTime()-temp);
    }
    catch(Exception e) {
      e.printStackTrace();
      // keep the original jar when the modified copy could not be written
      _nrJarsErr++;
      return;
    }
    finally {
      try {
        if(jarOutputStream!=null) {
          // The output is closed first so that the temporary jar is finished; tempJarClosed
          // becomes true only if that close succeeds.
          jarOutputStream.close();
          tempJarClosed = true;
        }
        if(jarFile!=null) {
          jarFile.close();
        }
        if(renamedTempJar != null) {
          renamedTempJar.delete();
        }
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    }

    // This point is reached only when the try block finished, so false here means closing the
    // temporary jar failed.
    if(!tempJarClosed) {
      err("Jar file " + newModifiedJarFile.getName() + " could not be completed." + " Jar NOT updated.");
      _nrJarsErr++;
      return;
    }

    long temp = new Date().getTime();
    // replace the old jar file with the modified one
    File jarToBeModifiedFile = new File(jarToBeModified);
    // The original must be deleted before FileUtilities.moveFile can put the new jar at its path;
    // moveFile's boolean result is taken as success.
    boolean ok = jarToBeModifiedFile.delete();

    if (ok) {
      ok = FileUtilities.moveFile(newModifiedJarFile, jarToBeModifiedFile);
      if (!ok) {
        err("Jar file " + newModifiedJarFile.getName() + " could not be renamed to " + jarToBeModified + " Jar NOT updated.");
        _nrJarsErr++;
      }
    }
    else {
      err("Jar file " + jarToBeModified + " could not be deleted." + " Jar NOT updated.");
      _nrJarsErr++;
    }
    _timeToMove = _timeToMove + (new Date().getTime() - temp);
  }



  /**
   * Copies one entry's bytes under a new JarEntry that carries only the name, so the entry's other
   * settings are left to the stream's defaults.
   */
  private void copyEntryToNewJar(JarFile jarFile, JarOutputStream jarOutputStream, JarEntry jarEntry)
  throws Exception {
    // The check ignores case because the manifest was already written by the JarOutputStream
    // constructor.
    if(jarEntry.getName().equalsIgnoreCase("META-INF/MANIFEST.MF")) {
      return;
    }
    verbose("\t\tCopying entry " + jarEntry.getName() +" from jar file " +jarFile.getName());
    JarEntry destJarEntry = new JarEntry(jarEntry.getName());
    jarOutputStream.putNextEntry(destJarEntry);

    InputStream jarEntryInputStream = jarFile.getInputStream(jarEntry);

    int read = 0;
    // read returns -1 at end of entry; any count of at least 1 is written out unchanged.
    while ((read = jarEntryInputStream.read(buffer)) > 0) {
      jarOutputStream.write(buffer, 0, read);
    }

    jarOutputStream.closeEntry();
  }


  /**
   * Prints only while DEBUG is true and never goes to the logger.
   */
  private void verbose(Object o) {
    if(DEBUG) {
      System.out.println(o);
    }
  }

  /**
   * Always logs at info level, and also prints to standard output when USE_SYSTEM_OUT is set.
   */
  private void out(Object o) {
    log.infoMessage(o+"");
    if(USE_SYSTEM_OUT) {
      System.out.println(o);
    }
  }

  private void warn(Object o) {
    String out = "-- warning --\t\t"+ o;
    log.warnMessage(out);
    if(USE_SYSTEM_OUT) {
      System.out.println(out);
    }
  }

  /**
   * Errors go to standard error rather than standard output when console printing is on.
   */
  private void err(Object o) {
    String out = "-- error --\t\t" + o;
    log.errorMessage(out);
    if(USE_SYSTEM_OUT) {
      System.err.println(out);
    }
  }

  /**
   * Takes the folder list separated by semicolons, as split in getListOfJars.
   */
  public void setJarsFolderSepBySC(String msg) {
    jarFolders = msg;
  }
  public void setNewManifestPropertiesSepBySpace(String msg) {
    newManifestPropertiesSepBySpace = msg;
  }
  public void setExclusionListFile(String msg) {
    exclusionListFile = msg;
  }

  public static void gatherJarsVersion() {

  }
}
